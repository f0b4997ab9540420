package com.solrolix.kolibri;

public final class ActivityTestNoSignalStopRunnable implements Runnable {
    public final ActivityTestHandler this$1;

    /**
     * Same stop sequence as the other runnables, but it ends with message 22.
     */
    public void run() {
        if (this.this$1.this$0.test != null && this.this$1.this$0.toserv.isEnabled()) {
            if (this.this$1.this$0.test != null) {
                this.this$1.this$0.test.stopTest();
            }
            if (this.this$1.this$0.countDownTimer != null) {
                this.this$1.this$0.countDownTimer.cancel();
            }
            this.this$1.this$0.test = null;
        }
        this.this$1.this$0.handler.sendEmptyMessage(22);
    }

    public ActivityTestNoSignalStopRunnable(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
