package com.dordenix.aether.internal;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volley request performing the network traffic for the Aether SDK.
 */
public class AetherRequest extends Request<AetherResponse> {
    private static final String LOG_TAG = "aether";

    /**
     * Serialized at construction, so later changes to the passed JSON are not sent.
     */
    private String mRequestBody;
    private Map<String, String> mHeaders = new HashMap<>();
    private Response.Listener<AetherResponse> mResponseListener;
    private JSONObject mUserData = null;

    /**
     * @param method        - GET, PUT, POST, etc.
     * @param url           - Full qualified URL.
     * @param body          - JSONArray with payload data.
     * @param rListener     - The response listener.
     * @param eListener     - The error listener.
     */
    public AetherRequest(int method, String url, JSONArray body, Response.Listener<AetherResponse> rListener, Response.ErrorListener eListener) {
        super(method, url, eListener);
        // The body must be non-null; toString is called on it directly.
        mRequestBody = body.toString();
        mResponseListener = rListener;
    }

    /**
     * @param method        - GET, PUT, POST, etc.
     * @param url           - Full qualified URL.
     * @param body          - JSONObject with payload data.
     * @param rListener     - The response listener.
     * @param eListener     - The error listener.
     */
    public AetherRequest(int method, String url, JSONObject body, Response.Listener<AetherResponse> rListener, Response.ErrorListener eListener) {
        super(method, url, eListener);
        mRequestBody = body.toString();
        mResponseListener = rListener;
    }

    /**
     * Add header information to the request.
     * @param key - The name of the header.
     * @param value - The value of the header.
     */
    public void addHeader(String key, String value) {
        if(this.mHeaders.containsKey(key)) {
            this.mHeaders.remove(key);
        }
        this.mHeaders.put(key, value);
    }

    /**
     * Attaches app specific information to the request
     * that is passed on to the parsed response.
     * @param data - {@link JSONObject} with data to include in the response.
     */
    public void setUserData(JSONObject data) {
        this.mUserData = data;
    }

    @Override
    protected Response<AetherResponse> parseNetworkResponse(NetworkResponse response) {
        Response<AetherResponse> result = null;
        try {
            // The charset comes from the Content-Type header, falling back to Volley's default
            // when none is given.
            String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Only text starting with "{" is parsed as an object. Anything else, including leading
            // whitespace or an empty body, is parsed as an array and fails unless it is one.
            if(responseString.startsWith("{")) {
                AetherResponse r = new AetherResponse(response.statusCode, response.headers, new JSONObject(responseString));
                if(mUserData != null) {
                    r.setUserData(mUserData);
                }
                // Cache metadata from the response headers lets the DiskBasedCache serve repeated
                // requests.
                result = Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                AetherResponse r = new AetherResponse(response.statusCode, response.headers, new JSONArray(responseString));
                if(mUserData != null) {
                    r.setUserData(mUserData);
                }
                result = Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            // Any decoding or parse failure reaches the error listener instead of the response
            // listener.
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(AetherResponse response) {
        if(mResponseListener != null) mResponseListener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        byte body[] = null;
        try {
            if(mRequestBody != null) {
                // UTF-8 encoding matches the charset declared by getBodyContentType.
                body = mRequestBody.getBytes(Charset.forName("UTF-8"));
            }
        } catch(UnsupportedCharsetException e) {
            Log.e(LOG_TAG, "Unsupported charset.", e);
        }
        return body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
