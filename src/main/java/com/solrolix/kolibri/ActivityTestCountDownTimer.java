/*
 * Test-duration countdown that ticks every second and writes the remaining time into timer_test as
 * minutes and zero-padded seconds, making the view visible on the first tick; finishing does
 * nothing.
 */
package com.solrolix.kolibri;

import android.view.View;

import com.solrolix.kolibri.UI.CountDownTimerWithPause;

public final class ActivityTestCountDownTimer  extends CountDownTimerWithPause {
    public final ActivityTestHandler owner;

    public void onFinish() {
    }

    public void onTick(long millisUntilFinished) {
        // Example: 125500 ms left gives min 2, sec 5500 and secShow "05", shown as "2:05"; minutes
        // are not padded.
        this.owner.activity.min = (int) (millisUntilFinished / 60000);
        this.owner.activity.sec = millisUntilFinished % 60000;
        this.owner.activity.secShow = (this.owner.activity.sec / 1000.0f < 10.0f ? "0" : "") + ((int) (this.owner.activity.sec / 1000.0f));
        if (this.owner.activity.timer_test.getVisibility() != 0) {
            this.owner.activity.timer_test.setVisibility(View.VISIBLE);
        }
        this.owner.activity.timer_test.setText(this.owner.activity.getString(R.string.time_remaining) + " " + this.owner.activity.min + ":" + this.owner.activity.secShow);
    }

    public ActivityTestCountDownTimer(ActivityTestHandler owner, long millisInFuture) {
        // Ticks are 1000 ms apart, matching the one-second display.
        super(millisInFuture, 1000, false);
        this.owner = owner;
    }
}
