/*
 * Checks how AetherRequest turns a raw network response into an AetherResponse. A body holding a
 * JSON object or array succeeds and carries the request's user data; any other body fails.
 */
package com.dordenix.aether.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dordenix.aether.SdkTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class AetherRequestTest extends SdkTestCase {

    @Test
    public void bodiesParseAsObjectOrArrayAndAnythingElseIsAnError() throws Exception {
        // The URL and body go unused here, because only parseNetworkResponse is called, and it is
        // fed canned 200 responses.
        AetherRequest request = new AetherRequest(Request.Method.POST, "http://127.0.0.1/", new JSONObject(), null, null);
        request.setUserData(new JSONObject().put("placementId", "p"));
        Response<AetherResponse> object = request.parseNetworkResponse(response("{\"a\":1}"));
        assertEquals(1, object.result.getJSONObject().getInt("a"));
        assertEquals("p", object.result.getUserData().getString("placementId"));
        assertEquals(2, request.parseNetworkResponse(response("[1,2]")).result.getJSONArray().length());
        assertFalse(request.parseNetworkResponse(response("<html>busy</html>")).isSuccess());
        // An otherwise valid object that has a leading space is still expected to fail.
        assertFalse(request.parseNetworkResponse(response(" {\"a\":1}")).isSuccess());
    }

    private static NetworkResponse response(String body) {
        // The final false is Volley's notModified flag, and the header map is empty.
        return new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false);
    }
}
