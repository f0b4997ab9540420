package com.solrolix.kolibri.UI;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Countdown like android.os.CountDownTimer that can be paused and resumed. onTick gets the time
 * left every countDownInterval ms and onFinish is called when it reaches zero; both run on the
 * main thread. create() starts the count when runAtStart is true; otherwise the timer is created
 * paused and starts counting at the first resume().
 */
public abstract class CountDownTimerWithPause {
    public final long millisInFuture;
    public final long countDownInterval;
    public final boolean runAtStart;
    /**
     * While running: elapsedRealtime at which the count ends. While paused: the time left.
     */
    public long stopTimeInFuture;
    public long pauseTimeRemaining;
    public boolean paused = false;
    /**
     * True before create(), after cancel() and after onFinish(): pause and resume do nothing then.
     */
    public boolean stopped = true;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                stopped = true;
                onFinish();
            } else {
                if (millisLeft >= countDownInterval) {
                    onTick(millisLeft);
                }
                handler.postDelayed(this, Math.min(millisLeft, countDownInterval));
            }
        }
    };

    public CountDownTimerWithPause(long millisInFuture, long countDownInterval, boolean runAtStart) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.runAtStart = runAtStart;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized void create() {
        handler.removeCallbacks(tick);
        stopped = false;
        paused = true;
        pauseTimeRemaining = millisInFuture;
        if (runAtStart) {
            resume();
        }
    }

    public final synchronized void pause() {
        if (!paused && !stopped) {
            pauseTimeRemaining = stopTimeInFuture - SystemClock.elapsedRealtime();
            paused = true;
            handler.removeCallbacks(tick);
        }
    }

    public final synchronized void resume() {
        if (paused && !stopped) {
            stopTimeInFuture = SystemClock.elapsedRealtime() + pauseTimeRemaining;
            paused = false;
            handler.post(tick);
        }
    }

    public final synchronized void cancel() {
        stopped = true;
        paused = false;
        handler.removeCallbacks(tick);
    }

    public boolean isPaused() {
        return paused;
    }
}
