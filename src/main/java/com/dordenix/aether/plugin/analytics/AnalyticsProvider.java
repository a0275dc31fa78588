package com.dordenix.aether.plugin.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Implementations are attached to the analytics service as plugins and kept only if their class
 * implements this interface. initialize receives the first created Activity as its Context.
 */
public interface AnalyticsProvider {
    /**
     * Initialize the provider with the current App Context.
     * @param ctx - Current {@link Context} of the application.
     */
    public void initialize(Context ctx);

    /**
     * Starts a new session with the provider; called for every provider
     * registered in the {@link AnalyticsService}.
     * @param props - Map with a collection of properties about the session.
     */
    public void startSession(Map<String, String> props);

    /**
     * Logs an analytic event to the provider.
     * @param eventName - The name of the event to log.
     */
    public void logEvent(String eventName);

    /**
     * Logs an analytic event to the provider.
     * @param eventName - The name of the event to log.
     * @param properties - Properties of the event for easier filtering and aggregation.
     */
    public void logEvent(String eventName, Map<String, String> properties);
}
