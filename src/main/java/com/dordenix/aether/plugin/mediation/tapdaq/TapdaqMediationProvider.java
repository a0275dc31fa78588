/*
 * Adapts the Tapdaq ad SDK to the mediation service's provider interface. initWithData reads the
 * init JSON, registers the network adapters and starts Tapdaq initialisation, whose callback later
 * sets the ready flag. preload builds a PlacementData from each placement's JSON, starts the
 * matching Tapdaq load and stores the record in mAdRequests under the placement ID; start looks
 * that record up to show the ad, and stop tears down banners and drops the record. Load, display,
 * click, close, failure and reward events come back through a per-placement AdListener and are
 * forwarded to the MediationService.Listener, so the listener and initWithData must both be in
 * place before preload.
 */
package com.dordenix.aether.plugin.mediation.tapdaq;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tapdaq.adapters.TMAdColonyAdapter;
import com.tapdaq.adapters.TMAdMobAdapter;
import com.tapdaq.adapters.TMAppLovinAdapter;
import com.tapdaq.adapters.TMChartboostAdapter;
import com.tapdaq.adapters.TMFacebookAdapter;
import com.tapdaq.adapters.TMInMobiAdapter;
import com.tapdaq.adapters.TMIronSourceAdapter;
import com.tapdaq.adapters.TMTapjoyAdapter;
import com.tapdaq.adapters.TMUnityAdsAdapter;
import com.tapdaq.adapters.TMVungleAdapter;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMBannerAdView;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.moreapps.TMMoreAppsListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationErrorCodes;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediation Provider implementation for Tapdaq.
 *
 * This plugin provides an interface to the Tapdaq mobile ad SDK, which
 * registers a number of different ad network adapters such as
 * Chartboost, Tapjoy, Vungle, etc.
 */

