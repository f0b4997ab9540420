/*
 * Authenticated GET request with no body that expects a JSON object reply and hands it to the
 * listeners passed in.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public final class ActivityLoginRemotePatientsRequest extends JsonObjectRequest {
    public final ActivityLogin activity;
    public ActivityLoginRemotePatientsRequest(ActivityLogin activity, String url, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, responseListener, errorListener);
        this.activity = activity;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Read when Volley sends the request, so the activity's current token is used; a null
        // token becomes "Bearer null".
        headers.put("Authorization", "Bearer " + activity.token);
        return headers;
    }

}
