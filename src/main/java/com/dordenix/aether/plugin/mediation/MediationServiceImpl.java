/*
 * Drives mediation for named placements: it fetches provider configuration and per-placement
 * directives from a mediation endpoint, caches both as JSON files, and hands each placement to
 * registered MediationProvider plugins in a weighted random order. Setup begins when the first
 * activity is created, which stores a context and handler and then reacts to the auth service. A
 * logged-in account supplies the mediation and telemetry URLs, while an auth failure falls back to
 * URLs saved in SharedPreferences and lets disk caches of any age be used. preloadEvent and
 * startEvent feed parseMediationResult, which resolves client interval rules, orders the remaining
 * directives and preloads with the first ready provider. Provider callbacks come back through this
 * class's own Listener methods, which try the next provider on failure, auto-start when asked,
 * post telemetry and relay events to registered listeners, with mPlacements and mIntervalCounts
 * carrying per-placement state between these calls.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthErrorCodes;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the service and as the listener it installs on each initialized provider, so
 * provider callbacks arrive at the didPreload, didStart and other Listener methods below with the
 * provider as sender.
 */
@AetherPlugin(id = "mediation", type = AetherPluginType.Service)
public class MediationServiceImpl extends ActivityLifecycleListener implements
    MediationService,
    AuthService.Listener,
    MediationService.Listener
{

    private static String LOG_TAG = "AetherSDK#Mediation";
    /**
     * Read for the current account before every mediation and telemetry request, so a null or
     * logged-out account here delays or skips network work instead of failing it.
     */
    private AuthService mAuthService = null;
    /**
     * Supplied through setRequestQueue; every mediation and telemetry request is added here, so it
     * must be set before the first logged-in query.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Null until the first onActivityCreated, which uses that null as its one-time setup guard;
     * afterwards onActivityResumed replaces it with each resumed activity. Every cache file,
     * SharedPreferences access and provider init goes through get() on it.
     */
    private WeakReference<Context> mAppContext;
    /**
     * Outside listeners; an ArrayList, so registering the same listener twice delivers each
     * callback to it twice.
     */
    private List<MediationService.Listener> mListeners = new ArrayList<>();
    /**
     * Base URL without a trailing slash; "/mediation" is appended for both the provider query and
     * placement queries. Null until auth succeeds or a stored value is loaded after an auth
     * failure.
     */
    private String mMediationURL = null;
    /**
     * Telemetry events are posted only while this is non-null and an account is logged in.
     */
    private String mTelemetryURL = null;
    /**
     * Main-looper handler created in onActivityCreated; used for retry delays and to run provider
     * start calls on the main thread.
     */
    private Handler mHandler;

    /**
     * Provider-query retries left and the next delay in milliseconds. parseProviders doubles the
     * delay after each retry, so the three retries wait 1000, 2000 and 4000 ms, and a fourth
     * failure reports didFailToInit.
     */
    private int mInitRetries = 3;
    private int mInitRetryDelay = 1000;

    /**
     * Two minutes, 120000 ms: the default maximum age of a cache file before a logged-in session
     * refetches it.
     */
    private final int CACHE_DURATION = 2 * 60 * 1000;
    /**
     * Passed as maxAge to loadCachedJSON; zero, as set on auth failure, means a cache file of any
     * age is used.
     */
    private int mCacheTimeout = CACHE_DURATION;
    private boolean mIsOffline = false;
    /**
     * Set by suppressEvents and read only in didPreload, where it blocks the automatic start; a
     * direct startEvent call still starts the placement.
     */
    private boolean mSilenced = false;

    // Maps provider id to JSON provider data config. Deferred instantiation.
    private Map<String, JSONObject> mProviderConfig = new HashMap<>();
    // Registered provider instances, keyed by plugin id.
    private Map<String, MediationProvider> mProviders = new HashMap<>();
    // Maps placement keys to MediationPlacement objects. Defines the specified rules
    // that have been defined by the mediation service.
    private Map<String, List<MediationPlacement>> mPlacements = new ConcurrentHashMap<>();
    // Maps placement keys to the internal interval rule cache.
    private Map<String,IntervalRuleData> mIntervalCounts = new ConcurrentHashMap<>();

    /**
     * Initialize hook for this plugin. Typically this means that the plugin requires the
     * existence of other plugins in order to function.
     * @param authService The Auth Service implementation
     */
    @AetherPluginInitializer
    public void initialize(AuthService authService) {
        // The auth service stored here must be set before onActivityCreated runs, since that calls
        // getAccount and registerListener on it.
        mAuthService = authService;
    }

    /**
     * Register a provider with the mediation service
     * @param id plugin-id for the provider
     * @param pluginClass the provider's implemented interface
     * @param plugin the instance object for the provider
     */
    @Override
    public void registerPlugin(String id, Class<?> pluginClass, Object plugin) {
        // Only objects whose declared class implements MediationProvider are kept; anything else
        // is ignored. A second registration under the same id replaces the first.
        if(MediationProvider.class.isAssignableFrom(pluginClass)) {
            mProviders.put(id, (MediationProvider)plugin);
        }
    }

    /**
     * Public entry that preloads without auto-start; startEvent uses the private overload with
     * autoStart true when it holds no entry for the placement.
     */
    @Override
    public void preloadEvent(final String placementId, JSONObject optData){
        preloadEvent(placementId, optData, false);
    }

    /**
     * Either replays a cached placement response or asks the server for the placement's
     * directives, and in both cases ends in parseMediationResult with user data holding
     * placementId and, when requested, autostart. The optData object itself is reused as that user
     * data, so keys added here, including the retry counter, land in the caller's object.
     * Rescheduled calls pass that same object back in, which is how the retry count survives
     * between attempts.
     */
    private void preloadEvent(final String placementId, JSONObject optData, final boolean autoStart) {
        Log.i(LOG_TAG,"Preload Event " + placementId + " auto:" + Boolean.toString(autoStart));

        try {
            // Check Cache.
            File cacheFile = new File(mAppContext.get().getFilesDir() + File.separator + "placement_" + placementId + ".json");
            // A cached file is used when younger than mCacheTimeout, or at any age when the
            // timeout is zero or no account is logged in; loadCachedJSON returns null otherwise,
            // and also when the file is missing or unreadable.
            JSONObject cachedPlacement = loadCachedJSON(cacheFile.getPath(), mCacheTimeout);
            if(cachedPlacement != null) {
                // The file holds the status and directives written at the end of
                // parseMediationResult; a response is rebuilt from them with empty headers so the
                // same parsing path runs as for a network reply.
                int status = cachedPlacement.getInt("status");
                final JSONObject userData = (optData == null) ? new JSONObject() : optData;
                userData.put("placementId", placementId);
                if(autoStart) { userData.put("autostart", true); }
                JSONArray data = cachedPlacement.getJSONArray("directives");
                AetherResponse response = new AetherResponse(status, new HashMap<String, String>(), data);
                response.setUserData(userData);
                Log.i(LOG_TAG, "Fetching cached placement: " + placementId);
                // parseMediationResult rewrites this placement's cache file on success. The file
                // keeps its age, so a placement served from cache still expires.
                long cachedAt = cacheFile.lastModified();
                parseMediationResult(response);
                cacheFile.setLastModified(cachedAt);
            } else {
                final JSONObject userData = (optData == null) ? new JSONObject() : optData;
                final AetherAccount acct = mAuthService.getAccount();

                // Retry trace: the first call finds no retries key, stores 1 and reschedules; the
                // call carrying 9 stores 10 and reschedules; the call carrying 10 fails. That
                // gives ten one-second reschedules before listeners get NO_FILL.
                if(acct == null) {
                    int retries = 0;
                    try {
                        if(userData.has("retries")) {
                            retries = userData.getInt("retries");
                        }
                        userData.put("retries", retries + 1);
                    } catch (JSONException ignored) {}

                    // No account yet - retry later, up to 10 times.
                    if(retries < 10) {
                        Log.w(LOG_TAG, "Cached data not available - rescheduling");
                        mHandler.postDelayed(new Runnable() { @Override public void run() {
                            preloadEvent(placementId, userData, autoStart);
                        }}, 1000);
                    } else {
                        // Fail The Event
                        for (MediationService.Listener listener : mListeners) {
                            listener.didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "", "Unable to fetch mediation data."));
                        }
                    }
                } else if(!acct.isLoggedIn()) {
                    // A present but logged-out account ends the preload here with only a log line;
                    // no listener is told.
                    Log.w(LOG_TAG, "User not logged in");
                } else {
                    userData.put("placementId", placementId);
                    if(autoStart) { userData.put("autostart", true); }
                    JSONObject requestPayload = new JSONObject();

                    // The request body names the placement as its key, the same shape initialQuery
                    // uses with the fixed key "providers".
                    requestPayload.put("key", placementId);

                    AetherRequest request = new AetherRequest(
                        AetherRequest.Method.POST,
                        mMediationURL + "/mediation",
                        requestPayload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // parseMediationResult reads placementId from the response's user
                                // data, which is why the request is given userData below.
                                parseMediationResult(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Failures are converted into a non-200 AetherResponse and run
                                // through the same parser, which reports didFailToPreload with the
                                // server's code and message when the error body is JSON.
                                AetherResponse response = standardErrorResponse(error);
                                response.setUserData(userData);
                                parseMediationResult(response);
                            }
                        });

                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    request.setUserData(userData);
                    mRequestQueue.add(request);
                }

            }
        } catch (JSONException e) {
            // A JSON failure while building the request or reading the cache entry only logs; no
            // listener callback follows.
            Log.e(LOG_TAG, "Error sending mediation request", e);
        }

    }

    /**
     * Starts the first directive whose provider has reported a load, in the order
     * parseMediationResult stored. The provider's start call is posted to the main thread while
     * the started flag is set at once, so a stopEvent right after still reaches it. For a
     * placement with no entry it preloads with autostart, and didPreload later calls back in here.
     */
    @Override
    public void startEvent(String placementId, JSONObject optData) {
        Log.i(LOG_TAG, "Start Event " + placementId);

        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);

            boolean triggered = false;
            for(MediationPlacement placement : placements) {
                if(!placement.isLoaded()) { continue; }
                Log.d(LOG_TAG, "Starting Event " + placementId + " with provider: " + placement.getProviderName());
                mHandler.post(new Runnable() { @Override public void run() {
                    placement.getProvider().start(placementId, optData);
                }});
                placement.setStarted(true);
                triggered = true;
                break;
            }

            // A placement whose preload is in flight starts once its provider reports it loaded.
            // A placement with no loaded provider and none in flight is dropped.
            if(!triggered) {
                for(MediationPlacement placement : placements) {
                    placement.setAutoTrigger(true);
                    triggered |= placement.isActive();
                }
            }
            // Removing the entry makes the next startEvent take the not-found branch and request
            // the placement again.
            if(!triggered) { mPlacements.remove(placementId); }

            return;
        }

        Log.i(LOG_TAG, "Placement " + placementId + " Not Found.");
        // With autoStart true, parseMediationResult sets autoTrigger on every new directive, so
        // the provider's didPreload starts the event without a second call.
        preloadEvent(placementId, optData, true);

    }

    /**
     * The parameter is a boxed Boolean; passing null makes the unboxing assignment throw a
     * NullPointerException.
     */
    @Override
    public void suppressEvents(Boolean suppress) {
        mSilenced = suppress;
    }

    /**
     * Only directives flagged started get a stop call, and the flag is cleared right away so a
     * repeated stopEvent does nothing more. The placement entry itself is removed later, in
     * didStop, when the provider reports the stop.
     */
    @Override
    public void stopEvent(String placementId) {
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            for(MediationPlacement placement : placements) {
                if(placement.isStarted()) {
                    placement.getProvider().stop(placementId);
                    placement.setStarted(false);
                }
            }
        }
    }

    @Override
    public void registerListener(MediationService.Listener listener) {
        Log.i(LOG_TAG, "Register Listener");
        mListeners.add(listener);
    }

    /**
     * Removes only the first matching registration, following List.remove.
     */
    @Override
    public void removeListener(MediationService.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns this instance; the lifecycle callbacks it then receives are what set mAppContext and
     * start setup in onActivityCreated.
     */
    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    /**
     * Must be set before any logged-in request is made, since every request path adds to this
     * queue without a null check.
     */
    @Override
    public void setRequestQueue(RequestQueue queue) {
        mRequestQueue = queue;
    }

    /**
     * Only a logged-in account has any effect: it restores the normal cache age, reads the service
     * list from the token and, while no provider config is held, triggers the provider query. Each
     * matching service overwrites the URL, so with two "mediation" entries the later one wins.
     */
    @Override
    public void onAuthenticated(AetherAccount account) {

        // A null account, as at first activity creation, does nothing.
        if(account != null && account.isLoggedIn()) {
            // RESET!
            mCacheTimeout = CACHE_DURATION;
            mIsOffline = false;
            for(AetherServiceInfo svc : account.getToken().getServices()) {
                if(svc.getName().equals("mediation")) {
                    mMediationURL = svc.getUrl();
                    // Strips one trailing slash, so a URL ending in "api/" ends in "api", before
                    // "/mediation" is appended elsewhere.
                    mMediationURL = mMediationURL.replaceAll("/$", "");

                    // Stow this for offline failure.
                    SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                    prefs.edit().putString("mediation_url", mMediationURL).apply();

                }

                if(svc.getName().equals("telemetry")) {
                    mTelemetryURL = svc.getUrl();
                    mTelemetryURL = mTelemetryURL.replaceAll("/$", "");

                    // Stow this for offline failure
                    SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                    prefs.edit().putString("telemetry_url", mTelemetryURL).apply();

                }
            }

            // Provider config is only fetched while none is held, so renewals and later logins
            // reuse what was parsed; an empty map, as after a failed query, lets the next
            // authentication try again.
            if(mMediationURL != null && mProviderConfig.size() == 0) {
                initialQuery();
            }
        }

    }

    /**
     * A renewed token runs the same path, refreshing the URLs; the provider query does not repeat
     * once configs are loaded.
     */
    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        onAuthenticated(account);
    }

    /**
     * Switches to cache-only behavior: with mCacheTimeout at zero, loadCachedJSON returns existing
     * files regardless of age. The URLs come from the values onAuthenticated stored earlier; if
     * none were ever stored they are null and no query runs. initialQuery then depends on a cached
     * providers.json, since its network branch requires a logged-in account.
     */
    @Override
    public void onAuthenticationFailed(int status, long errCode, String refId, String msg) {
        Log.i(LOG_TAG, "Authentication Failure - Starting offline mode if possible");
        mIsOffline = true;
        // Force Cache to disk only;
        mCacheTimeout = 0;
        // And sub Mediation URL
        SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        mMediationURL = prefs.getString("mediation_url", null);
        mTelemetryURL = prefs.getString("telemetry_url", null);
        if(mMediationURL != null && mProviderConfig.size() == 0) {
            initialQuery();
        }
    }

    /**
     * Runs its setup once, for the first activity created. The context must be set before
     * onAuthenticated because that method and the cache paths read it, and the handler must exist
     * because the provider query it may start can post retries. Registering as auth listener last
     * means later logins, renewals and failures arrive through the callbacks above.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(mAppContext == null) {
            mAppContext = new WeakReference<Context>(activity);
            mHandler = new Handler(Looper.getMainLooper());
            onAuthenticated(mAuthService.getAccount());
            mAuthService.registerListener(this);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The context follows the resumed activity, so it outlives the first one.
        mAppContext = new WeakReference<Context>(activity);
    }

    /*
     *  MEDIATION LISTENER
     */

    @Override
    public void didFailToInit(Object sender, MediationError error) {
    }

    /**
     * The provider is matched by identity against each directive's assigned provider. Only the
     * first matching directive with autoTrigger set is started, and the flag is cleared first so
     * the start happens once. Outside listeners hear didPreload only while the placement is still
     * held, so a preload that lands after didStop removed the entry is dropped without notice.
     */
    @Override
    public void didPreload(Object sender, String placementId, JSONObject data){
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            for(MediationPlacement placement : placements) {
                if (sender == placement.getProvider()) {
                    // Set placement as loaded;
                    placement.setLoaded(true);

                    if (placement.isAutoTrigger()) {
                        placement.setAutoTrigger(false);
                        if(!mSilenced) {
                            startEvent(placementId, null);
                        }
                        break;
                    }
                }
            }
            for(MediationService.Listener listener : mListeners) {
                listener.didPreload(this, placementId, data);
            }
        }
    }

    /**
     * Falls through to the next directive in shuffled order that has not been tried. Directives
     * whose provider is not registered are marked active and skipped; the first registered one is
     * preloaded and the method returns to wait for that provider's callback. Example: order A, B,
     * C with A failed and B unregistered leads to C's preload. When none remain, or the placement
     * is not held, the entry is dropped and listeners get NO_FILL carrying the failing error's
     * message.
     */
    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError err) {
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);

            for(MediationPlacement placement : placements) {
                if(!placement.isActive()) {
                    if(mProviders.containsKey(placement.getProviderName())) {
                        placement.setProvider(mProviders.get(placement.getProviderName()));
                        placement.setActive(true);
                        placement.getProvider().preload(placementId, placement.getConfig());
                        return;
                    } else {
                        placement.setActive(true);
                        continue;
                    }
                }
            }
        }

        // If we're still here. We've failed to load or provided bogus information
        // Remove this placement from the placement cache.
        mPlacements.remove(placementId);

        // Fail The Event
        for(MediationService.Listener listener : mListeners) {
            listener.didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "", err.getMsg()));
        }
    }

    /**
     * Posts a "mediation:start" event to the telemetry URL when one is known and an account is
     * logged in; replies and errors are ignored. The event key is added to the provider's data
     * object, or to a new one when it was null, and listeners receive that object, so with
     * telemetry off they may get null.
     */
    @Override
    public void didStart(Object sender, String placementId, JSONObject data) {
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                if(data == null) {
                    data = new JSONObject();
                }
                data.put("event", "mediation:start");

                AetherRequest request = new AetherRequest(
                    AetherRequest.Method.POST,
                    mTelemetryURL,
                    data,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse aetherResponse) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    });

                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);

            } catch(JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for(MediationService.Listener listener : mListeners) {
            listener.didStart(this, placementId, data);
        }
    }

    /**
     * Same telemetry pattern as didStart, with event "mediation:click"; listeners are told whether
     * or not the request was sent.
     */
    @Override
    public void didClick(Object sender, String placementId, JSONObject data) {
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                if(data == null) {
                    data = new JSONObject();
                }
                data.put("event", "mediation:click");

                AetherRequest request = new AetherRequest(
                    AetherRequest.Method.POST,
                    mTelemetryURL,
                    data,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse aetherResponse) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    });

                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);

            } catch(JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for(MediationService.Listener listener : mListeners) {
            listener.didClick(this, placementId, data);
        }
    }

    /**
     * Besides the "mediation:stop" telemetry, this ends the placement: its entry is removed, so
     * the next startEvent preloads again, and a pending interval transaction is closed. Example
     * with period 3: a passing rule check left current at 0 and pending; this stop moves current
     * to 1, and the next two checks fail before one passes.
     */
    @Override
    public void didStop(Object sender, String placementId, JSONObject data) {
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                if(data == null) {
                    data = new JSONObject();
                }
                data.put("event", "mediation:stop");

                AetherRequest request = new AetherRequest(
                    AetherRequest.Method.POST,
                    mTelemetryURL,
                    data,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse aetherResponse) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    });

                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);

            } catch(JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        // Cleanup
        mPlacements.remove(placementId);

        // Increment Interval as necessary
        if(mIntervalCounts.containsKey(placementId)) {
            IntervalRuleData ruleData = mIntervalCounts.get(placementId);
            if(ruleData.isPending()) {
                ruleData.increment();
                ruleData.markFinished();

                if (ruleData.isPersistent()) {
                    // Only a persistent entry writes its count back, under "INTERVAL_" plus the
                    // placement id, which resolveIntervalRule reads when it creates a new entry in
                    // a later session.
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("INTERVAL_" + placementId, ruleData.getCurrent())
                        .apply();
                }
            }
        }

        // Notify Listeners
        for(MediationService.Listener listener : mListeners) {
            listener.didStop(this, placementId, data);
        }
    }

    /**
     * Each reward becomes an object with "type" and "qty" in a "rewards" array alongside event
     * "mediation:reward". The rewards list must not be null while telemetry is active, since it is
     * iterated before the request is built.
     */
    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject data, List<RewardItem> rewards) {

        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                if(data == null) {
                    data = new JSONObject();
                }

                JSONArray rewardsJson = new JSONArray();

                for(RewardItem item : rewards) {
                    JSONObject reward = new JSONObject();
                    reward.put("type", item.getRewardType());
                    reward.put("qty", item.getRewardQty());

                    rewardsJson.put(reward);
                }

                data.put("event", "mediation:reward");
                data.put("rewards", rewardsJson);

                AetherRequest request = new AetherRequest(
                    AetherRequest.Method.POST,
                    mTelemetryURL,
                    data,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse aetherResponse) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    });

                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);

            } catch(JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for(MediationService.Listener listener : mListeners) {
            listener.didConfirmReward(this, placementId, data, rewards);
        }
    }

    /**
     * No telemetry is sent for failed rewards; listeners are only told.
     */
    @Override
    public void didFailReward(Object sender, String placementId, MediationError err) {
        for(MediationService.Listener listener : mListeners) {
            listener.didFailReward(this, placementId, err);
        }
    }

    /*
     *  HELPER METHODS
     */

    private void parseProviders(AetherResponse response) {

        // Handles the provider-list reply. A failure while logged in retries initialQuery with a
        // doubling delay until mInitRetries runs out; a failure without a logged-in account
        // reports AUTHENTICATION_INVALID at once. A 200 reply must carry a JSON array whose
        // elements map provider id to config, and the first config seen for an id is kept.
        if(response.getStatusCode() != 200) {
            if(mAuthService.getAccount() != null && mAuthService.getAccount().isLoggedIn()) {
                // Retry
                if(mInitRetries > 0) {
                    Log.i(LOG_TAG, "INIT RETRY in " + mInitRetryDelay);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initialQuery();
                        }
                    }, mInitRetryDelay);

                    mInitRetryDelay *= 2;
                    mInitRetries--;
                } else {
                    // Out of retries - report the failure.
                    for (MediationService.Listener listener : mListeners) {
                        listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.NETWORK_ERROR, "", "A network error occurred."));
                    }
                }
            } else {
                for(MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.AUTHENTICATION_INVALID, "", "User is not logged in"));
                }
            }
        } else {
            JSONArray providers = response.getJSONArray();
            if (providers == null) {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.PROTOCOL_ERROR, "", "Unexpected data received."));
                }
            } else {

                try {
                    for (int i = 0; i < providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        Iterator<String> itr = provider.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            JSONObject value = provider.getJSONObject(key);

                            if (mProviderConfig.containsKey(key)) {
                                Log.e(LOG_TAG, "Ignored duplicate provider: " + key);
                                continue;
                            }
                            mProviderConfig.put(key, value);
                        }
                    }

                    // ok. good. let's cache this.
                    File cacheDir = mAppContext.get().getFilesDir();
                    File softCopy = new File(cacheDir.getAbsolutePath() + File.separator + "providers.json");
                    // The file is overwritten, not appended, and stores only status and providers,
                    // which is exactly what initialQuery reads back.
                    if(!softCopy.exists()) { softCopy.createNewFile(); }
                    FileOutputStream fos = new FileOutputStream(softCopy, false);
                    // Craft new response
                    JSONObject cacheObj = new JSONObject();
                    cacheObj.put("status", response.getStatusCode());
                    cacheObj.put("providers", providers);
                    byte[] data = cacheObj.toString().getBytes();
                    try { fos.write(data); } finally { fos.close(); }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse provider list");
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to cache provider list");
                }

                // initModules runs after the catch blocks, so a parse error part way through still
                // initializes providers for the configs already stored, and a failed cache write
                // does not stop initialization.
                initModules();
            }
        }
    }

    /**
     * Shared end point for network replies, error replies and cache replays. User data must
     * contain placementId; without it the JSONException path reports a failure for the empty id. A
     * non-200 reply goes straight to listeners, skipping provider fallback; a 200 reply rebuilds
     * the placement's directive list, resolves client rules, orders the rest, preloads through one
     * provider and rewrites the placement cache file.
     */
    private void parseMediationResult(AetherResponse response) {
        JSONObject metadata;
        String placementId = "";
        try {
            metadata = response.getUserData();
            placementId = metadata.getString("placementId");
            boolean autoStart = false;
            if(metadata.has("autostart") && metadata.getBoolean("autostart")) {
                autoStart = true;
            }

            if(response.getStatusCode() != 200) {
                JSONObject responseData = response.getJSONObject();

                String refId = "";
                long errorCode = AuthErrorCodes.NETWORK_ERROR;
                String msg = "A network error has occurred.";

                // Each field falls back to the default above when missing; "code" may be any JSON
                // number and is widened to long.
                if (responseData.has("refId")) { refId = (String) responseData.get("refId"); }
                if (responseData.has("code")) { errorCode = ((Number) responseData.get("code")).longValue(); }
                if (responseData.has("msg")) { msg = (String) responseData.get("msg"); }

                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToPreload(this, placementId, new MediationError(response.getStatusCode(), errorCode, refId, msg));
                }
            } else {
                // A 200 body is an array of objects, each mapping a provider name, or "client" for
                // a client rule, to its config; an object with several keys yields several
                // directives.
                JSONArray responseData = response.getJSONArray();
                Log.i(LOG_TAG, responseData.toString());

                // Clear the existing placement entry
                mPlacements.remove(placementId);

                // At this point, we have successfully delivered our queue.
                // Instantiate it into the mPlacements cache for access later.
                // Do this right when we get the results so that subsequent calls
                // fire off any already queued events.
                for(int i = 0; i < responseData.length(); i++) {
                    JSONObject providerObj = responseData.getJSONObject(i);
                    Iterator<String> keyItr = providerObj.keys();
                    while(keyItr.hasNext()) {
                        String key = keyItr.next();
                        JSONObject cfg = providerObj.getJSONObject(key);
                        // Weight defaults to 1 and is the value prioritizePlacements hands to the
                        // weighted shuffle.
                        int weight = 1;
                        if (cfg.has("weight")) {
                            weight = cfg.getInt("weight");
                        }
                        MediationPlacement placement = new MediationPlacement(key, weight, cfg);
                        // Every directive carries the auto-start request, so whichever directive's
                        // provider ends up loading will start the event in didPreload.
                        placement.setAutoTrigger(autoStart);
                        if (mPlacements.containsKey(placementId)) {
                            mPlacements.get(placementId).add(placement);
                        } else {
                            List<MediationPlacement> newList = new ArrayList<>();
                            newList.add(placement);
                            mPlacements.put(placementId, newList);
                        }
                    }
                }

                if(mPlacements.containsKey(placementId)) {
                    // Client rules are resolved and removed before the weighted shuffle, so only
                    // provider directives are ordered. The shuffled order is what startEvent and
                    // didFailToPreload walk. A placement whose client rules failed is not held, so
                    // the next start resolves them again.
                    List<MediationPlacement> prioritizedList = prioritizePlacements(resolveClientRules(placementId, mPlacements.get(placementId)));
                    mPlacements.put(placementId, prioritizedList);
                    // When rules fail, the entry is dropped before calling didFailToPreload, so
                    // that method finds no placement and goes straight to the NO_FILL report. The
                    // loop below then has nothing to preload, yet the cache file is still written.
                    if(prioritizedList.isEmpty()) {
                        mPlacements.remove(placementId);
                        didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "", "Client rules not met."));
                    }


                    // Walks the shuffled order and preloads with the first directive whose
                    // provider is registered; directives for unregistered providers are passed
                    // over here without being marked active, and didFailToPreload later skips them
                    // by marking them active.
                    for(int j = 0; j < prioritizedList.size(); j++) {
                        MediationPlacement p = prioritizedList.get(j);

                        // Attempt to load
                        if(mProviders.containsKey(p.getProviderName())) {

                            // If the provider is not ready yet, reschedule the whole preload.
                            if(!mProviders.get(p.getProviderName()).isReady()) {
                                Log.i(LOG_TAG, "Provider " + p.getProviderName() + " Not ready. Rescheduling");

                                // The retry count lives in the metadata object that is also the
                                // user data; within the cache timeout the rescheduled preloadEvent
                                // replays the file written below with this same object, so ten
                                // reschedules are allowed before NO_FILL.
                                int retries = 0;
                                try {
                                    if (metadata.has("retries")) {
                                        retries = metadata.getInt("retries");
                                    }
                                    metadata.put("retries", retries + 1);
                                } catch (JSONException ignored) {
                                }

                                if (retries < 10) {
                                    final String newPlacementId = placementId;
                                    final boolean newAutoStart = autoStart;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            preloadEvent(newPlacementId, metadata, newAutoStart);
                                        }
                                    }, 1000);

                                    // break ends the walk with nothing preloaded on this pass, and
                                    // the cache file below is still written.
                                    break;
                                } else {
                                    // Bomb
                                    for (MediationService.Listener listener : mListeners) {
                                        listener.didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "", "No eligible providers are ready."));
                                    }
                                    // Returning here skips the cache write, leaving any earlier
                                    // file for this placement in place.
                                    return;
                                }
                            }

                            p.setProvider(mProviders.get(p.getProviderName()));
                            p.setActive(true);
                            p.getProvider().preload(placementId, p.getConfig());
                            // Only one provider preloads at a time; the rest wait until
                            // didFailToPreload moves on to them.
                            break;
                        }
                    }
                }

                // Dump this request to a cache.
                File cacheDir = mAppContext.get().getFilesDir();
                File softCopy = new File(cacheDir.getAbsolutePath() + File.separator + "placement_" + placementId + ".json");
                if(!softCopy.exists()) { softCopy.createNewFile(); }
                FileOutputStream fos = new FileOutputStream(softCopy, false);
                // Craft new response
                JSONObject cacheObj = new JSONObject();
                cacheObj.put("status", response.getStatusCode());
                // "meta" is written too, but preloadEvent reads back only "status" and
                // "directives".
                cacheObj.put("meta", metadata);
                cacheObj.put("directives", responseData);
                byte[] data = cacheObj.toString().getBytes();
                try { fos.write(data); } finally { fos.close(); }
            }

        } catch(JSONException e) {
            // A directive value that is not an object or missing placementId lands here and is
            // reported as JSON_PARSE_ERROR; a failed cache write below only logs, leaving any
            // preload already started untouched.
            Log.e(LOG_TAG, "Error parsing mediation response", e);
            for(MediationService.Listener listener : mListeners) {
                listener.didFailToPreload(this, placementId, new MediationError(0, AuthErrorCodes.JSON_PARSE_ERROR, "", e.getMessage()));
            }
        } catch(IOException e) {
            Log.w(LOG_TAG, "Error caching mediation to disk", e);
        }

    }

    /**
     * Hands the list to WeightedShuffledList with each directive's integer weight as a double and
     * returns the list its shuffle produces. parseMediationResult passes only non-client
     * directives, since it resolves client rules first.
     */
    List<MediationPlacement> prioritizePlacements(List<MediationPlacement> placementList) {
        WeightedShuffledList<MediationPlacement> shuffler = new WeightedShuffledList<>(
            placementList,
            new WeightedShuffledList.WeightFunc<MediationPlacement>() {
                @Override
                public double weight(MediationPlacement placement) {
                    return placement.getWeight();
                }
            });

        return shuffler.shuffle();
    }

    /**
     * Iterates over the specified directives, executing any 'client'
     * specific directives and returns a list of providers
     * excluding those client directives.
     * Any preload directives that fail the client directive tests
     * cause the entire list to be thrown out.
     *
     * @param placementId    The id of the placement under consideration
     * @param directives     On input, the list of specified directives from service side.
     * @return the non-client directives, or an empty list if any client rule fails.
     */
    private List<MediationPlacement> resolveClientRules(String placementId, List<MediationPlacement> directives) {
        // Example: directives client, A, B give [A, B] in their original order when the client
        // rule passes, and an empty list when it fails. Rules after the first failing one are not
        // evaluated, so their interval counters do not move.
        List<MediationPlacement> clientDirectives = new ArrayList<>();
        List<MediationPlacement> otherDirectives = new ArrayList<>();

        for(MediationPlacement ruleset: directives) {
            if (ruleset.getProviderName().equals("client")) {
                clientDirectives.add(ruleset);
            } else {
                otherDirectives.add(ruleset);
            }
        }

        // So now we've settled our base lists.
        for(MediationPlacement clientRule : clientDirectives) {
            if(!resolveClientRule(placementId, clientRule.getConfig())) {
                // FAILURE. All non-client directives are immediately invalidated.
                otherDirectives = Collections.emptyList();
                break;
            }
        }

        return otherDirectives;
    }

    /**
     * Resolves a client side rule. Provided the rule's conditions are met,
     * then the rule passes. Otherwise, it fails.
     *
     * @param placementId The id of the placement under consideration
     * @param rule        The JSON object specification of the rule
     *
     * @return True if rule resolves successfully, false otherwise.
     */
    private boolean resolveClientRule(String placementId, JSONObject rule) {
        // Looks only at the first key of the rule object, and "interval" is the one recognized
        // type. An unknown type, an empty rule object or a body that is not an object makes the
        // rule fail, which in resolveClientRules voids the whole placement.
        boolean result = false;
        try {
            Iterator<String> itr = rule.keys();
            if (itr.hasNext()) {
                String key = itr.next();
                JSONObject ruleBody = rule.getJSONObject(key);
                switch (key) {
                    case "interval":
                        result = resolveIntervalRule(placementId, ruleBody);
                        break;
                    default:
                        Log.w(LOG_TAG, "Unrecognized client rule " + key);
                        break;
                }
            }
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Error resolving client rule " + rule.toString(), e);
        }

        return result;
    }

    /**
     * Specification for interval rule logic.
     *
     * Syntax:
     *      {
     *          "interval": {
     *              "period": 5,            // Specifies the number of calls to occur before the next run
     *              "min-period": 5,        // Specifies the minimum number of calls to occur before the next run. Set along with 'max-period'
     *              "max-period": 10,       // Specifies the maximum number of calls to occur before the next run. Set along with 'min-period'
     *              "persist": true         // Flag that indicates whether the frequency cache should be persistent between sessions.
     *          }
     *      }
     *
     * Logic:
     *      - calls are tracked using a counter cache per placement.
     *      - when a call occurs, the current count is tested against zero.
     *          if == 0, then the call SUCCEEDS
     *          if > 0, then the call FAILS and is immediately incremented.
     *      - if a min/max period range is given, a period is drawn uniformly
     *      from that range and kept until the next successful call.
     *      - when the stop callback for the placement occurs, the cache is
     *      checked for a pending transaction. If there is a pending transaction,
     *      then the transaction is marked finished and the counter cache is
     *      incremented.
     *
     * @param placementId   The placement id under consideration
     * @param data          the JSON body of the rule
     *
     * @return True if the rule's conditions are met, false otherwise.
     */
    private boolean resolveIntervalRule(String placementId, JSONObject data) {
        int period;

        // A range is used only when both bounds are positive and max is larger than min; otherwise
        // "period" is read, and a missing or non-positive period fails the rule on every call.
        int min_period = data.optInt("min-period", 0);
        int max_period = data.optInt("max-period", 0);

        // Handle Interval ranges
        if(max_period > min_period && min_period > 0 && max_period > 0) {
            SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            // Example: min 5 and max 10 draw nextInt(6), 0 to 5, so the period is 5 to 10
            // inclusive. The draw is kept under "PERIOD_" plus the id and removed only when the
            // rule passes, so the same period governs every failing call until then.
            if (!prefs.contains("PERIOD_" + placementId)) {
                // Generate a uniformly random number between min_period and max_period
                Random prng = new Random();
                period = min_period + prng.nextInt((max_period - min_period) + 1);

                prefs.edit().putInt("PERIOD_" + placementId, period).apply();
            } else {
                period = prefs.getInt("PERIOD_" + placementId, 0);
            }

        // Handle Explicit Intervals
        } else {
            period = data.optInt("period", 0);
        }

        boolean persistent = data.optBoolean("persist", false);
        boolean success;

        if(period <= 0) {
            Log.w(LOG_TAG, "interval rule requires a period of at least 1");
            success = false;
        } else {

            int current = 0;
            if(persistent) {
                SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                String key = "INTERVAL_" + placementId;
                // A persistent rule with no stored count starts at 1, so its first check fails; a
                // non-persistent one starts at 0 and passes. This value only matters when no
                // in-memory entry exists yet.
                current = prefs.getInt(key, 1);
            }

            IntervalRuleData ruleData;

            if(mIntervalCounts.containsKey(placementId)) {
                ruleData = mIntervalCounts.get(placementId);
                // A newly drawn period replaces the entry's, which keeps its count.
                if(ruleData.getPeriod() != period) { ruleData = new IntervalRuleData(period, ruleData.isPersistent(), ruleData.getCurrent()); }
            } else {
                // An existing entry keeps the persist flag it was created with; the rule's flag
                // is only used when the entry is first created.
                ruleData = new IntervalRuleData(period, persistent, current);
            }

            // Example with period 3 and start 0: call 1 passes and stays pending until didStop
            // moves it to 1; calls 2 and 3 fail and advance it to 2, then 0; call 4 passes again.
            if(ruleData.getCurrent() == 0) {
                success = true;
            } else {
                success = false;
            }

            // Mark the Transaction as Pending.
            ruleData.markPending();
            // The entry is stored even when unchanged, so a replacement built above for a new
            // period becomes the tracked one.
            mIntervalCounts.put(placementId, ruleData);

            // If this rule fails, immediately mark it as completed.
            if(!success) {
                // Immediately clear pending...
                ruleData.increment();
                ruleData.markFinished();

                // Persistent counts are written after each failing check, so the position in the
                // cycle survives a restart.
                if(ruleData.isPersistent()) {
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("INTERVAL_"+placementId, ruleData.getCurrent())
                        .apply();
                }
            } else {
                // Clear previous period
                mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                    .edit()
                    .remove("PERIOD_"+placementId)
                    .apply();
            }
        }

        return success;
    }

    // Use config to instantiate all the provider stuff.
    private void initModules() {
        // Only ids present in both maps are initialized. A provider whose initWithData returns
        // false is removed from mProviders, so parseMediationResult and didFailToPreload later
        // treat its directives as unregistered; a successful one gets this instance as its
        // listener.
        for(String key : mProviderConfig.keySet()) {
            JSONObject config = mProviderConfig.get(key);
            if(mProviders.containsKey(key)) {
                MediationProvider provider = mProviders.get(key);
                if(!provider.initWithData(mAppContext.get(), config))  {
                    Log.e(LOG_TAG, "Provider Init Error for " + key);
                    mProviders.remove(key);
                } else {
                    provider.setMediationListener(this);
                }
            }
        }
    }

    /**
     * Runs the initial Mediation query - Used to establish key-value store for the service.
     */
    private void initialQuery() {
        // The provider list comes from providers.json when loadCachedJSON accepts it, else from a
        // POST of the key "providers" to the mediation endpoint; both paths end in parseProviders.
        // A cached file that parses but lacks "status" or "providers" is deleted and the method
        // runs again, now without a cache. With no logged-in account and no usable cache, nothing
        // happens beyond a log line.
        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "providers");

            String cachePath = mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "providers.json";
            JSONObject cachedInitData = loadCachedJSON(cachePath, mCacheTimeout);
            if(cachedInitData != null) {
                try {
                    int status = cachedInitData.getInt("status");
                    JSONArray providers = cachedInitData.getJSONArray("providers");
                    AetherResponse response = new AetherResponse(status, new HashMap<String, String>(), providers);
                    Log.i(LOG_TAG, "Using cached data.");
                    parseProviders(response);
                } catch(JSONException e) {
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    new File(cachePath).delete();
                    initialQuery();
                }
            } else {
                final AetherAccount acct = mAuthService.getAccount();

                if(acct != null && acct.isLoggedIn()) {
                    AetherRequest request = new AetherRequest(
                        AetherRequest.Method.POST,
                        mMediationURL + "/mediation",
                        payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                parseProviders(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors become a non-200 response, which sends parseProviders
                                // into its retry or failure branch.
                                parseProviders(standardErrorResponse(error));
                            }
                        });

                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    mRequestQueue.add(request);
                } else {
                    Log.w(LOG_TAG, "Account not yet available");
                }


            }

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalizes a Volley error into an AetherResponse whose JSON body has the refId, code and msg
     * fields parseMediationResult looks for. A server body that is JSON passes through with its
     * status and headers; a non-JSON body gets a JSON_PARSE_ERROR payload with the real status; a
     * null error or one without a network response gives status 0 and NETWORK_ERROR.
     */
    private AetherResponse standardErrorResponse(VolleyError error) {
        AetherResponse response;
        if(error != null && error.networkResponse != null) {
            try {
                JSONObject errorData = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                response = new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, errorData);
            } catch(JSONException e) {
                // Valid response was not returned - Mark as a parsing error.
                JSONObject errorData = createErrorPayload(error.networkResponse.statusCode, AuthErrorCodes.JSON_PARSE_ERROR, "", "Could not parse error response from server.");
                response = new AetherResponse(error.networkResponse.statusCode, error.networkResponse.headers, errorData);
            }
        } else {
            JSONObject errorData = createErrorPayload(0, AuthErrorCodes.NETWORK_ERROR, "", "Network Error.");
            response = new AetherResponse(0, Collections.<String, String>emptyMap(), errorData);
        }

        return response;
    }

    /**
     * Returns the file's JSON, or null when the file is missing, unreadable or not valid JSON. Age
     * is checked only when maxAge is non-zero, and an expired file is still returned unless an
     * account is logged in. Example: a three-minute-old file against the default two-minute limit
     * is refetched while logged in but served while logged out.
     */
    private JSONObject loadCachedJSON(String filename, int maxAge) {
        try {
            File cacheFile = new File(filename);
            if (cacheFile.exists()) {
                long now = System.currentTimeMillis();
                long age = now - cacheFile.lastModified();
                if (maxAge != 0 && age > maxAge) {
                    // only return for non-offline sessions.
                    if (mAuthService.getAccount() != null && mAuthService.getAccount().isLoggedIn()) {
                        return null;
                    }
                }
                FileInputStream fis = new FileInputStream(cacheFile);
                BufferedInputStream bis = new BufferedInputStream(fis);

                int bytesRead = 0;
                // The buffer is sized from the stream's available count at open, and reading stops
                // when available reaches zero; the bytes are decoded with the platform default
                // charset.
                ByteBuffer buf = ByteBuffer.allocate(bis.available());
                try {
                    while (bis.available() > 0) {
                        byte[] buffer = new byte[256];
                        bytesRead = bis.read(buffer);
                        buf.put(buffer, 0, bytesRead);
                    }
                } finally {
                    bis.close();
                }

                String jsonStr = new String(buf.array());
                return new JSONObject(jsonStr);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed to load cached json " + filename);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to parse cached json " + filename);
        }

        return null;
    }

    /**
     * Builds the body shape that parseMediationResult reads on non-200 replies; a null refId or
     * msg is left out, so the reader falls back to its defaults.
     */
    private JSONObject createErrorPayload(int statusCode, long errCode, String refId, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", statusCode);
            obj.put("code", errCode);
            if(refId != null) {
                obj.put("refId", refId);
            }
            if(msg != null) {
                obj.put("msg", msg);
            }

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Recursively converts a JSON object into plain maps and lists: nested objects become maps,
     * arrays become lists, and other values are stored as JSONObject.get returns them, including
     * JSONObject.NULL.
     */
    private Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        Iterator<String> keyItr = jsonObject.keys();
        Map<String, Object> result = new HashMap<>();
        while(keyItr.hasNext()) {
            String key = keyItr.next();
            Object value = jsonObject.get(key);
            if(value instanceof JSONArray) {
                result.put(key, jsonToList((JSONArray) value));
            } else if(value instanceof JSONObject) {
                result.put(key, jsonToMap((JSONObject) value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Array counterpart of jsonToMap; element order is kept and nested values are converted the
     * same way.
     */
    private List<Object> jsonToList(JSONArray jsonArray) throws JSONException {
        List<Object> result = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); ++i) {
            Object value = jsonArray.get(i);
            if(value instanceof JSONArray) {
                result.add(jsonToList((JSONArray) value));
            } else if(value instanceof JSONObject) {
                result.add(jsonToMap((JSONObject) value));
            } else {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * One provider's directive within a placement, tracking its progress through preload and
     * start. active means its preload was attempted or it was skipped as unregistered; loaded is
     * set by didPreload; started is set by startEvent and cleared by stopEvent; autoTrigger asks
     * didPreload to start it. The provider reference stays null until a preload is attempted.
     */
    private class MediationPlacement {
        private String mProviderName;
        private JSONObject mConfig;
        private int mWeight;
        private MediationProvider mProvider;
        private boolean mActive;
        private boolean mStarted;
        private boolean mLoaded;
        private boolean mAutoTrigger;

        public MediationPlacement(String providerName, int weight, JSONObject config) {
            mProviderName = providerName;
            mWeight = weight;
            mConfig = config;
            // set defaults
            mProvider = null;
            mActive = false;
            mStarted = false;
            mLoaded = false;
            mAutoTrigger = false;
        }

        public String getProviderName() { return mProviderName; }

        public JSONObject getConfig() { return mConfig; }

        public int getWeight() { return  mWeight; }

        public MediationProvider getProvider() { return mProvider; }

        public void setProvider(MediationProvider provider) { mProvider = provider; }

        public boolean isActive() { return mActive; }

        public void setActive(boolean active) { mActive = active; }

        public boolean isStarted() { return mStarted; }

        public void setStarted(boolean started) { mStarted = started; }

        public boolean isLoaded() { return mLoaded; }

        public void setLoaded(boolean loaded) { mLoaded = loaded; }

        public boolean isAutoTrigger() { return mAutoTrigger; }

        public void setAutoTrigger(boolean autoTrigger) { mAutoTrigger = autoTrigger; }
    }

    // Per-placement interval counter with a pending flag for the current transaction.
    private class IntervalRuleData {
        /**
         * period and persist are fixed once built, which is why resolveIntervalRule builds a new
         * entry, carrying the count over, when the drawn period changes.
         */
        private final int period;
        private final boolean persist;
        private int current;

        /**
         * Set by a rule check and cleared when the transaction ends; didStop increments the count
         * only while it is set, so a placement stopped twice advances once.
         */
        private boolean pending;

        public IntervalRuleData(int period, boolean persist, int c) {
            this.period = period;
            this.persist = persist;
            current = c;
            pending = false;
        }

        public int getPeriod() { return period; }

        public boolean isPersistent() { return persist; }

        public int getCurrent() { return current; }

        public void increment() {
            // Wraps at period: with period 3 the count runs 0, 1, 2, 0, and only 0 lets the rule
            // pass.
            current = (current + 1) % period;
        }

        public void markPending() { pending = true; }

        public void markFinished() { pending = false; }

        public boolean isPending() { return  pending; }
    }

}
