/*
 * OK button of the failed-test dialog: stops the test through the activity's stopTest, passing the
 * activity's handler, just as cancelling does.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestFailedOkListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.stopTest(this.owner.activity.handler);
    }

    public ActivityTestFailedOkListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
