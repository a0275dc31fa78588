/*
 * Authenticates the app and user against the Aether server through a Volley queue, keeps the
 * returned account and token, renews the token in the background and reports outcomes to
 * registered listeners. onActivityCreated must run first: it captures the context, a main-thread
 * Handler, the package name and version and any stored UID, and it starts the advertising-id
 * lookup that authenticate waits on. A POST to /auth with device, signed client, service and
 * identity blocks leads on 200/201 to storing the token and starting a 10-second refresh loop. A
 * 401 carrying CLIENT_NOTFOUND triggers a /auth/reg registration followed by a fresh authenticate,
 * and every other status goes to the failure listeners. setRequestQueue must be called before any
 * request is made.
 */
package com.dordenix.aether.plugin.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.internal.HexConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AetherPlugin(id=AuthService.ID, type=AetherPluginType.Service)
public class AuthServiceImpl extends ActivityLifecycleListener implements AuthService {

  private static final String LOG_TAG = "AetherSDK#Auth";

  /**
   * Set once by the first onActivityCreated; its null state is what makes later activity creations
   * skip setup.
   */
  private WeakReference<Context> mAppContext;
  /**
   * Single background thread whose only job is to post refresh ticks to the main-thread handler.
   */
  private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
  /**
   * Non-null while the refresh loop is scheduled; null lets startReauthTask or onAuthenticated
   * schedule a new one.
   */
  private ScheduledFuture<?> mReauthTask;
  /**
   * A HashSet, so registering the same listener twice yields one callback; notification order is
   * unspecified.
   */
  private Set<Listener> mListeners = new HashSet<>();
  /**
   * Kept without a trailing slash because paths such as "/auth" are appended directly.
   */
  private String endpointURL;
  private String mAppId;
  private String mVer;
  /**
   * Key and secret from the last 200/201 result, reused by refreshAuthentication to sign renewals.
   */
  private String mApiKey;
  private String mApiSecret;
  /**
   * May hold only a UID restored from preferences, with no token, until the first successful
   * authentication.
   */
  private AetherAccount mAccount;

  /**
   * Main-looper handler created in onActivityCreated; authenticate and the refresh loop both
   * dereference it.
   */
  private Handler mHandler;
  private RequestQueue mRequestQueue;
  /**
   * Null until the background lookup finishes; authenticate uses this as its readiness gate.
   */
  private String mAdvertisingID = null;

  /**
   * Constructor
   */
  public AuthServiceImpl() {
    // Default server used until overrideEndpoint replaces it.
    endpointURL = "http://10.0.1.8:30080";
  }


