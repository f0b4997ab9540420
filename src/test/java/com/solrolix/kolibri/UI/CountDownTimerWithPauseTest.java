/*
 * Drives a CountDownTimerWithPause of 10 s with 1 s ticks on Robolectric's main looper, moving
 * fake time forward with idle. It checks that ticks and onFinish happen only while the timer runs.
 * After create() the timer is paused, so no time counts until resume().
 */
package com.solrolix.kolibri.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerWithPauseTest {

    public final List<Long> ticks = new ArrayList<>();
    public boolean finished;

    @Test
    public void pausedTimeIsNotCounted() {
        // as the test screen uses it: built, created (1111), resumed by ECG data, paused while the
        // electrodes are off
        CountDownTimerWithPause timer = new CountDownTimerWithPause(10000, 1000, false) {
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            public void onFinish() {
                finished = true;
            }
        };
        timer.create();
        idle(3000);
        assertTrue(timer.isPaused());
        assertTrue(ticks.isEmpty());

        timer.resume();
        idle(3500);
        // After 3.5 s of running, the latest tick is the one at 3 s, which reports 10000 - 3000 =
        // 7000 ms left.
        assertEquals(Long.valueOf(7000), ticks.get(ticks.size() - 1));
        timer.pause();
        int ticksAtPause = ticks.size();
        idle(30000);
        // 30 s paused adds no ticks and does not finish the timer, although that is far past the
        // 10 s total.
        assertEquals(ticksAtPause, ticks.size());
        assertFalse(finished);

        // 6.5 s were left at the pause
        timer.resume();
        idle(6000);
        assertFalse(finished);
        // 6 s of the remaining 6.5 s have passed without finishing; this last second crosses 6.5
        // s, so onFinish fires.
        idle(1000);
        assertTrue(finished);
    }

    /**
     * idleFor advances the paused looper's clock and runs every message that falls due in that
     * span, so timer callbacks fire in order with no real waiting.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
