package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button that turns automatic sending on for this test only; the stored preference is left
 * unchanged.
 */
public final class ActivityTestAutoSendYesListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.test.flagAutoSend = Boolean.valueOf(true);
        dialog.cancel();
    }

    public ActivityTestAutoSendYesListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
