/*
 * Runs on its own thread when the handler gets message 238. It stops the running test and its
 * countdown, clears activity.test, then posts 21 so the handler toasts the lost connection and
 * navigates away.
 */
package com.solrolix.kolibri;

public final class ActivityTestBtLostStopRunnable implements Runnable {
    public final ActivityTestHandler owner;

    public void run() {
        if (this.owner.activity.test != null && this.owner.activity.toserv.isEnabled()) {
            if (this.owner.activity.test != null) {
                this.owner.activity.test.stopTest();
            }
            if (this.owner.activity.countDownTimer != null) {
                this.owner.activity.countDownTimer.cancel();
            }
            this.owner.activity.test = null;
        }
        // 21 is posted even when the stop was skipped because no test was running.
        this.owner.activity.handler.sendEmptyMessage(21);
    }

    public ActivityTestBtLostStopRunnable(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
