/*
 * Handles a failed staff request by logging the Volley error and putting the login form back to
 * idle: no pending task, an error on the focused password field, no progress view.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Failure handler for the staff request; shows a general error whatever the cause.
 */
public final class ActivityLoginStaffErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;
    public ActivityLoginStaffErrorListener(ActivityLogin activity) { this.activity = activity;}

    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        activity.mAuthTask = null;
        activity.mPasswordView.setError(activity.getString(R.string.error_toast));
        activity.mPasswordView.requestFocus();
        activity.showProgress(false);

        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            switch(response.statusCode) {
                case 422:
                    // For an HTTP 422 reply, the body is decoded with the platform charset and
                    // passed to trimMessage with the key "message"; other status codes are not
                    // inspected.
                    ActivityLogin.trimMessage(new String(response.data), "message");
                    break;
            }
        }
    }

}
