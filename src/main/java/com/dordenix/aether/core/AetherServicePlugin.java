package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

/**
 * Contract of every service loaded by the SDK.
 */
public interface AetherServicePlugin {
    /**
     * @return - The listener that receives the app's activity lifecycle calls, or null for none.
     */
    Application.ActivityLifecycleCallbacks getActivityListener();

    /**
     * @param queue - The queue for this service's network requests.
     */
    void setRequestQueue(RequestQueue queue);

    /**
     * Attaches a plugin annotated with this service's id.
     * @param pluginId - Id of the plugin.
     * @param pluginClass - Class of the plugin.
     * @param plugin - The plugin instance.
     */
    void registerPlugin(String pluginId, Class<?> pluginClass, Object plugin);
}
