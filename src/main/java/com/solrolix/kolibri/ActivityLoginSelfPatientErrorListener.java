/*
 * Volley failure callback that undoes the login's in-progress state: it logs the error, clears the
 * pending task, marks the password field with an error, focuses it and hides the progress view.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Failure handler for the user patient request; any failure resets the login task and shows a
 * general error.
 */
public final class ActivityLoginSelfPatientErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;
    public ActivityLoginSelfPatientErrorListener(ActivityLogin activity) { this.activity = activity;}

    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        activity.mAuthTask = null;
        activity.mPasswordView.setError(activity.getString(R.string.error_toast));
        activity.mPasswordView.requestFocus();
        activity.showProgress(false);

        NetworkResponse response = volleyError.networkResponse;
        // networkResponse is null when no reply arrived, for example on a timeout, so only real
        // server replies reach the 422 check.
        if (response != null && response.data != null) {
            switch(response.statusCode) {
                case 422:
                    ActivityLogin.trimMessage(new String(response.data), "message");
                    break;
            }
        }
    }

}
