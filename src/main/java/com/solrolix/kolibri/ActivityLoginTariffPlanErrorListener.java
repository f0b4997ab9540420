package com.solrolix.kolibri;

import android.util.Log;

import androidx.core.graphics.CanvasKt$$ExternalSyntheticOutline0;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error listener for this request. Unlike some others, it reads the "message" field only on HTTP
 * 422.
 */
public final class ActivityLoginTariffPlanErrorListener implements Response.ErrorListener {
    public final ActivityLogin this$0;

    public ActivityLoginTariffPlanErrorListener(ActivityLogin activityLogin) {
        this.this$0 = activityLogin;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Log.e("VOLLEY", volleyError.toString());
        this.this$0.mAuthTask = null;
        this.this$0.mPasswordView.setError(this.this$0.getString(R.string.error_incorrect_password));
        this.this$0.mPasswordView.requestFocus();
        this.this$0.showProgress(false);
        NetworkResponse networkResponse = volleyError.networkResponse;
        // The body is present only when the server actually replied.
        if (networkResponse != null && networkResponse.data != null) {
            if (networkResponse.statusCode == 422) {
                CanvasKt$$ExternalSyntheticOutline0.m(networkResponse.data, "message");
            }
        }
    }
}
