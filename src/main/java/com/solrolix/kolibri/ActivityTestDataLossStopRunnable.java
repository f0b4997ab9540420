/*
 * Background stop used on data loss. When a test exists and toserv is enabled, it stops the test,
 * cancels the countdown and clears activity.test, then sends message 23 to the handler it was
 * given; ActivityTestHandler answers 23 with the non-cancelable data-loss dialog.
 */
package com.solrolix.kolibri;

import android.os.Handler;

public final class ActivityTestDataLossStopRunnable implements Runnable {
    public final ActivityTest activity;
    public final Handler handler;

    public ActivityTestDataLossStopRunnable(ActivityTest activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void run() {
        if (this.activity.test != null && this.activity.toserv.isEnabled()) {
            if (this.activity.test != null) {
                this.activity.test.stopTest();
            }
            if (this.activity.countDownTimer != null) {
                this.activity.countDownTimer.cancel();
            }
            this.activity.test = null;
        }
        // 23 is sent even if nothing was stopped.
        this.handler.sendEmptyMessage(23);
    }
}
