package com.solrolix.kolibri;

import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class ActivitySendTestsCreatePatientsCallable implements Callable {
    public final ActivitySendTests activity;

    public ActivitySendTestsCreatePatientsCallable(ActivitySendTests activitySendTests) {
        this.activity = activitySendTests;
    }

    /* Creates the patients stored offline on the server and moves their tests to the new ids. */
    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException, InterruptedException, JSONException {
        // Runs on an executor thread and blocks it by polling shared flags every 100 ms, so it
        // must never be called on the UI thread.
        ActivitySendTests activity = this.activity;
        if (activity.requestQueue == null) {
            activity.requestQueue = Volley.newRequestQueue(activity);
        }
        activity.token = activity.getSharedPreferences("l", 0).getString("token", "");
        // Opens the SSE connection for this upload. Responses to the requests below set the flags
        // that the wait loops poll.
        new Thread(new ActivitySendTestsSseConnectRunnable(activity)).start();
        Iterator iterator = activity.patientsDataOffline.keySet().iterator();
        // Non-short-circuit '&' always evaluates both sides; STOP is checked before each patient
        // starts.
        while (iterator.hasNext() & !activity.STOP) {
            // Reset per patient, so a zero after both waits means no id was produced and the test
            // switch is skipped.
            activity.created_id = 0;
            Integer offlineId = (Integer) iterator.next();
            activity.offlineId = offlineId;
            LinkedHashMap patient = (LinkedHashMap) activity.patientsDataOffline.get(offlineId);
            if (!activity.STOP) {
                activity.addPatient((LinkedHashMap) patient.get("data"));
            }
            // A STOP exits the wait and the flag is still cleared, but the next request is not
            // issued.
            while (!activity.flag_response) {
                Thread.sleep(100L);
                if (activity.STOP) {
                    break;
                }
            }
            activity.flag_response = false;
            // The patient list is fetched again after creation; created_id is nonzero only if one
            // of these responses set it.
            if (!activity.STOP) {
                activity.patients();
            }
            while (!activity.flag_response) {
                Thread.sleep(100L);
                if (activity.STOP) {
                    break;
                }
            }
            activity.flag_response = false;
            if (activity.created_id != 0) {
                ActivitySendTests.switchOfflineTestToNormal(activity, activity.user_type, activity.offlineId,
                        "" + activity.created_id, activity.user_id);
                activity.created_id = 0;
            }
        }
        // Message 166 is sent whether the loop finished or was stopped.
        activity.apphandler.sendEmptyMessage(166);
        return Boolean.FALSE;
    }
}
