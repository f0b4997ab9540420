/*
 * Handles a failed additional-info request: it logs the error, drops the pending login task, puts
 * the general error text on the password field and focuses it, then hides the progress view.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error handler shared in form by several requests. It resets the task and shows a general
 * error, whatever the actual failure was.
 */
public final class ActivityLoginAdditionalInfoErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;

    public ActivityLoginAdditionalInfoErrorListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        this.activity.mAuthTask = null;
        this.activity.mPasswordView.setError(this.activity.getString(R.string.error_toast));
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        // Volley leaves networkResponse null when no HTTP reply arrived, such as on a timeout or a
        // lost connection, so the body is read only when both it and its data exist.
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            if (networkResponse.statusCode == 422) {
                ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            }
        }
    }
}
