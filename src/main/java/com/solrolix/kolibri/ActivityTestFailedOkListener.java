package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button that stops the test through the activity's handler.
 */
public final class ActivityTestFailedOkListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.stopTest(this.this$1.this$0.handler);
    }

    public ActivityTestFailedOkListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
