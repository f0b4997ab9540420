/*
 * Handles a failed countries request by logging it, dropping the pending login task, showing the
 * general error on the password field with focus, and hiding the progress view.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ActivityLoginCountriesErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;

    public ActivityLoginCountriesErrorListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        this.activity.mAuthTask = null;
        this.activity.mPasswordView.setError(this.activity.getString(R.string.error_toast));
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        // The reply body is read only when an HTTP reply with data arrived; timeouts and lost
        // connections carry none.
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            if (networkResponse.statusCode == 422) {
                ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            }
        }
    }
}
