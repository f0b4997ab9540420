/*
 * Sends a Volley POST whose body is a caller-supplied JSON string rather than a JSONObject. The
 * constructor hands the parent a null object and keeps the string, and getBody encodes that string
 * as UTF-8 bytes to match the content type it reports.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class JsonBodyRequest extends JsonObjectRequest {
    private final String requestBody;

    @Override
    public final String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public final byte[] getBody() {
        try {
            // A null string sends no body at all.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
            return null;
        }
    }

    public JsonBodyRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String requestBody) {
        super(Method.POST, url, null, listener, errorListener);
        this.requestBody = requestBody;
    }
}
