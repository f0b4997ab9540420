package com.solrolix.kolibri;

import android.view.View;

import com.solrolix.kolibri.UI.CountDownTimerWithPause;

/**
 * Countdown shown in the test screen's timer_test view, ticking once per second; the third
 * constructor argument is passed as false.
 */
public final class ActivityTestCountDownTimer  extends CountDownTimerWithPause {
    public final ActivityTestHandler this$1;

    public void onFinish() {
    }

    public void onTick(long millisUntilFinished) {
        this.this$1.this$0.min = (int) (millisUntilFinished / 60000);
        this.this$1.this$0.sec = millisUntilFinished % 60000;
        // Pads seconds below 10 with a leading zero, e.g. 65000 ms left gives min 1, sec 5000,
        // secShow "05", shown as "1:05".
        this.this$1.this$0.secShow = (this.this$1.this$0.sec / 1000.0f < 10.0f ? "0" : "") + ((int) (this.this$1.this$0.sec / 1000.0f));
        // The view is made visible on the first tick if it was hidden, so it only appears once
        // counting starts.
        if (this.this$1.this$0.timer_test.getVisibility() != 0) {
            this.this$1.this$0.timer_test.setVisibility(View.VISIBLE);
        }
        this.this$1.this$0.timer_test.setText(this.this$1.this$0.getString(R.string.time_remaining) + " " + this.this$1.this$0.min + ":" + this.this$1.this$0.secShow);
    }

    public ActivityTestCountDownTimer(ActivityTestHandler this$1, long millisInFuture) {
        super(millisInFuture, 1000, false);
        this.this$1 = this$1;
    }
}
