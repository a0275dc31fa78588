package com.dordenix.aether.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the SDK's scan loads: a standalone service, or a plugin attached to the
 * service named by svc.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AetherPlugin {
    /**
     * Id of the service, or of the plugin within its service.
     */
    String id();

    AetherPluginType type();

    /**
     * Id of the parent service; used by plugins only.
     */
    String svc() default "";
}
