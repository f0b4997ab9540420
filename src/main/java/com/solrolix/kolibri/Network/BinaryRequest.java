package com.solrolix.kolibri.Network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Volley request whose response body is handed to the listener as raw bytes, e.g. a QR image or
 * a PDF. Callers add their headers by overriding getHeaders.
 */
public class BinaryRequest extends Request<byte[]> {
    public final Response.Listener<byte[]> listener;
    /**
     * Form parameters sent as the body when it is not overridden; null sends no body.
     */
    public final Map<String, String> params;

    public BinaryRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        this(method, url, null, listener, errorListener);
    }

    public BinaryRequest(int method, String url, Map<String, String> params, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
