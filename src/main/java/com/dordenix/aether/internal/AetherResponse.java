package com.dordenix.aether.internal;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed response of the Aether platform: its status, headers and JSON body, which is either an
 * object or an array, plus the user data of the request that produced it.
 */
public class AetherResponse {
    private int mStatusCode;
    private Map<String, String> mHeaders;
    private JSONObject mJSONObject = null;
    private JSONArray mJSONArray = null;
    private JSONObject mUserData = null;

    public AetherResponse(int statusCode, Map<String, String> headers, JSONObject body) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mJSONObject = body;
    }

    public AetherResponse(int statusCode, Map<String, String> headers, JSONArray body) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mJSONArray = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * @return - The body when it is an object, else null.
     */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /**
     * @return - The body when it is an array, else null.
     */
    public JSONArray getJSONArray() {
        return mJSONArray;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    public void setUserData(JSONObject data) {
        mUserData = data;
    }
}
