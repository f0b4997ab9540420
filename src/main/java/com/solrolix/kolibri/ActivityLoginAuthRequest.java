/*
 * Builds a POST request whose body is a ready-made JSON string sent as UTF-8 bytes; a null string
 * sends no body.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.StandardCharsets;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginAuthRequest extends JsonObjectRequest {
    /**
     * This is the raw request text, kept as given and encoded again on each getBody call.
     */
    public final String requestBody;


    public ActivityLoginAuthRequest(String str, Response.Listener listener, Response.ErrorListener errorListener, String str2) {



        super(1, str, null, listener, errorListener);

        this.requestBody = str2;
    }

    public final byte[] getBody() {
        if (this.requestBody == null) {
            return null;
        }
        return this.requestBody.getBytes(StandardCharsets.UTF_8);
    }

    public final String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
