package com.dordenix.aether.core;

/**
 * Thrown when no service is registered under the requested name.
 */
public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
