/*
 * Handles a failed currency request: it logs the error, drops the pending login task, sets the
 * general error on the password field and focuses it, and hides the progress view before looking
 * at any reply body.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Same error handling as the other listeners: it shows a general error.
 */
public final class ActivityLoginCurrencyErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;

    public ActivityLoginCurrencyErrorListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        this.activity.mAuthTask = null;
        this.activity.mPasswordView.setError(this.activity.getString(R.string.error_toast));
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        // networkResponse is null when no HTTP reply came back, so the body is touched only when
        // both it and its data exist.
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            if (networkResponse.statusCode == 422) {
                ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            }
        }
    }
}
