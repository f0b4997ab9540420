package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ActivityTestSubscriptionPurchaseListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Opens KolibriApp.domain in a browser, then finishes the activity, so the test screen is gone
     * on return.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent browserIntent = new Intent("android.intent.action.VIEW");
        browserIntent.setData(Uri.parse(KolibriApp.domain));
        this.this$1.this$0.startActivity(browserIntent);
        dialog.cancel();
        this.this$1.this$0.finish();
    }

    public ActivityTestSubscriptionPurchaseListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
