/*
 * Background stop after sharing a failed test. When a test exists and toserv is enabled, it stops
 * the test and its countdown and clears activity.test. It then polls activity.flagResult every 10
 * ms and posts message 20 only once the flag is true, so the screen is left after it is raised.
 */
package com.solrolix.kolibri;

public final class ActivityTestFailedShareStopRunnable implements Runnable {
    public final ActivityTestFailedShareListener owner;

    public void run() {
        if (this.owner.owner.activity.test != null && this.owner.owner.activity.toserv.isEnabled()) {
            if (this.owner.owner.activity.test != null) {
                this.owner.owner.activity.test.stopTest();
            }
            if (this.owner.owner.activity.countDownTimer != null) {
                this.owner.owner.activity.countDownTimer.cancel();
            }
            this.owner.owner.activity.test = null;
        }
        // flagResult has to become true for the loop to end; an interrupt only prints a stack
        // trace and polling continues.
        while (!this.owner.owner.activity.flagResult) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.owner.owner.activity.handler.sendEmptyMessage(20);
    }

    public ActivityTestFailedShareStopRunnable(ActivityTestFailedShareListener owner) {
        this.owner = owner;
    }
}
