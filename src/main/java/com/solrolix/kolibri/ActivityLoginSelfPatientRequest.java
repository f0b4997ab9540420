/*
 * GET request for the user's own patient record, sent with no body and answered with a JSON
 * object.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

public final class ActivityLoginSelfPatientRequest extends JsonObjectRequest {
    public final ActivityLogin activity;
    public ActivityLoginSelfPatientRequest(ActivityLogin activity, String url, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, responseListener, errorListener);
        this.activity = activity;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is taken from the activity when Volley builds the headers, not when the
        // request is created; a null token gives "Bearer null".
        headers.put("Authorization", "Bearer " + activity.token);
        return headers;
    }

}
