package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button that stops the running test through the activity's handler and then closes the
 * dialog.
 */
public final class ActivityTestSubscriptionMenuListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.stopTest(this.this$1.this$0.handler);
        dialog.cancel();
    }

    public ActivityTestSubscriptionMenuListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
