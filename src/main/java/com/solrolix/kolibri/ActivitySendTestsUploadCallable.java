package com.solrolix.kolibri;

import android.os.Message;

import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class ActivitySendTestsUploadCallable implements Callable {
    public final ActivitySendTests activity;

    public ActivitySendTestsUploadCallable(ActivitySendTests activitySendTests) {
        this.activity = activitySendTests;
    }

    /* Sends the checked tests one by one and waits for each calculation to finish. */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        ActivitySendTests activity = this.activity;
        // Resets all shared state, since the same activity fields may remain from an earlier run.
        activity.flagError = false;
        activity.flagWasError = false;
        activity.counter = 0;
        activity.max = 0;
        activity.flag_connection_broken = false;
        // A new queue is built for every batch, and the old one is stopped before being dropped.
        if (activity.requestQueue != null) {
            activity.requestQueue.stop();
        }
        activity.requestQueue = null;
        activity.requestQueue = Volley.newRequestQueue(activity);
        activity.token = activity.getSharedPreferences("l", 0).getString("token", "");
        // Starts SSE only when no handler exists yet, so a second batch reuses the open stream.
        if (activity.sseHandler == null) {
            new Thread(new ActivitySendTestsSseConnectRunnable(activity)).start();
        }
        activity.uploadMax = 0;
        activity.uploadCounter = 0;
        Iterator iterator = activity.checkedTests.iterator();
        activity.uploadMax = activity.checkedTests.size();
        while (iterator.hasNext() & !activity.STOP) {
            activity.flagError = false;
            activity.flagWasError = false;
            // Progress message 11 carries done/total in arg1/arg2, e.g. 2 of 5 checked tests.
            activity.messagess = Message.obtain(activity.apphandler, 11, activity.uploadCounter, activity.uploadMax);
            activity.apphandler.sendMessage(activity.messagess);
            activity.flag_responseECG = false;
            // A user() response is awaited before each test; a broken connection ends the wait
            // early, without a response.
            activity.user();
            while (!activity.flag_responseECG & !activity.STOP) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity.flag_connection_broken) {
                    break;
                }
            }
            activity.flag_responseECG = false;
            // The test is taken only after the wait, so a STOP during the wait still consumes one
            // element here.
            ModelUnsendTest test = (ModelUnsendTest) iterator.next();
            activity.testToSend.ecgSignal = ActivitySendTests.readEcgData(test.getEcgfilename(), activity.context);
            activity.testToSend.ecgFileName = test.getEcgfilename();
            activity.testToSend.dataFileName = test.getDatafilename();
            activity.testToSend.personalData = ActivitySendTests.readPDataFiles(test.getDatafilename(), activity.context).clone();
            if (!activity.STOP) {
                try {
                    activity.sendData(activity.testToSend, test, activity.needToSend);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // Timeouts are measured from just after the send, not from the start of the batch.
            long startTime = System.currentTimeMillis();
            while (!activity.flag_responseECG & !activity.STOP) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity.flag_connection_broken) {
                    break;
                }
            }
            while (!activity.flagEndOfCalculation & !activity.STOP) {
                // Once waitingTime has passed, every iteration takes the recovery path below until
                // the calculation ends.
                if (System.currentTimeMillis() - startTime > activity.waitingTime) {
                    activity.flagWasError = true;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity.flagWasError) {
                    // No result arrived in time: ask the server whether a new test appeared
                    try {
                        Thread.sleep(100L);
                        activity.flagError = false;
                        activity.getLastTest(activity.patientId, "check_id");
                        while (!activity.flag_response && !activity.STOP) {
                            Thread.sleep(1000L);
                            if (activity.flagError) {
                                activity.getLastTest(activity.patientId, "check_id");
                            }
                        }
                        activity.flag_response = false;
                        // A last id that differs from the current id means the server stored a new
                        // test, so it counts as finished.
                        if (activity.last_id != activity.current_id) {
                            activity.flagEndOfCalculation = true;
                            activity.testId = activity.current_id;
                        } else {
                            // Backoff grows by half each round, e.g. 1000 → 1500 → 2250 ms, and
                            // has no upper limit.
                            activity.timer = (int) (activity.timer * 1.5);
                            Thread.sleep(activity.timer);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Passing stopTime stops the whole batch, not just this test.
                if (System.currentTimeMillis() - startTime > activity.stopTime) {
                    activity.STOP = true;
                }
            }
            activity.flagEndOfCalculation = false;
            // Message 666 removes the row only if it is still listed and the send was not stopped
            // or disconnected.
            if (!activity.flag_connection_broken & activity.modelUnsentTestAdapter.getItemList().contains(test) & !activity.STOP) {
                Message removeMessage = activity.apphandler.obtainMessage(666, test);
                activity.apphandler.sendMessage(removeMessage);
            }
            activity.flag_responseECG = false;
            if (!activity.STOP) {
                // The user data is refreshed after each test, presumably to update a balance or
                // count.
                activity.user();
            }
            while (!activity.flag_responseECG & !activity.STOP) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity.flag_connection_broken) {
                    break;
                }
            }
            activity.flag_responseECG = false;
        }
        activity.messagess = Message.obtain(activity.apphandler, 11, activity.uploadCounter, activity.uploadMax);
        activity.apphandler.sendMessage(activity.messagess);
        // Closes SSE after the batch, so the next run has to reconnect.
        activity.SSEdisconnect();
        // Message 12 signals completion even after a STOP.
        activity.apphandler.sendEmptyMessage(12);
        return Boolean.FALSE;
    }
}
