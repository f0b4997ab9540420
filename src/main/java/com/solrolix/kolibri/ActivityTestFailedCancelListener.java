package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestFailedCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityTestHandler this$1;

    /**
     * Cancelling the dialog, e.g. with back or an outside tap, also stops the test.
     */
    public void onCancel(DialogInterface dialog) {
        this.this$1.this$0.stopTest(this.this$1.this$0.handler);
    }

    public ActivityTestFailedCancelListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
