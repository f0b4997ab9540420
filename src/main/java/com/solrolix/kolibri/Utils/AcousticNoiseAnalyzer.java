/*
 * Measures ambient noise from the microphone and notifies a Handler when the averaged level gets
 * too loud. initNoiseAnalyze configures a MediaRecorder writing to a scratch target,
 * startNoiseAnalyze starts it with a polling thread, and stopNoiseAnalyze ends the loop and
 * releases the recorder, in that order. Every pauseLength ms the thread reads the peak amplitude,
 * converts it to decibels and smooths it through setDbCount. It averages windowSize smoothed
 * values and compares the mean with noiseThreshold. Level, extremes and last mean are static, so
 * all instances share them, and the integer level is also published to
 * KolibriApp.acousticNoiseValue.
 */
package com.solrolix.kolibri.Utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.solrolix.kolibri.KolibriApp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class AcousticNoiseAnalyzer {

    public static final int HANDLER_ACOUSTIC_NOISE_ANALYZER_DB_LEVEL = 22102;
    public static final int HANDLER_ACOUSTIC_NOISE_ANALYZER_THRESHOLD_REACH = 22103;

    // mean noise level (dB) above which the handler is notified
    public static final double noiseThreshold = 55.0;

    public MediaRecorder recorder;

    /**
     * Last step applied by setDbCount; its magnitude is at least 0.5.
     */
    public static float value;
    public static float dbCount = 40;
    public static double meanNoise;
    public static float lastDbCount = 40;
    public static float minDB = 100;
    public static float maxDB = 0;
    // recorder output target; the recorded audio itself is not used
    public File fakeOutputFile;
    public String fakeOutput;
    public float volume = 0;
    public int pauseLength = 100; //milliseconds; length between measurements
    public int windowSize = 50; // number of measurements averaged into one mean value
    public SummaryStatistics stats;
    public Handler handler;

    public volatile boolean noiseAnalyzeIsRunning = false;
    // thread that handles the measuring process
    public Thread noiseAnalyzeThread = new Thread(new Runnable() {
        public void run() {
            while (isRunning()) {
                try {
                    Thread.sleep(pauseLength);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                volume = recorder != null ? recorder.getMaxAmplitude() : 0;
                // A zero reading is skipped because log10(0) is negative infinity.
                if (volume > 0 && volume < 1000000) {
                    setDbCount((float) Math.log10(volume) * 20.0F); // calculate the SPL (dB)
                    stats.addValue(lastDbCount);
                    // With the defaults, 50 values taken 100 ms apart give one mean about every 5
                    // seconds, so the threshold message is sent at most once per window.
                    if (stats.getN() == windowSize) {
                        setMeanNoise(stats.getMean());
                        // after processing one block of values: clear
                        stats.clear();
                        if (meanNoise > noiseThreshold)
                            handler.sendEmptyMessage(HANDLER_ACOUSTIC_NOISE_ANALYZER_THRESHOLD_REACH);
                    }
                }
            }
        }
    });

    /**
     * Moves the level a fifth of the way toward the new reading, but always by at least 0.1 dB.
     * Example: last 40 and reading 60 give step 20 and level 44; reading 40.1 raises the step to
     * 0.5, giving 40.1; an unchanged 40 takes the else branch and drops to 39.9.
     */
    public static void setDbCount(float dbCount) {
        if (dbCount > lastDbCount)
            AcousticNoiseAnalyzer.value = dbCount - lastDbCount > (float) 0.5 ? dbCount - lastDbCount : (float) 0.5;
        else
            AcousticNoiseAnalyzer.value = dbCount - lastDbCount < (float) -0.5 ? dbCount - lastDbCount : (float) -0.5;
        AcousticNoiseAnalyzer.dbCount = lastDbCount + (float) 0.2 * value;
        AcousticNoiseAnalyzer.lastDbCount = AcousticNoiseAnalyzer.dbCount;
        if (AcousticNoiseAnalyzer.dbCount < minDB)
            minDB = AcousticNoiseAnalyzer.dbCount;
        if (AcousticNoiseAnalyzer.dbCount > maxDB)
            maxDB = AcousticNoiseAnalyzer.dbCount;
        KolibriApp.acousticNoiseValue = (int) AcousticNoiseAnalyzer.dbCount;
    }

    public boolean initNoiseAnalyze(Handler h, Context context) {
        handler = h;
        // From API 30 the output goes to a file in the external cache, deleted before use and
        // again on stop; earlier versions write to /dev/null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fakeOutputFile = new File(context.getExternalCacheDir(), "temp.3gp");
            if (fakeOutputFile.exists()) {
                fakeOutputFile.delete();
            }
            fakeOutput = fakeOutputFile.getAbsolutePath();
        } else {
            fakeOutput = "/dev/null";
        }
        stats = new SummaryStatistics();

        // make a new MediaRecorder and prepare to record
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fakeOutput);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder is released, so startNoiseAnalyze must not be called.
            recorder.release();
            recorder = null;
            return false;
        }
        return true;
    }

    public void startNoiseAnalyze() {
        noiseAnalyzeIsRunning = true;
        recorder.start();
        noiseAnalyzeThread.start();
    }

    /**
     * The polling thread notices the cleared flag only after its current sleep. On API 30 and
     * later, initNoiseAnalyze must have run first, since the scratch file is deleted here.
     */
    public void stopNoiseAnalyze() {
        noiseAnalyzeIsRunning = false;
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (fakeOutputFile.exists()) {
                fakeOutputFile.delete();
            }
        }
    }

    public static void setMeanNoise(double meanNoise) {
        AcousticNoiseAnalyzer.meanNoise = meanNoise;
    }

    public boolean isRunning() {
        return noiseAnalyzeIsRunning;
    }
}
