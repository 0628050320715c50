/*
 * Sends any object through Volley as a JSON POST and turns the reply into an instance of the given
 * class. When sending, Volley asks getHeaders, getBodyContentType and getBody.
 * parseNetworkResponse then decodes the reply on Volley's worker thread, and deliverResponse hands
 * the parsed object to the listener. A reply that fails to decode or parse reaches the error
 * listener as a ParseError and never reaches the listener.
 */
package com.pribezo.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Posts the request object as JSON and parses the answer into an object of the given class.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson instance is shared by every request, both for writing bodies and for reading
     * replies.
     */
    private static final Gson _gson = new Gson();

    private final Object _requestObject;
    private final Class<T> _clazz;
    private final Map<String, String> _headers;
    private final Response.Listener<T> _listener;

    public GsonRequest(String url, Object requestObject, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        _requestObject = requestObject;
        _clazz = clazz;
        _headers = headers;
        _listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's defaults, so no empty header map is sent.
        return _headers != null ? _headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return _gson.toJson(_requestObject).getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the reply's Content-Type, or with UTF-8 when none
            // is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(_gson.fromJson(json, _clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, malformed JSON included, becomes a ParseError for the error listener
            // instead of an exception on Volley's thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }
}
