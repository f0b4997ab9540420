/*
 * Stops a running test off the UI thread after a low-balance message. The work sits between
 * message 19, which shows the stopping state, and message 20, which leaves the screen according to
 * the user type.
 */
package com.solrolix.kolibri;

public final class ActivityTestBalanceStopRunnable implements Runnable {
    public final ActivityTestHandler owner;

    public void run() {
        this.owner.activity.handler.sendEmptyMessage(19);
        // Nothing is stopped unless a test exists and toserv is enabled; messages 19 and 20 are
        // sent either way.
        if (this.owner.activity.test != null && this.owner.activity.toserv.isEnabled()) {
            if (this.owner.activity.test != null) {
                this.owner.activity.test.stopTest();
            }
            if (this.owner.activity.countDownTimer != null) {
                this.owner.activity.countDownTimer.cancel();
            }
            this.owner.activity.test = null;
        }
        this.owner.activity.handler.sendEmptyMessage(20);
    }

    public ActivityTestBalanceStopRunnable(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
