package com.solrolix.kolibri;

public final class ActivityTestFailedShareStopRunnable implements Runnable {
    public final ActivityTestFailedShareListener this$2;

    /**
     * Stops the test, then polls every 10 ms until flagResult is set; this must run off the UI
     * thread.
     */
    public void run() {
        if (this.this$2.this$1.this$0.test != null && this.this$2.this$1.this$0.toserv.isEnabled()) {
            if (this.this$2.this$1.this$0.test != null) {
                this.this$2.this$1.this$0.test.stopTest();
            }
            if (this.this$2.this$1.this$0.countDownTimer != null) {
                this.this$2.this$1.this$0.countDownTimer.cancel();
            }
            this.this$2.this$1.this$0.test = null;
        }
        while (!this.this$2.this$1.this$0.flagResult) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Message 20 is posted only after the result flag is set; if it never is, this thread
        // keeps looping.
        this.this$2.this$1.this$0.handler.sendEmptyMessage(20);
    }

    public ActivityTestFailedShareStopRunnable(ActivityTestFailedShareListener this$2) {
        this.this$2 = this$2;
    }
}
