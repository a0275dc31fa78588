package com.dordenix.aether.plugin.auth;

import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JWT issued by the Aether platform on authentication. Its claims carry the account UID
 * ("uid"), the issue and expiry times in seconds ("iat", "exp") and the granted services with
 * their URLs ("svc": [{"name": ..., "url": ...}]). The signature is checked by the platform only.
 */
public class AetherToken {

  private final String mJWT;
  private final String mUID;
  private final long mIssuedAt;
  private final long mExpiresAt;
  private final AetherServiceInfo[] mServices;

  private AetherToken(String jwt, String uid, long issuedAt, long expiresAt, AetherServiceInfo[] services) {
    mJWT = jwt;
    mUID = uid;
    mIssuedAt = issuedAt;
    mExpiresAt = expiresAt;
    mServices = services;
  }

  /**
   * Reads a token.
   * @param jwt The encoded JWT.
   * @return The token, or null when jwt is not a JWT with a UID and an expiry time.
   */
  public static AetherToken fromJWT(String jwt) {
    try {
      String[] parts = jwt.split("\\.");
      if (parts.length != 3) {
        return null;
      }
      byte[] raw = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      JSONObject claims = new JSONObject(new String(raw, Charset.forName("UTF-8")));
      long exp = claims.getLong("exp");
      JSONArray svc = claims.optJSONArray("svc");
      AetherServiceInfo[] services = new AetherServiceInfo[svc == null ? 0 : svc.length()];
      for (int i = 0; i < services.length; i++) {
        JSONObject info = svc.getJSONObject(i);
        services[i] = new AetherServiceInfo(info.getString("name"), info.getString("url"));
      }
      return new AetherToken(jwt, claims.getString("uid"), claims.optLong("iat", exp), exp, services);
    } catch (JSONException | IllegalArgumentException e) {
      return null;
    }
  }

  public String getUID() {
    return mUID;
  }

  public String getJWT() {
    return mJWT;
  }

  public AetherServiceInfo[] getServices() {
    return mServices;
  }

  /**
   * @return True once the expiry time has passed.
   */
  public boolean isExpired() {
    return System.currentTimeMillis() / 1000 >= mExpiresAt;
  }

  /**
   * @return True once half of the token's life has passed, so it is renewed before it expires.
   */
  public boolean shouldReauth() {
    return System.currentTimeMillis() / 1000 >= mIssuedAt + (mExpiresAt - mIssuedAt) / 2;
  }
}
