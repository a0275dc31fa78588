package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

import org.json.JSONObject;

/**
 * An interface into one or more video advertising providers
 */
public interface MediationService extends AetherServicePlugin {

    // Plugin identifier
    String ID = "mediation";

    /**
     * Preloads an event for the specified placement. Plugin implementations will load/reload the
     * specified placement group, and call the listener for didPreload().
     *
     * @param placement
     * @param placementData JSON object with various parameters for this shown ad event.
     */
    void preloadEvent(final String placement, final JSONObject placementData);


    /**
     * Start an event for the specified placement, with the specified placementData.
     *
     * Note that placement must have been preloaded via preloadEvent() before calling start.
     *
     * @param placement
     * @param placementData JSON object with various parameters for this shown ad event.
     */
    void startEvent(final String placement, final JSONObject placementData);

    /**
     * Stop an event for the specified placement.
     *
     * Note that placement must have been preloaded via preloadEvent() before calling stop.
     *
     * @param placement
     */
    void stopEvent(final String placement);

    /**
     * Suppress or un-suppress future mediation events.
     *
     * @param suppress TRUE to suppress, FALSE to un-suppress
     */
    void suppressEvents(final Boolean suppress);

    /**
     * Register a listener
     * @param listener a Listener implementation
     */
    void registerListener(final Listener listener);

    /**
     * Remove a specific listener
     * @param listener a Listener implementation reference.
     */
    void removeListener(final Listener listener);

    /**
     * Each callback passes the provider object, so a listener can tell providers apart when
     * several report on the same placement. A preload ends in either didPreload or
     * didFailToPreload. A started placement reports didStart and later didStop. A rewarded
     * placement also reports didConfirmReward with its items or didFailReward with an error.
     * didFailToInit concerns the provider as a whole, not one placement.
     */
    interface Listener {
        /**
         * Indicates the requested ad placement has been preloaded/reloaded
         * @param provider a provider-specific object reference
         * @param placement specifies which event was preloaded
         * @param data provider-specific extra data for customization
         */
        void didPreload(final Object provider, final String placement, final JSONObject data);

        /**
         * Indicates a preload operation for the specified placement failed
         * @param provider a provider-specific object reference
         * @param placement specifies which event was preloaded
         * @param error object containing error details for why this occurred
         */
        void didFailToPreload(final Object provider, final String placement, final MediationError error);

        /**
         * Indicates that the specified placement just started, with the specified placementData.
         * @param provider a provider-specific object reference
         * @param placement specifies which event was started
         * @param placementData additional data for this event (from calling start())
         */
        void didStart(final Object provider, final String placement, final JSONObject placementData);

        /**
         * Indicates that the specified placement just stopped.
         * @param provider a provider-specific object reference
         * @param placement specifies which event was stopped
         * @param placementData provider-specific extra data for customization
         */
        void didStop(final Object provider, final String placement, final JSONObject placementData);

        /**
         * If an event succeeds in providing the reward, didConfirmReward() is called with the
         * granted reward items
         * @param provider a provider-specific object reference
         * @param placement specifies which event granted the reward
         * @param placementData provider-specific extra data for customization (implementation-specific)
         * @param rewardItems List of RewardItem objects
         */
        void didConfirmReward(final Object provider, final String placement, final JSONObject placementData, final List<RewardItem> rewardItems);

        /**
         * If an event fails to provide the reward, didFailReward() is called, and a descriptive error
         * is provided.
         * @param provider a provider-specific object reference
         * @param placement specifies which event failed to provide the reward
         * @param error object containing error details
         */
        void didFailReward(final Object provider, final String placement, final MediationError error);

        /**
         * Similar to didFailToPreload the specified placement group has failed, didFailToInit indicates
         * the provider itself is currently unable to provide service.
         *
         * @param provider a provider-specific object reference
         * @param error object containing error details for why init failed
         */
        void didFailToInit(final Object provider, final MediationError error);

        /**
         * Indicates that the ad for the specified placement was clicked
         * @param provider a provider-specific object reference
         * @param placement specifies which event was clicked
         * @param data provider-specific extra data
         */
        void didClick(final Object provider, final String placement, final JSONObject data);
    }
}
