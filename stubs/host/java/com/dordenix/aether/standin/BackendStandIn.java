/*
 * Stand-in for the Aether backend (a sign-in service, an ad mediation service and telemetry),
 * which cannot be had here. It listens on 127.0.0.1 and answers the SDK's requests from what it
 * is handed: the apps' keys, the provider configs and the placements' directives.
 *
 *   POST /auth        sign in: checks the client's signature and version, then the identity
 *   POST /auth/reg    registers a client version
 *   PUT  /auth        renews a valid bearer token
 *   POST /mediation   {"key":"providers"} or {"key":<placement>}, with a valid bearer token
 *   POST /telemetry   records an event, with a valid bearer token
 */
package com.dordenix.aether.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    private final int mTokenLifeSeconds;
    private final byte[] mSigningKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, String[]> mApps = new HashMap<>();
    private final Set<String> mClients = new HashSet<>();
    private final Set<String> mAccounts = new HashSet<>();
    private final Map<String, String> mLogins = new HashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, JSONArray> mDirectives = new HashMap<>();
    private final List<JSONObject> mTelemetry = Collections.synchronizedList(new ArrayList<JSONObject>());
    private JSONArray mProviders = new JSONArray();
    private HttpServer mServer;
    private int mErrors = 0;

    /**
     * @param tokenLifeSeconds how long an issued token stays valid.
     */
    public BackendStandIn(int tokenLifeSeconds) {
        mTokenLifeSeconds = tokenLifeSeconds;
    }

    /**
     * Makes an app known: its public API key, package name and secret.
     */
    public synchronized void addApp(String apiKey, String packageName, String secret) {
        mApps.put(apiKey, new String[]{packageName, secret});
    }

    /**
     * Sets the provider configs answered for the key "providers".
     */
    public synchronized void setProviders(JSONArray providers) {
        mProviders = providers;
    }

    /**
     * Sets the directives answered for a placement.
     */
    public synchronized void setPlacement(String placementId, JSONArray directives) {
        mDirectives.put(placementId, directives);
    }

    /**
     * @return the telemetry events received so far.
     */
    public List<JSONObject> getTelemetry() {
        synchronized (mTelemetry) {
            return new ArrayList<>(mTelemetry);
        }
    }

    /**
     * Starts listening on a free port of 127.0.0.1.
     * @return the base URL, such as http://127.0.0.1:40123
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                switch (route) {
                    case "POST /auth":
                        body = authenticate(request);
                        break;
                    case "POST /auth/reg":
                        body = register(request);
                        break;
                    case "PUT /auth":
                        body = renew(bearer(exchange));
                        break;
                    case "POST /mediation":
                        bearer(exchange);
                        body = mediation(request.optString("key"));
                        break;
                    case "POST /telemetry":
                        bearer(exchange);
                        mTelemetry.add(request);
                        body = new JSONObject();
                        break;
                    default:
                        throw new Failure(404, 1000002, "No such resource: " + route);
                }
            }
            status = body instanceof Created ? 201 : 200;
            if (body instanceof Created) {
                body = ((Created) body).body;
            }
        } catch (JSONException e) {
            status = 400;
            body = error(100001, "Request is not JSON.");
        } catch (Failure f) {
            status = f.status;
            body = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(1000002, String.valueOf(e));
        }
        System.out.println("  backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " -> " + status + (status >= 400 ? " " + body : ""));
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object authenticate(JSONObject request) throws JSONException, Failure {
        JSONObject ci = verifyClient(request.getJSONObject("ci"));
        if (!mClients.contains(ci.getString("apiKey") + "/" + ci.optString("v"))) {
            throw new Failure(401, 200004, "Client version not registered.");
        }
        JSONObject id = request.optJSONObject("id");
        String type = id == null ? "none" : id.getString("type");
        String uid;
        boolean created = false;
        switch (type) {
            case "none":
                uid = newAccount();
                created = true;
                break;
            case "uid":
                uid = id.getString("id");
                if (!mAccounts.contains(uid)) {
                    throw new Failure(401, 200007, "Account not found.");
                }
                break;
            case "pw":
            case "fb":
                String login = type + ":" + id.getString("id");
                uid = mLogins.get(login);
                if (uid == null) {
                    uid = newAccount();
                    mLogins.put(login, uid);
                    mPasswords.put(login, id.optString("pw"));
                    created = true;
                } else if (type.equals("pw") && !mPasswords.get(login).equals(id.optString("pw"))) {
                    throw new Failure(401, 200008, "Wrong password.");
                }
                break;
            default:
                throw new Failure(400, 1000002, "Identity type not supported: " + type);
        }
        JSONObject result = new JSONObject().put("tk", issueToken(uid, request.optJSONArray("svc")));
        return created ? new Created(result) : result;
    }

    private Object register(JSONObject ci) throws JSONException, Failure {
        verifyClient(ci);
        if (!mClients.add(ci.getString("apiKey") + "/" + ci.optString("v"))) {
            throw new Failure(409, 200003, "Client already registered.");
        }
        return new Created(new JSONObject());
    }

    private JSONObject renew(JSONObject claims) throws JSONException {
        return new JSONObject().put("tk", issueToken(claims.getString("uid"), serviceNames(claims)));
    }

    private JSONArray mediation(String key) throws Failure {
        if (key.equals("providers")) {
            return mProviders;
        }
        JSONArray directives = mDirectives.get(key);
        if (directives == null) {
            throw new Failure(404, 300002, "Unknown placement: " + key);
        }
        return directives;
    }

    /**
     * Checks the client info block: a known API key and the HMAC-SHA1 of
     * apiKey + package + version + salt under the app's secret.
     */
    private JSONObject verifyClient(JSONObject ci) throws JSONException, Failure {
        String[] app = mApps.get(ci.optString("apiKey"));
        if (app == null) {
            throw new Failure(401, 200002, "Unknown API key.");
        }
        String signed = ci.getString("apiKey") + app[0] + ci.optString("v") + ci.optString("s");
        byte[] expected = hex(hmac("HmacSHA1", app[1].getBytes(StandardCharsets.UTF_8), signed)).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, ci.optString("sig").getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(401, 200005, "Signature mismatch.");
        }
        return ci;
    }

    private String newAccount() {
        String uid = UUID.randomUUID().toString();
        mAccounts.add(uid);
        return uid;
    }

    private String issueToken(String uid, JSONArray requested) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray svc = new JSONArray();
        for (int i = 0; requested != null && i < requested.length(); i++) {
            String name = requested.getString(i);
            if (name.equals("mediation") || name.equals("telemetry")) {
                String url = name.equals("mediation") ? getUrl() + "/" : getUrl() + "/" + name;
                svc.put(new JSONObject().put("name", name).put("url", url));
            }
        }
        JSONObject claims = new JSONObject().put("uid", uid).put("iat", now).put("exp", now + mTokenLifeSeconds).put("svc", svc);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64(hmac("HmacSHA256", mSigningKey, unsigned));
    }

    /**
     * @return the claims of the request's valid, unexpired bearer token.
     */
    private JSONObject bearer(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            String[] parts = header.substring("bearer ".length()).split("\\.");
            String expected = base64(hmac("HmacSHA256", mSigningKey, parts[0] + "." + parts[1]));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (header.regionMatches(true, 0, "bearer ", 0, 7) && expected.equals(parts[2])
                    && claims.getLong("exp") > System.currentTimeMillis() / 1000) {
                return claims;
            }
        } catch (RuntimeException | JSONException e) {
            // falls through to the refusal
        }
        throw new Failure(401, 200008, "Invalid or expired token.");
    }

    private static JSONArray serviceNames(JSONObject claims) throws JSONException {
        JSONArray names = new JSONArray();
        JSONArray svc = claims.getJSONArray("svc");
        for (int i = 0; i < svc.length(); i++) {
            names.put(svc.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private JSONObject error(long code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("refId", "ref-" + (++mErrors));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String text = buf.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? "{}" : text;
    }

    /** A refusal: its HTTP status, Aether error code and message. */
    private static class Failure extends Exception {
        final int status;
        final long code;

        Failure(int status, long code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    /** A body answered with 201. */
    private static class Created {
        final JSONObject body;

        Created(JSONObject body) {
            this.body = body;
        }
    }
}
