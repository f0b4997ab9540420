package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Failure handler for the remote list request: resets the login task and shows a general error
 * for any failure, including network errors with no response.
 */
public final class ActivityLoginRemotePatientsErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;
    public ActivityLoginRemotePatientsErrorListener(ActivityLogin activity) { this.activity = activity;}

    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        activity.mAuthTask = null;
        activity.mPasswordView.setError(activity.getString(R.string.error_toast));
        activity.mPasswordView.requestFocus();
        activity.showProgress(false);

        NetworkResponse response = volleyError.networkResponse;
        // Only server replies that carry a body are looked at; timeouts and lost connections stop
        // here.
        if (response != null && response.data != null) {
            switch(response.statusCode) {
                case 422:
                    ActivityLogin.trimMessage(new String(response.data), "message");
                    break;
                case 500:
                    ActivityLogin.trimMessage(new String(response.data), "message");
                    break;
            }
        }
    }

}
