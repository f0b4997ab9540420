/*
 * A Volley request that sends a caller-supplied JSON string as its body and parses the reply as a
 * JSON object for the listener.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class PasswordResetRequest extends JsonObjectRequest {
    public final String requestBody;

    @Override // com.android.volley.toolbox.JsonRequest, com.android.volley.Request
    public final byte[] getBody() {
        String decodedContext = "";
        byte[] out = null;
        try {
            decodedContext = this.requestBody;
            if (this.requestBody != null) {
                out = decodedContext.getBytes("utf-8");
            }
            return out;
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", decodedContext, "utf-8");
            return null;
        }
    }

    @Override // com.android.volley.toolbox.JsonRequest
    public final String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    public PasswordResetRequest(String URL, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String requestBody) {
        // 1 is Volley's Request.Method.POST. The null JSON object leaves the body to getBody,
        // which sends requestBody.
        super(1, URL, null, listener, errorListener);
        this.requestBody = requestBody;
    }
}
