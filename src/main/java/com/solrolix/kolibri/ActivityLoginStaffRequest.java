package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request that adds the bearer token from the activity to its headers.
 */
public final class ActivityLoginStaffRequest extends JsonObjectRequest {
    public final ActivityLogin activity;
    public ActivityLoginStaffRequest(ActivityLogin activity, String url, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, responseListener, errorListener);
        this.activity = activity;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A null token gives the literal header "Bearer null".
        headers.put("Authorization", "Bearer " + activity.token);
        return headers;
    }

}
