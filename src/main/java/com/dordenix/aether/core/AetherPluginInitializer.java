package com.dordenix.aether.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method the SDK calls once all services and plugins are loaded. Each parameter receives
 * the loaded service assignable to its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AetherPluginInitializer {
}
