/*
 * Drives AuthService against the backend that SdkTestCase.signIn points it at. It covers a first
 * sign-in, token renewal, each failure as the listener sees it, signing in again after expiry, and
 * the parsing rules of AetherToken. Most tests sign in through the example app and then wait on
 * the shared listener's event strings, which read "name args", such as "onAuthenticationFailed 401
 * <code>".
 */
package com.dordenix.aether.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.dordenix.aether.SdkTestCase;
import com.dordenix.aether.example.ExampleApp;
import com.dordenix.aether.standin.BackendStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class AuthServiceTest extends SdkTestCase {

    @Test
    public void firstSignInRegistersTheClientAndKeepsTheAccount() throws Exception {
        AuthService auth = signIn();
        String uid = auth.getAccount().getUID();
        // A first sign-in with no identity should yield exactly one event carrying the new
        // account's UID, and should persist that UID under "aether-uid".
        assertEquals("[onAuthenticated " + uid + "]", listener.events().toString());
        assertEquals(uid, activity.getSharedPreferences("aether", Context.MODE_PRIVATE).getString("aether-uid", null));
        AetherServiceInfo[] services = auth.getAccount().getToken().getServices();
        // Mediation is expected first and telemetry second, and the telemetry URL is built on the
        // backend's base URL.
        assertEquals("mediation", services[0].getName());
        assertEquals(backend.getUrl() + "/telemetry", services[1].getUrl());
    }

    @Test
    public void tokenIsRenewedBeforeItExpires() throws Exception {
        AuthService auth = signIn();
        String jwt = auth.getAccount().getToken().getJWT();
        // Polls until a renewal event arrives, within a limit of 30000. The JWT must then differ
        // from the first one, and the account must still be logged in.
        ExampleApp.waitUntil("renewal", () -> listener.received("onAuthenticationRenewed"), 30000);
        assertFalse(jwt.equals(auth.getAccount().getToken().getJWT()));
        assertTrue(auth.getAccount().isLoggedIn());
    }

    @Test
    public void failuresReachListenersWithTheirCodes() throws Exception {
        AuthService auth = signIn();
        String[] svc = ExampleApp.SERVICES;
        // Each call below reuses the same service and waits for a failure event of the form
        // "onAuthenticationFailed <status> <code>".
        auth.authenticate(ExampleApp.API_KEY, "wrong", svc, null);
        ExampleApp.waitFor(listener, "onAuthenticationFailed 401 " + AuthErrorCodes.SIGNATURE_MISMATCH);
        auth.authenticate("unknown-key", ExampleApp.SECRET, svc, null);
        ExampleApp.waitFor(listener, "onAuthenticationFailed 401 " + AuthErrorCodes.APP_NOTFOUND);
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, svc, new MasterIdentity("nobody"));
        ExampleApp.waitFor(listener, "onAuthenticationFailed 401 " + AuthErrorCodes.ACCOUNT_NOTFOUND);
        // The first USERPW sign-in for bob should report a renewal. A second attempt with a
        // different password should fail as AUTHENTICATION_INVALID.
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, svc, new AetherIdentity(AetherIdentityType.USERPW, "bob", "pw1"));
        ExampleApp.waitFor(listener, "onAuthenticationRenewed");
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, svc, new AetherIdentity(AetherIdentityType.USERPW, "bob", "pw2"));
        ExampleApp.waitFor(listener, "onAuthenticationFailed 401 " + AuthErrorCodes.AUTHENTICATION_INVALID);
        // With the backend stopped there is no HTTP reply, so the event carries status 0 and
        // NETWORK_ERROR.
        backend.stop();
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, svc, null);
        ExampleApp.waitFor(listener, "onAuthenticationFailed 0 " + AuthErrorCodes.NETWORK_ERROR);
        // start binds a new free port, which does not matter here because the endpoint is
        // overridden next.
        backend.start();
        // A bare server that answers 401 with a body that is not JSON. The listener should then
        // get status 401, code 0, and nothing after the final space.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        auth.overrideEndpoint("http://127.0.0.1:" + plain.getAddress().getPort());
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, svc, null);
        ExampleApp.waitFor(listener, "onAuthenticationFailed 401 0 ");
        plain.stop(0);
    }

    @Test
    public void expiredTokenSignsInAgainAndKeepsRenewing() throws Exception {
        // This backend issues tokens that last 5 seconds. The SDK is expected to sign in again
        // after expiry rather than renew.
        BackendStandIn shortLived = new BackendStandIn(5);
        // The app must be known under the example's key, package and secret, otherwise sign-in is
        // refused.
        shortLived.addApp(ExampleApp.API_KEY, "com.dordenix.aether.example", ExampleApp.SECRET);
        shortLived.start();
        signIn(shortLived);
        // Three onAuthenticated events: the first sign-in plus two more after tokens expire.
        ExampleApp.waitUntil("two sign-ins after expiry", () -> listener.count("onAuthenticated") == 3, 40000);
        assertFalse(listener.received("onAuthenticationRenewed"));
    }

    @Test
    public void tokenRules() throws Exception {
        // fromJWT should return null for a string with no dots, for a middle part that is not
        // valid base64, and for claims holding only exp.
        assertNull(AetherToken.fromJWT("not a token"));
        assertNull(AetherToken.fromJWT("a.%%%.c"));
        assertNull(AetherToken.fromJWT(jwt(new JSONObject().put("exp", 1))));
        // Epoch seconds, the same unit as the iat and exp claims.
        long now = System.currentTimeMillis() / 1000;
        AetherToken fresh = AetherToken.fromJWT(jwt(new JSONObject().put("uid", "u1").put("iat", now).put("exp", now + 100)));
        assertEquals("u1", fresh.getUID());
        // A token with no svc claim gives an empty services array, not null.
        assertEquals(0, fresh.getServices().length);
        assertFalse(fresh.isExpired());
        assertFalse(fresh.shouldReauth());
        // Issued 60 s ago with 40 s left, so 60 of its 100 s have passed. shouldReauth should then
        // be true, while the fresh token, at 0 of 100, gave false.
        AetherToken halfWay = AetherToken.fromJWT(jwt(new JSONObject().put("uid", "u1").put("iat", now - 60).put("exp", now + 40)));
        assertFalse(halfWay.isExpired());
        assertTrue(halfWay.shouldReauth());
        // An exp equal to now already counts as expired.
        AetherToken expired = AetherToken.fromJWT(jwt(new JSONObject().put("uid", "u1").put("iat", now - 100).put("exp", now)));
        assertTrue(expired.isExpired());
    }

    private static String jwt(JSONObject claims) {
        // Encodes the header and claims as a JWT does: URL-safe base64 with no padding or line
        // breaks. The signature is the fixed text "sig", and fromJWT accepts it, so it is not
        // checked there.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }
}
