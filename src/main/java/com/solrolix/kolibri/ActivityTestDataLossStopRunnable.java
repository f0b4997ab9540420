package com.solrolix.kolibri;

import android.os.Handler;

public final class ActivityTestDataLossStopRunnable implements Runnable {
    public final ActivityTest this$0;
    public final Handler val$handler;

    public ActivityTestDataLossStopRunnable(ActivityTest this$0, Handler handler) {
        this.this$0 = this$0;
        this.val$handler = handler;
    }

    /**
     * Stops and clears the test and its timer only when toserv is enabled, then always posts 23.
     */
    public void run() {
        if (this.this$0.test != null && this.this$0.toserv.isEnabled()) {
            if (this.this$0.test != null) {
                this.this$0.test.stopTest();
            }
            if (this.this$0.countDownTimer != null) {
                this.this$0.countDownTimer.cancel();
            }
            this.this$0.test = null;
        }
        this.val$handler.sendEmptyMessage(23);
    }
}
