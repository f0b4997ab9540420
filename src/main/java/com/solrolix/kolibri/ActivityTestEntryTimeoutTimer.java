/*
 * Ten-minute countdown (600000 ms, ticking every second) for the manual entry dialog that shows
 * the remaining time in its timer view. On finish it acts like skipping: it zeroes the test's
 * custom values and sets flagCustomGlk, then posts 921 if the dialog is still showing.
 */
package com.solrolix.kolibri;

import android.app.Dialog;
import android.os.CountDownTimer;

public final class ActivityTestEntryTimeoutTimer extends CountDownTimer {
    public final ActivityTestHandler owner;

    public void onFinish() {
        if (this.owner.activity.test != null) {
            this.owner.activity.test.customGlucose = 0.0f;
            this.owner.activity.test.customdBP = 0;
            this.owner.activity.test.customsBP = 0;
            // The null checks let finish run after the test or its module has been cleared.
            if (this.owner.activity.test.bluetoothModule != null) {
                this.owner.activity.test.bluetoothModule.flagCustomGlk = true;
            }
        }
        Dialog dialog = this.owner.activity.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.owner.activity.handler.sendEmptyMessage(921);
        }
    }

    public void onTick(long millisUntilFinished) {
        // Seconds are not zero-padded and no space follows the label: 65000 ms shows as "1:5".
        this.owner.activity.timer.setText(this.owner.activity.getString(R.string.time_remaining) + ((int) (millisUntilFinished / 60000)) + ":" + (((int) (millisUntilFinished % 60000)) / 1000));
    }

    public ActivityTestEntryTimeoutTimer(ActivityTestHandler owner) {
        super(600000, 1000);
        this.owner = owner;
    }
}
