/*
 * Returns the login form to idle when the tariff plan request fails: logs the error, clears
 * mAuthTask, shows and focuses the general error on the password field, and hides progress.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ActivityLoginTariffPlanErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;

    public ActivityLoginTariffPlanErrorListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        this.activity.mAuthTask = null;
        this.activity.mPasswordView.setError(this.activity.getString(R.string.error_toast));
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            // Only a received reply that has a body and HTTP status 422 has that body passed to
            // trimMessage with the key "message".
            if (networkResponse.statusCode == 422) {
                ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            }
        }
    }
}
