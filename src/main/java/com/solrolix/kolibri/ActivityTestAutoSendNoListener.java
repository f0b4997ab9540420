package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestAutoSendNoListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Turns off automatic sending for this test only; the stored preference is left unchanged.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.test.flagAutoSend = Boolean.valueOf(false);
        dialog.cancel();
    }

    public ActivityTestAutoSendNoListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
