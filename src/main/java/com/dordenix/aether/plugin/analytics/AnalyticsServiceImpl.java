package com.dordenix.aether.plugin.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Marked as a Service, so the SDK's scan instantiates it through its no-arg constructor.
 */
@AetherPlugin(id = AnalyticsService.ID, type = AetherPluginType.Service)
public class AnalyticsServiceImpl extends ActivityLifecycleListener implements AnalyticsService {
    private static final String LOG_TAG = "AetherSDK#ANL";

    private WeakReference<Context> mAppContext;
    private Handler mHandler;
    /**
     * Keyed by plugin id; registering an existing id replaces the earlier provider. HashMap
     * iteration gives providers no fixed call order.
     */
    private Map<String, AnalyticsProvider> mProviders = new HashMap<>();

    /**
     * Starts an AnalyticsSession with all the adapters.
     * @param properties - Collection of configuration properties.
     */
    @Override
    public void startSession(Map<String, String> properties) {
        // Until the first activity has been created, no providers are registered, so these calls
        // do nothing.
        for(String key : mProviders.keySet()) {
            AnalyticsProvider provider = mProviders.get(key);
            provider.startSession(properties);
        }
    }

    /**
     * Logs an analytic event to the providers.
     * @param eventName - The name of the event to log.
     */
    @Override
    public void logEvent(String eventName) {
        for(String key : mProviders.keySet()) {
            AnalyticsProvider provider = mProviders.get(key);
            provider.logEvent(eventName);
        }
    }

    /**
     * Logs an analytic event to the providers.
     * @param eventName - The name of the event to log.
     * @param properties - Properties of the event for easier filtering and aggregation.
     */
    @Override
    public void logEvent(String eventName, Map<String, String> properties) {
        for(String key : mProviders.keySet()) {
            AnalyticsProvider provider = mProviders.get(key);
            provider.logEvent(eventName, properties);
        }
    }

    /**
     * Initialize method so the service is valid to load.
     */
    @AetherPluginInitializer
    public void initialize() {
        //Don't do anything, just sugar to make the service auto-loadable.
    }

    /**
     * Register a plugin component to the service.
     * Only components implementing {@link AnalyticsProvider} are kept.
     *
     * @param id - The identifier of the component when it was loaded.
     * @param componentClass - Class of the component to register.
     * @param component - The actual component to use when the service is running.
     */
    @Override
    public void registerPlugin(String id, Class<?> componentClass, Object component) {
        // Components of any other type are ignored silently.
        if(AnalyticsProvider.class.isAssignableFrom(componentClass)) {
            this.mProviders.put(id, (AnalyticsProvider)component);
        }
    }

    /**
     * Return the activity lifecycle listener hooks that need to be called for this service.
     * @return - {@link android.app.Application.ActivityLifecycleCallbacks} implementation.
     */
    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // The SDK forwards every activity lifecycle callback to this object.
        return this;
    }

    /**
     * Sets the {@link RequestQueue} to be used when any network activity occurs.
     * @param queue - The currently configured queue for use by this service.
     */
    @Override
    public void setRequestQueue(RequestQueue queue) {
        //Not used in this plugin.
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Providers are initialized only once, with the first activity created. The reference is
        // weak so that activity can still be collected, but the field stays non-null so
        // initialization is not repeated.
        if(this.mAppContext == null) {
            this.mAppContext = new WeakReference<>(activity);
            this.mHandler = new Handler(Looper.getMainLooper());

            Set<String> keys = this.mProviders.keySet();
            for(String key : keys) {
                AnalyticsProvider provider = this.mProviders.get(key);
                provider.initialize(activity);
            }
        }
    }
}
