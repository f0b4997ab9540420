package com.solrolix.kolibri;

import android.app.Dialog;
import android.os.CountDownTimer;

/**
 * Ten-minute (600000 ms) limit for manual entry; when it expires, zero values are used and the
 * test continues.
 */
public final class ActivityTestEntryTimeoutTimer extends CountDownTimer {
    public final ActivityTestHandler this$1;

    public void onFinish() {
        // Null checks are needed because the test may already have been stopped and cleared before
        // the timer ends.
        if (this.this$1.this$0.test != null) {
            this.this$1.this$0.test.customGlucose = 0.0f;
            this.this$1.this$0.test.customdBP = 0;
            this.this$1.this$0.test.customsBP = 0;
            if (this.this$1.this$0.test.bluetoothModule != null) {
                this.this$1.this$0.test.bluetoothModule.flagCustomGlk = true;
            }
        }
        Dialog dialog = this.this$1.this$0.dialog;
        // Message 921 is sent only if the entry dialog is still showing when time runs out.
        if (dialog != null && dialog.isShowing()) {
            this.this$1.this$0.handler.sendEmptyMessage(921);
        }
    }

    public void onTick(long millisUntilFinished) {
        // Seconds are not zero-padded here, so 65000 ms shows as "1:5".
        this.this$1.this$0.timer.setText(this.this$1.this$0.getString(R.string.time_remaining) + ((int) (millisUntilFinished / 60000)) + ":" + (((int) (millisUntilFinished % 60000)) / 1000));
    }

    public ActivityTestEntryTimeoutTimer(ActivityTestHandler this$1) {
        super(600000, 1000);
        this.this$1 = this$1;
    }
}
