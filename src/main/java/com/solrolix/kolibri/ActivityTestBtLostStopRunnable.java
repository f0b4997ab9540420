package com.solrolix.kolibri;

public final class ActivityTestBtLostStopRunnable implements Runnable {
    public final ActivityTestHandler this$1;

    /**
     * Background task: stops the test and its timer when the toserv control is enabled, then posts
     * message 21 either way.
     */
    public void run() {
        if (this.this$1.this$0.test != null && this.this$1.this$0.toserv.isEnabled()) {
            if (this.this$1.this$0.test != null) {
                this.this$1.this$0.test.stopTest();
            }
            if (this.this$1.this$0.countDownTimer != null) {
                this.this$1.this$0.countDownTimer.cancel();
            }
            // Clearing the reference marks the test as stopped for the null checks elsewhere.
            this.this$1.this$0.test = null;
        }
        this.this$1.this$0.handler.sendEmptyMessage(21);
    }

    public ActivityTestBtLostStopRunnable(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
