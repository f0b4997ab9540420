package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginUserProfileRequest extends JsonObjectRequest {
    public final ActivityLogin activity;

    public ActivityLoginUserProfileRequest(ActivityLogin activity, String str, Response.Listener listener, Response.ErrorListener errorListener) {

        super(0, str, null, listener, errorListener);
        this.activity = activity;
    }

    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append("Bearer ");
        sb.append(this.activity.token);
        headers.put("Authorization", sb.toString());
        return headers;
    }
}
