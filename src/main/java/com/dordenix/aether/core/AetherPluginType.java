package com.dordenix.aether.core;

/**
 * What an {@link AetherPlugin} class is loaded as.
 */
public enum AetherPluginType {
    /**
     * A service, registered under its id and reachable through AetherSDK.getService.
     */
    Service,
    /**
     * A plugin handed to the service named by its svc.
     */
    ServicePlugin
}
