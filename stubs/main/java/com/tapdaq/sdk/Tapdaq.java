/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls. It serves no real ads: an ad unit loads at once unless its name is empty, stays
 * ready until shown, and showing it displays and closes it. Every callback arrives on the main
 * thread.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.moreapps.TMMoreAppsListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Tapdaq {
    private static final Tapdaq sInstance = new Tapdaq();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Object> mAdapters = new ArrayList<>();
    private final Set<String> mReady = new HashSet<>();
    private boolean mInitialised = false;

    public static Tapdaq getInstance() {
        return sInstance;
    }

    public void registerAdapter(Activity activity, Object adapter) {
        mAdapters.add(adapter);
        TLog.debug("Registered adapter " + adapter.getClass().getSimpleName());
    }

    /**
     * The client key and config are ignored and the call cannot fail: one main-thread post marks
     * the stub initialised, whereas the real SDK must reach its servers before it reports.
     */
    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config,
                           final TMInitListener listener) {
        TLog.debug("Initialising app " + appId + " with " + mAdapters.size() + " adapters");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mInitialised = true;
                Log.i("Tapdaq", "Initialised");
                listener.didInitialise();
            }
        });
    }

    public void loadInterstitial(Activity activity, String adUnit, TMAdListener listener) {
        load("interstitial", adUnit, listener);
    }

    public void loadVideo(Activity activity, String adUnit, TMAdListener listener) {
        load("video", adUnit, listener);
    }

    public void loadRewardedVideo(Activity activity, String adUnit, TMAdListener listener) {
        load("rvideo", adUnit, listener);
    }

    public boolean isInterstitialReady(Activity activity, String adUnit) {
        return mReady.contains("interstitial:" + adUnit);
    }

    public boolean isVideoReady(Activity activity, String adUnit) {
        return mReady.contains("video:" + adUnit);
    }

    public boolean isRewardedVideoReady(Activity activity, String adUnit) {
        return mReady.contains("rvideo:" + adUnit);
    }

    public void showInterstitial(Activity activity, String adUnit, TMAdListener listener) {
        show("interstitial", adUnit, listener);
    }

    public void showVideo(Activity activity, String adUnit, TMAdListener listener) {
        show("video", adUnit, listener);
    }

    public void showRewardedVideo(Activity activity, String adUnit, TMAdListener listener) {
        show("rvideo", adUnit, listener);
    }

    /**
     * The load always succeeds, though nothing is fetched.
     */
    public void loadMoreApps(Activity activity, TMMoreAppsConfig config, final TMMoreAppsListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.didLoad();
            }
        });
    }

    /**
     * This only writes a log line and calls no listener method, where the real SDK shows its
     * more-apps screen.
     */
    public void showMoreApps(Activity activity, TMMoreAppsListener listener) {
        Log.i("Tapdaq", "Showing more apps");
    }

    /**
     * Opens the SDK's test activity, in which a developer checks the mediated networks.
     */
    public void startTestActivity(Activity activity) {
        activity.startActivity(new Intent(activity, TMTestActivity.class));
    }

    private void load(final String type, final String adUnit, final TMAdListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mInitialised) {
                    listener.didFailToLoad(new TMAdError(1, "Tapdaq is not initialised"));
                } else if (adUnit == null || adUnit.isEmpty()) {
                    listener.didFailToLoad(new TMAdError(2, "No ad available for an empty ad unit"));
                } else {
                    mReady.add(type + ":" + adUnit);
                    listener.didLoad();
                }
            }
        });
    }

    private void show(final String type, final String adUnit, final TMAdListener listener) {
        if (!mReady.remove(type + ":" + adUnit)) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.didDisplay();
                if (type.equals("rvideo")) {
                    listener.didVerify(adUnit, "reward", 1.0);
                }
                listener.didClose();
            }
        });
    }
}
