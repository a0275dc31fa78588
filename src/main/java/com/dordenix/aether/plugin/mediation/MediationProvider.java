package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import org.json.JSONObject;

/**
 * An interface into third-party provider SDKs
 */
public interface MediationProvider {
    /**
     * Initialize the provider with its configuration data
     *
     * @param activity
     * @param exchangeData
     * @return TRUE for success, FALSE for failure
     */
    public boolean initWithData(Context activity, JSONObject exchangeData);

    /**
     * Preload the specified ad placement
     *
     * @param placement
     * @param placementParams JSON object with various parameters for this shown ad event.
     */
    public void preload(final String placement, final JSONObject placementParams);

    /**
     * Start the specified ad placement
     * @param placement
     * @param placementParams JSON object with various parameters for this shown ad event.
     */
    public void start(final String placement, final JSONObject placementParams);

    /**
     * Stop the specified ad placement
     * @param placement
     */
    public void stop(final String placement);

    /**
     * Is the provider ready?
     * @return true if ready, false otherwise
     */
    public boolean isReady();

    /**
     * Set the listener that receives mediation events
     * @param listener a MediationListener implementation
     */
    public void setMediationListener(MediationService.Listener listener);
}
