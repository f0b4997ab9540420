package com.solrolix.kolibri;

public final class ActivityTestBalanceStopRunnable implements Runnable {
    public final ActivityTestHandler this$1;

    /**
     * Posts 19 before stopping the test and 20 after, so the handler sees the start and end of the
     * stop.
     */
    public void run() {
        this.this$1.this$0.handler.sendEmptyMessage(19);
        if (this.this$1.this$0.test != null && this.this$1.this$0.toserv.isEnabled()) {
            if (this.this$1.this$0.test != null) {
                this.this$1.this$0.test.stopTest();
            }
            if (this.this$1.this$0.countDownTimer != null) {
                this.this$1.this$0.countDownTimer.cancel();
            }
            this.this$1.this$0.test = null;
        }
        this.this$1.this$0.handler.sendEmptyMessage(20);
    }

    public ActivityTestBalanceStopRunnable(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
