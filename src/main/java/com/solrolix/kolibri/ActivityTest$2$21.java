package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTest$2$21 implements DialogInterface.OnCancelListener {
    public final ActivityTest$2 this$1;

    /**
     * Cancelling the dialog, e.g. with back or an outside tap, also stops the test.
     */
    public void onCancel(DialogInterface dialog) {
        this.this$1.this$0.stopTest(this.this$1.this$0.handler);
    }

    public ActivityTest$2$21(ActivityTest$2 this$1) {
        this.this$1 = this$1;
    }
}
