/*
 * When the failed-test dialog is cancelled, for example with Back, stops the test through the
 * activity's stopTest using its handler.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestFailedCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityTestHandler owner;

    public void onCancel(DialogInterface dialog) {
        this.owner.activity.stopTest(this.owner.activity.handler);
    }

    public ActivityTestFailedCancelListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
