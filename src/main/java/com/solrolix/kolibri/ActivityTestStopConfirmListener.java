package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Stops the test through the handler captured when this listener was built.
 */
public final class ActivityTestStopConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityTest this$0;
    public final Handler val$handler;

    public ActivityTestStopConfirmListener(ActivityTest activityTest, Handler handler) {
        this.this$0 = activityTest;
        this.val$handler = handler;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.this$0.stopTest(this.val$handler);
    }
}
