/*
 * A Volley StringRequest that changes only the declared body type, so the string body is labelled
 * as UTF-8 JSON.
 */
package com.tencent.tcr.sdk.plugin.network;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A string request whose body, given by the caller's getBody(), goes out as JSON. The caller adds
 * it to requestQueue.
 */
public class NetworkRequest extends StringRequest {
    public NetworkRequest(RequestQueue requestQueue, int method, String url,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        // Volley sends this value as the request's Content-Type header.
        return "application/json; charset=utf-8";
    }
}
