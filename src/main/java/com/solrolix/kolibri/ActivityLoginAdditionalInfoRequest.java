/*
 * Builds an authorized GET request with no body. Volley calls getHeaders when it sends the
 * request, so the bearer token is read from the activity at that moment, not when the request is
 * created.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public final class ActivityLoginAdditionalInfoRequest extends JsonObjectRequest {
    public final ActivityLogin activity;

    public ActivityLoginAdditionalInfoRequest(ActivityLogin activityLogin, String str, Response.Listener listener, Response.ErrorListener errorListener) {
        super(0, str, null, listener, errorListener);
        this.activity = activityLogin;
    }

    @Override
    public final Map<String, String> getHeaders() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Authorization", "Bearer " + this.activity.token);
        return hashMap;
    }
}
