/*
 * Handles a failed patient request: it logs the error, drops the pending login task, puts the
 * general error on the password field, focuses that field and hides the progress view.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Failure handler for the patient request; every failure is shown to the user as a general
 * error.
 */
public final class ActivityLoginPatientsErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;
    public ActivityLoginPatientsErrorListener(ActivityLogin activity) { this.activity = activity;}

    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        activity.mAuthTask = null;
        activity.mPasswordView.setError(activity.getString(R.string.error_toast));
        activity.mPasswordView.requestFocus();
        activity.showProgress(false);

        // This is null for failures with no HTTP reply, such as timeouts; only a reply with a body
        // is inspected further.
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            switch(response.statusCode) {
                case 422:
                    ActivityLogin.trimMessage(new String(response.data), "message");
                    break;
            }
        }
    }

}
