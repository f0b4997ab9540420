/*
 * Builds an authorized GET request for the patient list, adding the activity's bearer token as the
 * Authorization header each time Volley asks for headers when sending.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public final class ActivityLoginPatientsRequest extends JsonObjectRequest {
    public final ActivityLogin activity;
    public ActivityLoginPatientsRequest(ActivityLogin activity, String url, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, responseListener, errorListener);
        this.activity = activity;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + activity.token);
        return headers;
    }

}
