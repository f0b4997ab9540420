package com.solrolix.kolibri;

import android.util.Log;

import androidx.core.graphics.CanvasKt$$ExternalSyntheticOutline0;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ActivityLoginUserProfileErrorListener implements Response.ErrorListener {
    public final ActivityLogin this$0;

    public ActivityLoginUserProfileErrorListener(ActivityLogin this$0) {

        this.this$0 = this$0;
    }

    public final void onErrorResponse(VolleyError error) {
        Log.e("VOLLEY", error.toString());
        this.this$0.mAuthTask = null;
        this.this$0.mPasswordView.setError(this.this$0.getString(R.string.error_incorrect_password));
        this.this$0.mPasswordView.requestFocus();
        this.this$0.showProgress(false);
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.statusCode == 422) {
            CanvasKt$$ExternalSyntheticOutline0.m(error.networkResponse.data, "message");
        }
    }
}
