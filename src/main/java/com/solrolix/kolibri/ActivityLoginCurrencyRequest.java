/*
 * Builds an authorized GET request for currency rates. Volley calls getHeaders when sending, so
 * the bearer token is taken from the activity at that time, not at construction.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public final class ActivityLoginCurrencyRequest extends JsonObjectRequest {
    public final ActivityLogin activity;

    public ActivityLoginCurrencyRequest(ActivityLogin activityLogin, String str, Response.Listener listener, Response.ErrorListener errorListener) {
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
