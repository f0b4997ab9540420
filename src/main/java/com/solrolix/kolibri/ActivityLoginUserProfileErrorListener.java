/*
 * Failure handler for the user profile request that returns the login form to idle: it logs the
 * error, clears mAuthTask, sets and focuses the general password error, and hides progress.
 */
package com.solrolix.kolibri;

import android.util.Log;


import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ActivityLoginUserProfileErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;

    public ActivityLoginUserProfileErrorListener(ActivityLogin activity) {

        this.activity = activity;
    }

    public final void onErrorResponse(VolleyError error) {
        Log.e("VOLLEY", error.toString());
        this.activity.mAuthTask = null;
        this.activity.mPasswordView.setError(this.activity.getString(R.string.error_toast));
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        // The 422 check needs a received reply with a body; that body's text goes to trimMessage
        // with the key "message".
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.statusCode == 422) {
            ActivityLogin.trimMessage(new String(error.networkResponse.data), "message");
        }
    }
}
