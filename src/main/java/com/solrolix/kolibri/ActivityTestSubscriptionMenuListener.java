/*
 * Dialog button handler that stops the test with the activity's own handler and then cancels the
 * dialog, in that order.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestSubscriptionMenuListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.stopTest(this.owner.activity.handler);
        dialog.cancel();
    }

    public ActivityTestSubscriptionMenuListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