@AetherPlugin(id = "tapdaq", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class TapdaqMediationProvider extends MediationProviderBase {

    /**
     * Tag used for the Log calls in preload, start and the tag parsing in TapdaqInitData.
     */
    private static final String LOG_TAG = "AetherSDK#Tapdaq";

    // Mediation service that we send updates to.
    private MediationService.Listener mListener;

    /**
     * Held weakly so the provider does not keep the activity alive; it stays null until
     * initWithData runs, and every load and show call passes mActivity.get() to Tapdaq.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Set to true only from Tapdaq's didInitialise callback, so isReady can still be false after
     * initWithData has returned true.
     */
    private boolean mIsReady = false;
    /**
     * Keyed by placement ID.
     */
    private Map<String, PlacementData> mAdRequests = new HashMap<>();

    /**
     * Sets the listener that receives the mediation callbacks.
     * @param listener The listener that receives callbacks from the
     *                 third party ad SDK.
     */
    @Override
    public void setMediationListener(MediationService.Listener listener) {
        // Each AdListener constructor also writes this same field, so the listener set here is the
        // one those constructors are given by preload.
        mListener = listener;
    }

    public TapdaqMediationProvider (){
        super();
    }

    /**
     * appContext must be an Activity, because it is cast and then handed to every adapter. Only
     * IllegalArgumentException is caught; TapdaqInitData throws it when appid or key is missing,
     * and that makes this return false. A true result means Tapdaq initialisation was started, not
     * that it has finished.
     */
    @Override
    public boolean initWithData(Context appContext, JSONObject data) {
        boolean success = true;
        try {
            Activity activity = (Activity)appContext;
            mActivity = new WeakReference<>(activity);

            TapdaqInitData initData = new TapdaqInitData(data);
            Map<String, List<String>> testDevices = initData.getTestDevices();

            // Debug logging is switched on whenever any test device list is configured; for
            // example testdevices {"fb":["x"]} yields a map of size 1.
            if (testDevices.size() > 0) {
                // Logging
                TLog.setLoggingLevel(TLogLevel.DEBUG);
            }

            // Create Tapdaq config
            TapdaqConfig config = new TapdaqConfig(appContext);

            // Placement Tags
            TapdaqPlacement[] tags = initData.getPlacementTags();
            // getPlacementTags returns null when the JSON has no "tags" key, and in that case the
            // config gets no placement tag support.
            if (tags != null) {
                config.withPlacementTagSupport(tags);
            }

            // AdMob
            TMAdMobAdapter adMobAdapter = new TMAdMobAdapter(activity);
            // getTestDevices fills only the "admob" and "fb" keys, so those are the only adapters
            // here that receive test devices.
            if (testDevices.containsKey("admob")){
                adMobAdapter.setTestDevices(activity, testDevices.get("admob"));
            }
            // All adapters are registered before initialize is called below.
            Tapdaq.getInstance().registerAdapter(activity, adMobAdapter);

            // Facebook
            TMFacebookAdapter fbAdapter = new TMFacebookAdapter(activity);
            if (testDevices.containsKey("fb")) {
                fbAdapter.setTestDevices(testDevices.get("fb"));
            }
            Tapdaq.getInstance().registerAdapter(activity, fbAdapter);

            Tapdaq.getInstance().registerAdapter(activity, new TMTapjoyAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMUnityAdsAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMVungleAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMAdColonyAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMAppLovinAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMChartboostAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMIronSourceAdapter(activity));
            Tapdaq.getInstance().registerAdapter(activity, new TMInMobiAdapter(activity));

            // Runs last, after the config and every adapter are set up. The app ID and key come
            // from getters that return null on a JSON error, but the TapdaqInitData constructor
            // has already checked that both keys exist.
            Tapdaq.getInstance().initialize(activity, initData.getAppId(), initData.getKey(),
                   config, new TMInitListener() {
                           @Override
                           public void didInitialise() {
                               // This callback may arrive after initWithData has returned, and
                               // isReady reports it from then on.
                               mIsReady = true;
                               super.didInitialise();
                           }
                   }
                );

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The error is only printed; the caller learns of the failure solely through this
            // false return.
            success = false;
        }
        return success;
    }

    @Override
    public boolean isReady() {
        return this.mIsReady;
    }

    /**
     * Called when we want to preload a specific ad with this provider.
     * @param placementId The ID given to us by the mediation service
     * @param data JSON object with details of the ad request
     */
    @Override
    public void preload(String placementId, JSONObject data) {
        // Logged before the activity check, so the line appears even when the request is then
        // ignored.
        Log.i(LOG_TAG, "preload " + placementId);
        // Without initWithData there is no activity to load into, so the request is only logged
        // and the mediation listener gets no callback at all.
        if (mActivity == null) {
            Log.w(LOG_TAG, "Activity Reference not set. Please call InitWithData first");
        } else {
            try {
                // =====================================================================
                // Replace any existing placement data for this ID.
                // =====================================================================
                if (mAdRequests.containsKey(placementId)) {
                    // The old record is dropped, but an AdListener created by an earlier preload
                    // keeps its own PlacementData, so its late callbacks are still reported under
                    // this placement ID.
                    mAdRequests.remove(placementId);
                }

                // =====================================================================
                // Set up the ad request
                // =====================================================================
                if (!mAdRequests.containsKey(placementId)) {
                    // Throws IllegalArgumentException when adunit or adtype is missing; the catch
                    // below handles it and nothing is stored for this ID.
                    final PlacementData placementData = new PlacementData(data);
                    // One listener is made per preload; its constructor also reassigns mListener
                    // to the listener passed in.
                    final AdListener listener = new AdListener(placementId, placementData, mListener);
                    String adtype = placementData.getAdType();

                    // An adtype that matches no case starts no load and sends no callback, yet the
                    // record is still stored below, so start will find it and do nothing.
                    switch (adtype) {
                        // No ad is fetched for debug, so the preload is reported as done straight
                        // away.
                        case "debug":
                            // Nothing to load; the Tapdaq test activity is started on start.
                            mListener.didPreload(this, placementId,
                                placementData.getConfig());
                            break;
                        case "interstitial":
                            // The listener is stored on the record so start can pass the same
                            // instance to showInterstitial and display, click and close events
                            // reach this placement's AdListener.
                            placementData.setIsLoading(true);
                            placementData.setTMAdListener(listener);
                            // Start Ad Load
                            Tapdaq.getInstance().loadInterstitial(mActivity.get(),
                                placementData.getAdUnit(), listener);
                            break;
                        case "video":
                            // Same pattern as interstitial, using Tapdaq's video load.
                            placementData.setIsLoading(true);
                            placementData.setTMAdListener(listener);
                            Tapdaq.getInstance().loadVideo(mActivity.get(), placementData.getAdUnit(), listener);
                            break;
                        case "rvideo":
                            // Rewarded video also routes reward callbacks such as didVerify and
                            // onUserDeclined through this listener.
                            placementData.setIsLoading(true);
                            placementData.setTMAdListener(listener);
                            Tapdaq.getInstance().loadRewardedVideo(mActivity.get(), placementData.getAdUnit(), listener);
                            break;
                        case "crosspromo":
                            // Load "more apps" record
                            placementData.setIsLoading(true);
                            // Tapdaq "more apps" uses its own ad listener interface.
                            TMMoreAppsConfig config = new TMMoreAppsConfig();
                            // Only didLoad is overridden here, so only a successful load of the
                            // more-apps record reaches the mediation listener; no TMAdListener is
                            // stored for this type.
                            Tapdaq.getInstance().loadMoreApps(mActivity.get(), config,
                                new TMMoreAppsListener() {
                                    @Override
                                    public void didLoad() {
                                        placementData.setIsLoading(false);
                                        mListener.didPreload(TapdaqMediationProvider.this,
                                            placementId, placementData.getConfig());
                                    }
                                }
                            );
                            break;
                        case "banner":
                            // The banner's load result comes back through the shared AdListener,
                            // while the wrapped view is kept on the record for start and stop.
                            placementData.setIsLoading(true);
                            // Wrap up TM Banner View
                            TMBannerAdView adView = new TMBannerAdView(mActivity.get());
                            AetherBannerAd bannerAd = new AetherBannerAd(mActivity.get());
                            // The position comes from getAdPos, which falls back to "bottom" when
                            // "pos" is absent.
                            bannerAd.setAdView(adView, placementData.getAdPos());
                            placementData.setAdView(bannerAd);
                            // getAdSize maps the "size" string to a Tapdaq banner size, falling
                            // back to STANDARD.
                            adView.load(mActivity.get(), placementData.getAdSize(), listener);
                            break;
                    }

                    // Place in our placement wait list
                    mAdRequests.put(placementId, placementData);
                }

            } catch (IllegalArgumentException e) {
                // Reached when PlacementData rejects the config; nothing is stored and the
                // mediation listener is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when we want this provider to display a preloaded ad.
     * @param placementId The ID given to us by the mediation service
     * @param optData Optional data / parameters, passed to the ad network.
     */
    @Override
    public void start(String placementId, JSONObject optData) {
        // Check that we have a record of this ad.
        if (mAdRequests.containsKey(placementId)) {
            // Only placements that preload stored can be started; the record holds the type, ad
            // unit and listener.
            PlacementData placementData = mAdRequests.get(placementId);
            String adType = placementData.getAdType();

            switch (adType) {
                case "debug":
                    // Start the Tapdaq testing activity.
                    Tapdaq.getInstance().startTestActivity(mActivity.get());
                    break;
                case "interstitial":
                    // The record exists as soon as the load starts, so readiness is checked again
                    // here; if Tapdaq is not ready, a didFailToPreload with code 0 is sent instead
                    // of a show.
                    if (Tapdaq.getInstance().isInterstitialReady(mActivity.get(), placementData.getAdUnit()))  {
                        // Passing the listener stored during preload ties display, click and close
                        // events to that placement.
                        Tapdaq.getInstance().showInterstitial(mActivity.get(), placementData.getAdUnit(),
                            placementData.getTMAdListener());
                    } else {
                        // Not loaded yet, report it as a failed preload.
                        mListener.didFailToPreload(this, placementId,
                            new MediationError(0, 0, "", "Tapdaq Not Ready"));
                    }
                    break;
                case "video":
                    // Same readiness check and fallback as interstitial, for video.
                    if (Tapdaq.getInstance().isVideoReady(mActivity.get(), placementData.getAdUnit())) {
                        Tapdaq.getInstance().showVideo(mActivity.get(), placementData.getAdUnit(),
                            placementData.getTMAdListener());
                    } else {
                        mListener.didFailToPreload(this, placementId,
                            new MediationError(0, 0, "", "Tapdaq Not Ready"));
                    }
                    break;
                case "rvideo":
                    // Same readiness check and fallback, for rewarded video; reward results then
                    // arrive on the stored listener.
                    if (Tapdaq.getInstance().isRewardedVideoReady(mActivity.get(), placementData.getAdUnit())) {
                        Tapdaq.getInstance().showRewardedVideo(mActivity.get(), placementData.getAdUnit(),
                            placementData.getTMAdListener());
                    } else {
                        mListener.didFailToPreload(this, placementId,
                            new MediationError(0, 0, "", "Tapdaq Not Ready"));
                    }
                    break;
                case "crosspromo":
                    // A new listener with no overrides is passed, so more-apps display events are
                    // not forwarded to the mediation service.
                    TMMoreAppsListener listener = new TMMoreAppsListener();
                    Tapdaq.getInstance().showMoreApps(mActivity.get(), listener);
                    break;
                case "banner":
                    // Shows the wrapped banner view built during preload; this needs the banner
                    // case in preload to have run.
                    placementData.getAdView().show();
                    break;
            }

        } else {
            // Unknown or stopped placement IDs only log; no failure callback is sent.
            Log.w(LOG_TAG, placementId + " not yet preloaded.");
        }
    }

    /**
     * Does nothing for an ID with no record. For banners the wrapper is destroyed first, then the
     * Tapdaq view it holds; for every stored type it then reports didStop and removes the record,
     * so a later start needs a new preload.
     */
    @Override
    public void stop(String placementId) {
        // Check that this view exists, if so we remove it
        if (mAdRequests.containsKey(placementId)) {
            PlacementData p = mAdRequests.get(placementId);
            if (p.getAdType().equals("banner")) {
                // destroy banner view
                p.getAdView().destroy();
                // The cast relies on preload having stored a TMBannerAdView inside the wrapper for
                // banner placements.
                TMBannerAdView view = (TMBannerAdView)p.getAdView().getAdView();
                view.destroy(mActivity.get());
            }
            mListener.didStop(this, placementId, p.getConfig());
            mAdRequests.remove(placementId);
        }
    }

    /**
     * Tapdaq Ad Listener
     * Get callbacks from the Tapdaq Ad SDK.
     */
     private class AdListener extends TMAdListener {
        /**
         * Placement ID reported with every forwarded event; it is fixed when preload creates the
         * listener.
         */
        private String mPlacementId;
        /**
         * The record this listener was created with, which may differ from the one now in
         * mAdRequests after a re-preload.
         */
        private PlacementData mPlacementData;

        /**
         * The listener argument is written to the outer mListener, so every AdListener and the
         * provider share that one field.
         */
        public AdListener(String placementId, PlacementData placementData,
                          MediationService.Listener listener) {
            super();
            this.mPlacementId = placementId;
            this.mPlacementData = placementData;
            // Reset listener
            TapdaqMediationProvider.this.mListener = listener;
        }

        public String getPlacementId() {
            return this.mPlacementId;
        }

        // ----------------------------------------------------
        // Core TMAdListener callbacks
        // ----------------------------------------------------
        @Override
        public void didLoad() {
            super.didLoad();
            // Clears the loading flag before reporting, so the record reflects the finished load
            // when the mediation service reacts.
            this.mPlacementData.setIsLoading(false);
            mListener.didPreload(TapdaqMediationProvider.this, this.mPlacementId,
                this.mPlacementData.getConfig());
        }

        @Override
        public void didDisplay() {
            super.didDisplay();
            // Tapdaq's display event is reported as the mediation start.
            mListener.didStart(TapdaqMediationProvider.this,
                this.mPlacementId, this.mPlacementData.getConfig());
        }

        @Override
        public void didClick() {
            super.didClick();
            // Clicks are forwarded with the placement config unchanged.
            mListener.didClick(TapdaqMediationProvider.this,
                this.mPlacementId, this.mPlacementData.getConfig());
        }

        @Override
        public void didClose() {
            super.didClose();
            // If there is a reward to give, then give it
            if (!this.mPlacementData.getAdType().equals("rvideo")) {
                // The first configured reward is reported through didVerify; for example rewards
                // [coins x5, gems x1] send "coins" with 5.0.
                List<RewardItem> rewardItems = this.mPlacementData.getRewards();
                if (rewardItems.size() > 0) {
                    // JUST assume the first always matches
                    RewardItem item = rewardItems.get(0);
                    didVerify(this.mPlacementId, item.getRewardType(), (double)item.getRewardQty());
                }
            }
            // didStop is sent for every close, after any reward report above.
            mListener.didStop(TapdaqMediationProvider.this,
                this.mPlacementId, this.mPlacementData.getConfig());
        }

        @Override
        public void didFailToLoad(TMAdError e) {
            super.didFailToLoad(e);
            // Clears the loading flag, then forwards Tapdaq's error code and message inside a
            // MediationError with 0 as its first code.
            this.mPlacementData.setIsLoading(false);
            MediationError errObj = new MediationError(0, e.getErrorCode(), "",
                e.getErrorMessage());
            mListener.didFailToPreload(TapdaqMediationProvider.this,
                this.mPlacementId, errObj);
        }

        @Override
        public void didComplete() {
            // Completion is not forwarded; close and reward events carry the outcome.
            super.didComplete();
            // Nothing
        }

        // ----------------------------------------------------
        // Rewarded Video Listener Callbacks
        // ----------------------------------------------------

        @Override
        public void didRewardFail(TMAdError error) {
            super.didRewardFail(error);
            // Tapdaq's reward failure is passed on with its own error code and message.
            mListener.didFailReward(TapdaqMediationProvider.this,
                this.mPlacementId, new MediationError(0, error.getErrorCode(), "",
                    error.getErrorMessage())
            );
        }

        @Override
        public void onUserDeclined() {
            // A declined rewarded video is reported as a reward failure with USER_DECLINED instead
            // of a Tapdaq error code.
            super.onUserDeclined();
            // Fail reward
            mListener.didFailReward(TapdaqMediationProvider.this,
                this.mPlacementId, new MediationError(0, MediationErrorCodes.USER_DECLINED, "",
                    "User Declined Rewarded Video.")
            );
        }

        /**
         * Configured rewards take precedence over the values Tapdaq reports; only when none are
         * configured is a single item built from Tapdaq's reward name and floored value, for
         * example 2.9 gives a quantity of 2. The location argument is not used; the placement ID
         * comes from this listener.
         */
        @Override
        public void didVerify(String location, String reward, Double value) {
            super.didVerify(location, reward, value);
            // Check reward list first
            List<RewardItem> rewards = this.mPlacementData.getRewards();
            if (rewards.size() == 0) {
                // Looks like no reward config, make dummy set.
                rewards = new ArrayList<RewardItem>(1);
                rewards.add(new RewardItem(reward, (int)Math.floor(value)));
            }

            mListener.didConfirmReward(TapdaqMediationProvider.this, this.mPlacementId,
                    this.mPlacementData.getConfig(), rewards);
        }

    }

    /**
     * Schema for Tapdaq start up data.
     */
    private class TapdaqInitData extends ProviderSchema {
        /**
         * Only the presence of appid and key is checked here; initWithData turns this exception
         * into a false return.
         */
        public TapdaqInitData(JSONObject data) throws IllegalArgumentException {
            super(data);
            if (!data.has("appid") || !data.has("key")) {
                throw new IllegalArgumentException("Invalid Tapdaq Configuration.");
            }
        }
        /**
         * Returns null if the value cannot be read as a string.
         */
        public String getAppId() {
            String out = null;
            try {
                out = this.mConfig.getString("appid");
            } catch (JSONException e) {
                // NOP
            }
            return out;
        }

        /**
         * Returns null if the value cannot be read as a string.
         */
        public String getKey() {
            String out = null;
            try {
                out = this.mConfig.getString("key");
            } catch (JSONException e) {
                // NOP
            }
            return out;
        }

        /**
         * Returns an empty map when there is no "testdevices" key. A JSON error partway keeps
         * entries already parsed; for example a valid admob array followed by an fb value that is
         * not an array yields only "admob".
         */
        public Map<String, List<String>> getTestDevices() {
            Map<String, List<String>> out = new HashMap<String, List<String>>();
            if (this.mConfig.has("testdevices")) {
                try {
                    JSONObject obj = this.mConfig.getJSONObject("testdevices");
                    if (obj.has("admob")) {
                        List<String> a = new ArrayList<String>();
                        JSONArray arr = obj.getJSONArray("admob");
                        for (int i = 0; i < arr.length(); ++i) {
                            a.add(arr.getString(i));
                        }
                        out.put("admob", a);
                    }
                    if (obj.has("fb")) {
                        List<String> a = new ArrayList<String>();
                        JSONArray arr = obj.getJSONArray("fb");
                        for (int i = 0; i < arr.length(); ++i) {
                            a.add(arr.getString(i));
                        }
                        out.put("fb", a);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return out;
        }

        /**
         * Builds a map from tag name to creative types across ad types, so a tag listed under
         * several types gathers all of them: "interstitial":"a,b" and "video":"b" give a with the
         * two interstitial types and b with those plus VIDEO_INTERSTITIAL. Tags are split on
         * commas without trimming, so " b" and "b" are distinct. Returns null with no "tags" key,
         * and an empty array when a JSON error occurs, because placements are created only after
         * all parsing.
         */
        public TapdaqPlacement[] getPlacementTags() {
            Map<String, List<CreativeType>> taglists = new HashMap<String, List<CreativeType>>();
            TapdaqPlacement[] tags = null;
            if (this.mConfig.has("tags")) {
                List<TapdaqPlacement> out = new ArrayList<TapdaqPlacement>();
                try {
                    JSONObject obj = this.mConfig.getJSONObject("tags");
                    if (obj.has("interstitial")) {
                        String taglist = obj.getString("interstitial");
                        String[] tagvalues = taglist.split(",");
                        for (String s : tagvalues) {
                            List<CreativeType> list;
                            if (taglists.containsKey(s)) {
                                list = taglists.get(s);
                            } else {
                                list = new ArrayList<CreativeType>();
                            }
                            list.addAll(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT,
                                CreativeType.INTERSTITIAL_LANDSCAPE));
                            taglists.put(s, list);
                        }
                    }
                    if (obj.has("video")) {
                        String taglist = obj.getString("video");
                        for (String tag : taglist.split(",")) {
                            List<CreativeType> list;
                            if (taglists.containsKey(tag)) {
                                list = taglists.get(tag);
                            } else {
                                list = new ArrayList<CreativeType>();
                            }
                            list.add(CreativeType.VIDEO_INTERSTITIAL);
                            taglists.put(tag, list);
                        }
                    }
                    if (obj.has("rvideo")) {
                        String taglist = obj.getString("rvideo");
                        for (String tag : taglist.split(",")) {
                            List<CreativeType> list;
                            if (taglists.containsKey(tag)) {
                                list = taglists.get(tag);
                            } else {
                                list = new ArrayList<CreativeType>();
                            }
                            list.add(CreativeType.REWARDED_VIDEO_INTERSTITIAL);
                            taglists.put(tag, list);
                        }
                    }
                    if (obj.has("crosspromo")) {
                        String taglist = obj.getString("crosspromo");
                        for (String tag : taglist.split(",")) {
                            List<CreativeType> list;
                            if (taglists.containsKey(tag)) {
                                list = taglists.get(tag);
                            } else {
                                list = new ArrayList<CreativeType>();
                            }
                            list.add(CreativeType.SQUARE_MEDIUM);
                            taglists.put(tag, list);
                        }
                    }


                    // Placements are produced in HashMap iteration order, not in the order the
                    // tags appear in the config.
                    Iterator<String> it = taglists.keySet().iterator();
                    while (it.hasNext()) {
                        String k = it.next();
                        List<CreativeType> list = taglists.get(k);
                        out.add(TapdaqPlacement.createPlacement(list, k));
                    }
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Error parsing tags list", e);
                }
                tags = new TapdaqPlacement[out.size()];
                tags = out.toArray(tags);
            }
            return tags;
        }
    }

    /**
     * Wraps one placement's JSON through ProviderSchema and holds the mutable state of a single
     * preload: the loading flag, the Tapdaq listener and, for banners, the view.
     */
    private class PlacementData extends ProviderSchema {
        // ------------------------------------------------------------
        // Mutable state
        // ------------------------------------------------------------
        private boolean mIsLoading;
        /**
         * Set only for interstitial, video and rvideo placements; it stays null for the other
         * types.
         */
        private TMAdListener mTMAdListener;

        // For banner view
        private AetherBannerAd mAdView;

        /**
         * Every ad type, debug included, must supply both adunit and adtype, or preload's catch
         * receives this exception.
         */
        public PlacementData(JSONObject data) {
            super(data);
            mIsLoading = false;
            mTMAdListener = null;
            mAdView = null;

            // Validate config
            if (!data.has("adunit") || !data.has("adtype")) {
                throw new IllegalArgumentException("Placement Configuration is invalid");
            }
        }

        /**
         * Returns null if the value cannot be read as a string.
         */
        public String getAdUnit() {
            String out = null;
            try {
                out = this.mConfig.getString("adunit");
            } catch (JSONException e) {
                // NOP
            }
            return out;
        }

        /**
         * Returns null if the value cannot be read as a string.
         */
        public String getAdType() {
            String out = null;
            try {
                out = this.mConfig.getString("adtype");
            } catch (JSONException e) {
                // NOP
            }
            return out;
        }

        /**
         * Get the position value for a banner ad.  Like other values,
         * we always default to "bottom" if a value does not exist.
         * @return Position value for banner.
         */
        public String getAdPos() {
            // A missing or unreadable "pos" gives "bottom".
            String out = null;
            try {
                out = this.mConfig.getString("pos");
            } catch (JSONException e) {
                // NOP, default will be bottom
                out = "bottom";
            }
            return out;
        }

        /**
         * Banner view size
         * Values can be:
         * standard
         * smart
         * large
         * full
         * medium_rect
         * leaderboard
         * @return Creative style the TM banner view using.
         */
        public TMAdSize getAdSize() {
            // The default label shares the standard branch, so an unrecognised size such as "tiny"
            // maps to STANDARD, and so does a missing "size" key through the catch.
            TMAdSize out;
            try {
                String size = this.mConfig.getString("size");
                switch (size) {
                    default:
                    case "standard":
                        out = TMBannerAdSizes.STANDARD;
                        break;
                    case "large":
                        out = TMBannerAdSizes.LARGE;
                        break;
                    case "medium_rect":
                        out = TMBannerAdSizes.MEDIUM_RECT;
                        break;
                    case "full":
                        out = TMBannerAdSizes.FULL;
                        break;
                    case "leaderboard":
                        out = TMBannerAdSizes.LEADERBOARD;
                        break;
                    case "smart":
                        out = TMBannerAdSizes.SMART;
                        break;
                }
            } catch (JSONException e) {
                out = TMBannerAdSizes.STANDARD;
            }
            return out;
        }

        public TMAdListener getTMAdListener() {
            return this.mTMAdListener;
        }

        public void setTMAdListener(TMAdListener l) {
            this.mTMAdListener = l;
        }

        /**
         * Set true when preload starts a load and false again in didLoad, didFailToLoad or the
         * more-apps didLoad.
         */
        public void setIsLoading(boolean val) {
            this.mIsLoading = val;
        }

        public boolean getIsLoading() {
            return this.mIsLoading;
        }


        /**
         * Set only for banner placements; start and stop call getAdView for the banner type only.
         */
        public void setAdView(AetherBannerAd adView) {
            this.mAdView = adView;
        }

        public AetherBannerAd getAdView() {
            return this.mAdView;
        }
    }
}