  @Override
  public void authenticate(final String apiKey, final String secret,
                           final String[] svc, final AetherIdentity identity) {

    // Retries with the same arguments every 1000 ms, without limit, until onPostExecute has stored
    // an id.
    if (mAdvertisingID == null) {
      Log.d(LOG_TAG, "AuthService is NOT READY. Rescheduling authentication attempt...");
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.d(LOG_TAG , "Retrying authentication...");
          authenticate(apiKey, secret, svc, identity);
        }
      }, 1000);
      return;
    }

    // The request body carries the keys "di", "ci" and "svc", plus "id" when an identity is known.
    JSONObject payload = new JSONObject();
    try {
      payload.put("di", buildDeviceInfo());
      payload.put("ci", buildClientInfo(apiKey, secret));
      JSONArray svcsArr = new JSONArray();
      // svc must be non-null; an empty array sends an empty "svc" list.
      for(String aSvc : svc) {
        svcsArr.put(aSvc);
      }
      payload.put("svc", svcsArr);
      // if we don't have an identity specified and we have an explicit account then try to log back in as that account
      if (identity == null && mAccount != null) {
        // With no explicit identity, a UID restored from preferences or from an earlier login is
        // sent as a master identity to return to the same account.
        payload.put("id", buildIdentityInfo(new MasterIdentity(mAccount.getUID())));
      }
      // if an explicit identity was requested then send it
      if (identity != null) {
        payload.put("id", buildIdentityInfo(identity));
      }
    } catch (JSONException e) {
      // A JSON error is only logged, and the request is still sent with whatever fields were
      // added.
      Log.e(LOG_TAG, "payload error", e);
    }
    Log.d(LOG_TAG, "Sending authentication request");
    AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL+"/auth", payload,
        new Response.Listener<AetherResponse>() {
          @Override
          public void onResponse(AetherResponse response) {
            handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), apiKey, secret, svc, identity);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // No HTTP response at all (no connection, timeout) is reported as status 0, the
            // connection-error path.
            if (error == null || error.networkResponse == null) {
              handleAuthenticateResult(0, null, apiKey, secret, svc, identity);
            } else {
              try {
                // The error body is parsed for code, msg and refId; a non-JSON body falls back to
                // a null payload with the real status.
                JSONObject errorData = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                handleAuthenticateResult(error.networkResponse.statusCode, errorData, apiKey, secret, svc, identity);
              } catch (JSONException e) {
                handleAuthenticateResult(error.networkResponse.statusCode, null, apiKey, secret, svc, identity);
              }
            }
          }
        });

    mRequestQueue.add(request);
  }

  @Override
  public AetherAccount getAccount() {
    // With no valid token this starts the refresh loop as a side effect and still returns the
    // possibly null or token-less account.
    if (mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired()) {
      startReauthTask();
      return mAccount;
    } else {
      return mAccount;
    }
  }

  @Override
  public void registerListener(Listener listener) {
    mListeners.add(listener);
  }

  @Override
  public void removeListener(Listener listener) {
    mListeners.remove(listener);
  }

  @Override
  public void clearListeners() {
    mListeners.clear();
  }

  @Override
  public void overrideEndpoint(String url)
  {
    endpointURL = url;
    // Only one trailing slash is removed, and the log line is written only when trimming happened.
    if (endpointURL.endsWith("/")) {
      endpointURL = endpointURL.substring(0, endpointURL.length() - 1);
      Log.i(LOG_TAG, "Endpoint Set: " + endpointURL);
    }
  }

  @Override
  public void registerPlugin(String pid, Class<?> pType, Object pInstance) {
    // do nothing.
  }

  @Override
  public Application.ActivityLifecycleCallbacks getActivityListener() {
    // The service acts as its own lifecycle callback so onActivityCreated can run its setup.
    return this;
  }

  @Override
  public void setRequestQueue(RequestQueue q) { mRequestQueue = q; }

  @Override
  public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
    // Setup runs only on the first activity creation in the process.
    if (mAppContext == null) {
      mAppContext = new WeakReference<>(activity.getApplicationContext());
      mHandler = new Handler(Looper.getMainLooper());

      try {
        mAppId = activity.getPackageName();
        // If the lookup fails, mVer stays null and the string "null" ends up in the signed text.
        mVer = activity.getPackageManager().getPackageInfo(mAppId, PackageManager.GET_META_DATA).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(LOG_TAG, "Error reading package version", e);
      }

      // load master uid from internal storage
      final String k_uid = "aether-uid";
      // Reads the UID that onAuthenticated stores under the "aether" preferences file.
      SharedPreferences prefs = activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
      if (prefs.contains(k_uid)) {
        AetherAccount acct = new AetherAccount();
        acct.setUID(prefs.getString(k_uid, null));
        mAccount = acct;
      } else {
        mAccount = null;
      }

      // Asynchronous access to Advertising ID
      AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
          String advertisingId = null;
          try {
            // Blocking Play services call, hence the background thread; a user-limited ad tracking
            // setting yields no id.
            AdvertisingIdClient.Info adinfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            if (adinfo != null && !adinfo.isLimitAdTrackingEnabled()) {
              advertisingId = adinfo.getId();
            }
          } catch (Exception e) {}

          return advertisingId;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
          if (advertisingId == null) {
            // Fallback random id, so mAdvertisingID is never null after this and authenticate
            // proceeds even without an advertising id.
            advertisingId = "NTRK#" + UUID.randomUUID().toString();
          }
          mAdvertisingID = advertisingId;
        }
      };

      task.execute();
    }
  }


  /**
   * Routes a status code to success, auto-registration or failure; 0 stands for no HTTP response.
   */
  private void handleAuthenticateResult(int sc, JSONObject payload, final String apiKey, final String secret,
                                        final String[] svc, AetherIdentity identity) {
    if (sc == 0) {
      // do connection error
      onAuthenticationFailed(sc, null);
      return;
    }
    try {
      switch (sc) {
        case 201: // resource created.
        case 200:
          // Key and secret are kept only after success so the refresh loop signs with credentials
          // the server accepted.
          mApiKey = apiKey;
          mApiSecret = secret;
          onAuthenticated(sc, payload);
          break;
        case 401:
          // Only a 401 whose body has code 200004 (CLIENT_NOTFOUND) triggers registration; any
          // other 401 is a failure.
          if (payload != null && payload.has("code") && payload.getLong("code") == AuthErrorCodes.CLIENT_NOTFOUND) {
            autoRegister(apiKey, secret, svc, identity);
          } else {
            // did not get a CLIENT_NOTFOUND code back from the server.
            onAuthenticationFailed(sc, payload);
          }
          break;
        default:
          onAuthenticationFailed(sc, payload);
      }
    } catch(Exception e) {
      // Exceptions from JSON access or from listener callbacks are logged and not rethrown.
      Log.e(LOG_TAG, "", e);
    }
  }

  private void autoRegister(final String apiKey, final String secret,
                            final String[] svc, final AetherIdentity identity) {
    // Registration sends only the signed client block, with no device, service or identity data.
    JSONObject payload = buildClientInfo(apiKey, secret);
    AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL+"/auth/reg", payload,
        new Response.Listener<AetherResponse>() {
          @Override
          public void onResponse(AetherResponse response) {
            // Only 201 counts as registered; the original authentication is then retried with the
            // same arguments.
            if (response.getStatusCode() == 201) { // created
              authenticate(apiKey, secret, svc, identity);
            } else {
              onAuthenticationFailed(response.getStatusCode(), response.getJSONObject());
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (error == null || error.networkResponse == null) {
              onAuthenticationFailed(0, null);
            } else {
              try {
                JSONObject errorData = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                onAuthenticationFailed(error.networkResponse.statusCode, errorData);
              } catch (JSONException e) {
                onAuthenticationFailed(error.networkResponse.statusCode, null);
              }
            }
          }
        });

    mRequestQueue.add(request);
  }


  /**
   * refresh the current user authentication.
   */
  private void refreshAuthentication() {
    try {
      // scan for the list of services that were in the current authentication.
      AetherServiceInfo[] svcs;
      // Service names from the current token are reused so a renewal asks for the same services.
      if (mAccount== null || mAccount.getToken() == null) {
        svcs = new AetherServiceInfo[0];
      } else {
        svcs = mAccount.getToken().getServices();
      }

      List<String> svcNames = new ArrayList<>();
      for(AetherServiceInfo svcInfo : svcs) {
        svcNames.add(svcInfo.getName());
      }

      // only refresh authentication if an account token is available
      if (mAccount == null || mAccount.getToken() == null) {
        mReauthTask.cancel(false);
        mReauthTask = null;
        return;
      }
      // An expired token cannot be renewed by PUT, so the loop stops and a full authenticate runs;
      // with mAccount set, that sends the remembered UID as identity.
      if (mAccount.getToken().isExpired()) {
        Log.d(LOG_TAG, "Authentication Expired - Attempting to re-authentiate...");
        mReauthTask.cancel(false);
        mReauthTask = null;
        authenticate(mApiKey, mApiSecret, svcNames.toArray(new String[0]), null);
        return;
      }
      // The token is still fresh enough, so this tick does nothing.
      if (!mAccount.getToken().shouldReauth()) {
        return;
      }

      JSONObject payload = new JSONObject();
      JSONArray svcsJS = new JSONArray(svcNames);
      payload.put("di", buildDeviceInfo());
      payload.put("ci", buildClientInfo(mApiKey, mApiSecret));
      payload.put("svc", svcsJS);


      // Renewal is a PUT authorised by the current JWT and carries no identity block.
      AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL + "/auth", payload,
          new Response.Listener<AetherResponse>() {
            @Override
            public void onResponse(AetherResponse response) {
              // Routed through the same handler, so a 200 replaces the token on the existing
              // account and fires onAuthenticationRenewed.
              handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), mApiKey, mApiSecret, svcNames.toArray(new String[0]), null);
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              if (error == null || error.networkResponse == null) {
                onAuthenticationFailed(0, null);
              } else {
                onAuthenticationFailed(error.networkResponse.statusCode, null);
              }
            }
          });
      request.addHeader("Authorization", "bearer " + mAccount.getToken().getJWT());
      mRequestQueue.add(request);

    } catch (JSONException e) {
      Log.e(LOG_TAG, "JSON Error", e);
    }
  }




  /**
   * Creates an authentication renew loop.
   */
  private void startReauthTask() {
    // Does nothing while a loop exists; ticks start after 10 s and repeat every 10 s, each posted
    // to the main thread.
    if (mReauthTask == null) {
      mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              refreshAuthentication();
            }
          });
        }
      }, 10, 10, TimeUnit.SECONDS);
    }
  }

  /**
   * User Authentication has failed.
   * @param sc Status code, 0 for a connection error.
   * @param payload Error details, may be null.
   */
  private void onAuthenticationFailed(int sc, JSONObject payload) {
    // Every failure stops the refresh loop; it restarts only through getAccount or a later
    // successful authentication.
    if (mReauthTask != null && !mReauthTask.isCancelled()) {
      mReauthTask.cancel(false);
      mReauthTask = null;
    }
    if (sc == 0) {
      for(Listener listener : mListeners) {
        // A connection error is reported as NETWORK_ERROR with an empty refId.
        listener.onAuthenticationFailed(sc, AuthErrorCodes.NETWORK_ERROR, "", "Connection Error.");
      }
    } else {
      // Missing or mistyped fields fall back to "", 0 and "" instead of aborting the notification.
      String refId = "";
      if (payload != null && payload.has("refId")) {
        try { refId = payload.getString("refId"); } catch (JSONException e) {}
      }
      long code = 0;
      if (payload != null && payload.has("code")) {
        try { code = payload.getLong("code"); } catch (JSONException e) {}
      }
      String msg = "";
      if (payload != null && payload.has("msg")) {
        try { msg = payload.getString("msg"); } catch (JSONException e) {}
      }

      for(Listener listener : mListeners) {
        listener.onAuthenticationFailed(sc, code, refId, msg);
      }
    }
  }

  /**
   * User Authentication was successfully performed.
   * @param sc Status code.
   * @param payload Authentication result.
   */
  private void onAuthenticated(int sc, JSONObject payload) {
    try {
      // A success response without "tk" changes nothing and notifies no listener.
      if (payload != null && payload.has("tk")) {
        AetherToken token = AetherToken.fromJWT(payload.getString("tk"));
        // An unparseable token is turned into a PROTOCOL_ERROR failure with the raw value in the
        // message.
        if (token == null) {
          JSONObject errorObj = new JSONObject();
          errorObj.put("status", sc);
          errorObj.put("code", AuthErrorCodes.PROTOCOL_ERROR);
          errorObj.put("msg", "Expected UserToken. Got: " + payload.getString("tk"));
          onAuthenticationFailed(sc, errorObj);
        } else {
          // Computed before the account is replaced. An authenticate after expiry gives false
          // here, so listeners get onAuthenticated and not onAuthenticationRenewed.
          boolean renewed = mAccount != null && mAccount.isLoggedIn();
          // A 201, or no prior account, creates a new account from the token's UID and persists
          // it; otherwise only the token is swapped and the UID kept.
          if (sc == 201 || mAccount == null) {
            mAccount = new AetherAccount();
            mAccount.setUID(token.getUID());
            mAccount.setToken(token);

            // save master uid into local storage
            final String k_uid = "aether-uid";
            Context context = mAppContext.get();
            context.getSharedPreferences("aether", Context.MODE_PRIVATE).edit().remove(k_uid).putString(k_uid, mAccount.getUID()).apply();

          } else {
            mAccount.setToken(token);
          }


          // Same scheduling as startReauthTask, so an already running loop is left alone.
          if (mReauthTask == null) {
            mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
              @Override
              public void run() {
                mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    refreshAuthentication();
                  }
                });
              }
            }, 10, 10, TimeUnit.SECONDS);
          }
          if (!renewed) {
            for (Listener listener : mListeners) {
              listener.onAuthenticated(mAccount);
            }
          } else {
            for (Listener listener : mListeners) {
              listener.onAuthenticationRenewed(mAccount);
            }
          }

        }
      }

    } catch (JSONException e) {
      Log.e(LOG_TAG, "JSON Error", e);
    }
  }

  /**
   * Maps each identity type to its wire type: "uid", "pw", "fb" or "svc". SERVICE sends the type
   * alone, and identity must be non-null.
   */
  private JSONObject buildIdentityInfo(final AetherIdentity identity) {
    final String k_type = "type";
    final String k_id = "id";
    final String k_pw = "pw";
    final String k_tk = "token";

    JSONObject payload = new JSONObject();
    try {
      switch (identity.getType()) {
        case MASTER:
          payload.put(k_type, "uid");
          payload.put(k_id, identity.getId());
          break;
        case USERPW:
          payload.put(k_type, "pw");
          payload.put(k_id, identity.getId());
          payload.put(k_pw, identity.getToken());
          break;
        case FACEBOOK:
          payload.put(k_type, "fb");
          payload.put(k_id, identity.getId());
          payload.put(k_tk, identity.getToken());
          break;
        case SERVICE:
          payload.put(k_type, "svc");
          Log.w(LOG_TAG, "Service Specific Identities are not yet implemented.");
          break;
        default:
          Log.w(LOG_TAG, "Service type not recognized.");
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "buildIdentityInfo() error", e);
    }

    return payload;
  }

  /**
   * Builds the device Info block.
   * @return
   */
  private JSONObject buildDeviceInfo() {
    // Sends device model and API level; "id" is omitted only while the advertising id is still
    // unknown.
    JSONObject di = new JSONObject();
    try {
      di.put("model", Build.MODEL);
      di.put("os", "Android OS API-" + Build.VERSION.SDK_INT);
      if (mAdvertisingID != null) {
        di.put("id", mAdvertisingID);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "buildDeviceInfo() error", e);
    }

    return di;
  }

  /**
   * Builds the client info block.
   * @param apiKey Public API Key.
   * @param secret Secret Key.
   * @return JSON Object.
   */
  private JSONObject buildClientInfo(final String apiKey, final String secret) {
    // The signature is a lowercase hex HMAC-SHA1, keyed by the secret, over
    // apiKey+appId+version+salt. For example, key "k", app "a.b", version "1.0" and salt "S" sign
    // "ka.b1.0S". A fresh salt per call gives every request a different signature.
    String salt = shortUUID();
    String toSign = apiKey + mAppId + mVer + salt;

    JSONObject ci = new JSONObject();
    Mac hmacSha1;
    String sig;
    try {
      String algorithm = "HmacSHA1";
      hmacSha1 = Mac.getInstance(algorithm);
      // getBytes uses the platform default charset for both the key and the signed text.
      SecretKeySpec ks = new SecretKeySpec(secret.getBytes(), algorithm);
      hmacSha1.init(ks);
      hmacSha1.update(toSign.getBytes());
      byte[] rawHmac = hmacSha1.doFinal();
      sig = HexConverter.bytesToHex(rawHmac).toLowerCase();
      ci.put("apiKey", apiKey);
      ci.put("sig", sig);
      ci.put("s", salt);
      ci.put("v", mVer);
    } catch (NoSuchAlgorithmException e) {
      Log.e(LOG_TAG, "Can't find HmacSHA1 algorithm on this platform. Aether platform requires this to function.", e);
    } catch (InvalidKeyException e) {
      Log.e(LOG_TAG, "Invalid secret key.", e);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "JSON error", e);
    }

    // On any caught error the block may be empty or partial, and callers still send it.
    return ci;
  }

  private String shortUUID() {
    UUID uuid = UUID.randomUUID();
    // 16 UUID bytes encode to 24 Base64 characters ending in "=="; stripping the padding leaves
    // 22, with '+' and '/' swapped for '.' and ':'.
    ByteBuffer buf = ByteBuffer.allocate(16);
    buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    String s = Base64.encodeToString(buf.array(), Base64.NO_WRAP);
    return s.replace('+','.').replace('/',':').replace("=","");
  }


}
