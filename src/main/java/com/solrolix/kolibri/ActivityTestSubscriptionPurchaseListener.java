/*
 * Dialog button handler that opens KolibriApp.domain in a VIEW intent, cancels the dialog and
 * finishes the test activity. The intent is started before finish, while the activity still exists
 * to launch it.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ActivityTestSubscriptionPurchaseListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent("android.intent.action.VIEW");
        browserIntent.setData(Uri.parse(KolibriApp.domain));
        this.owner.activity.startActivity(browserIntent);
        dialog.cancel();
        this.owner.activity.finish();
    }

    public ActivityTestSubscriptionPurchaseListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
