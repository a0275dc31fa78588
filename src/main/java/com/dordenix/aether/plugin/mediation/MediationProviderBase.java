package com.dordenix.aether.plugin.mediation;

/**
 * Base class for MediationProvider implementations with a no-op stop()
 */
public abstract class MediationProviderBase implements MediationProvider {


    /**
     * Providers that cannot stop a placement inherit this no-op; override it to stop.
     */
    @Override
    public void stop(String placement) {
        // No-op by default
    }
}
