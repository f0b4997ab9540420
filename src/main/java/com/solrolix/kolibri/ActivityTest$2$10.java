package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button that turns automatic sending on for this test only; the stored preference is left
 * unchanged.
 */
public final class ActivityTest$2$10 implements DialogInterface.OnClickListener {
    public final ActivityTest$2 this$1;

    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.test.flagAutoSend = Boolean.valueOf(true);
        dialog.cancel();
    }

    public ActivityTest$2$10(ActivityTest$2 this$1) {
        this.this$1 = this$1;
    }
}
