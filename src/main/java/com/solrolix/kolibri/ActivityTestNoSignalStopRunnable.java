/*
 * Stops the running test only when one exists and toserv is enabled: the test is stopped, its
 * countdown timer cancelled and the test cleared. Message 22 goes to the activity handler in every
 * case.
 */
package com.solrolix.kolibri;

public final class ActivityTestNoSignalStopRunnable implements Runnable {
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
        this.owner.activity.handler.sendEmptyMessage(22);
    }

    public ActivityTestNoSignalStopRunnable(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
