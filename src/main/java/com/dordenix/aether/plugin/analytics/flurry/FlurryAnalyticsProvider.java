/*
 * Starts a Flurry analytics session once both a Context and an API key are known, and forwards
 * logged events to the static FlurryAgent. The key comes from a string resource named
 * FLURRY_API_KEY, and a "flurry" entry in the config map overrides it. initialize and startSession
 * may be called in either order. If startSession arrives first it only stores the config, and
 * initialize later reads that stored config to build the agent. The class registers itself as the
 * agent's listener.
 */
package com.dordenix.aether.plugin.analytics.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Aether Analytics for Flurry.
 */
@AetherPlugin(id="flurry", type=AetherPluginType.ServicePlugin, svc="analytics")
public class FlurryAnalyticsProvider extends ActivityLifecycleListener implements AnalyticsProvider, FlurryAgentListener {

  private static final String LOG_TAG = "AetherSDK#Flurry";

  /**
   * Weak so the provider does not keep the Context alive; its null state also tells startSession
   * that initialize has not run yet.
   */
  private WeakReference<Context> mContext;
  /**
   * Null until a resource key or a config key is found; the agent is only built when this is
   * non-null.
   */
  private String mApiKey = null;
  /**
   * Set by startSession; stays null when initialize runs first, which sends initialize down the
   * resource-key-only branch.
   */
  private Map<String,String> mConfig = null;

  @Override
  public void initialize(Context ctx) {
    // Store application context, for later use
    mContext = new WeakReference<>(ctx);

    // check for preconfigured key
    int flurryId = ctx.getResources().getIdentifier("FLURRY_API_KEY","string",ctx.getPackageName());
    // getIdentifier returns 0 when no such string resource exists in the app package.
    if (flurryId != 0) {
      mApiKey = ctx.getResources().getString(flurryId);
    }

    // override with key from config
    if (mConfig != null) {
      // A "flurry" entry in the config takes precedence over the resource key.
      if (mConfig.containsKey("flurry")) {
        mApiKey = mConfig.get("flurry");
      }
      if (mApiKey != null) {
        // Builds the agent with crash capture, INFO logging and a 10000 ms window in which
        // returning to the app continues the same session.
        new FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(true)
            .withContinueSessionMillis(10000)
            .withLogEnabled(true)
            .withLogLevel(Log.INFO)
            .withListener(this)
            .build(mContext.get(), mApiKey);
      }
    } else {
      if (mApiKey != null) {
        new FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(true)
            .withContinueSessionMillis(10000)
            .withLogEnabled(true)
            .withLogLevel(Log.INFO)
            .withListener(this)
            .build(mContext.get(), mApiKey);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startSession(Map<String, String> config) {
    // Stored even when deferring, so a later initialize can apply the config's key.
    mConfig = config;
    // No Context yet means initialize has not run, so building the agent must wait for it.
    if (mContext == null) {
      Log.i(LOG_TAG, "Application Context Not Found. Deferring.");
    } else {
      if (config.containsKey("flurry")) {
        mApiKey = config.get("flurry");
      }
      if (mApiKey != null) {
        new FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(true)
            .withContinueSessionMillis(10000)
            .withLogEnabled(true)
            .withLogLevel(Log.INFO)
            .withListener(this)
            .build(mContext.get(), mApiKey);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void logEvent(String eventPath) {
    // Forwards straight to the static agent; events sent before the agent is built depend on
    // FlurryAgent's own handling.
    FlurryAgent.logEvent(eventPath);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void logEvent(String eventPath, Map<String,String> args) {
    FlurryAgent.logEvent(eventPath, args);
  }

  /**
   * Required by FlurryAgentListener; session start needs no action here.
   */
  @Override
  public void onSessionStarted() {
  }
}
