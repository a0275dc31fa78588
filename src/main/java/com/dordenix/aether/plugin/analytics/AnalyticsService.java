package com.dordenix.aether.plugin.analytics;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.Map;

public interface AnalyticsService extends AetherServicePlugin {
    /**
     * The name under which the service is registered and looked up with AetherSDK.getService.
     * Provider plugins must use it as their parent service id to be attached.
     */
    public static final String ID = "analytics";

    /**
     * Starts an AnalyticsSession with all the adapters.
     * @param properties - Collection of configuration properties.
     */
    public void startSession(Map<String, String> properties);

    /**
     * Logs an analytic event to the providers.
     * @param eventName - The name of the event to log.
     */
    public void logEvent(String eventName);

    /**
     * Logs an analytic event to the providers.
     * @param eventName - The name of the event to log.
     * @param properties - Properties of the event for easier filtering and aggregation.
     */
    public void logEvent(String eventName, Map<String, String> properties);
}
