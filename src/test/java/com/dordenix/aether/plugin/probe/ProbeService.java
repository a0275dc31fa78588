/*
 * Records what the SDK hands a service plug-in: the AuthService given to its
 * @AetherPluginInitializer method, the request queue, each plug-in registered with it, and the
 * activity lifecycle callbacks it receives by returning itself as the listener. Tests read the
 * public fields calls, injected and queue.
 */
package com.dordenix.aether.plugin.probe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.plugin.auth.AuthService;

import java.util.ArrayList;
import java.util.List;

/**
 * A service found by the SDK's scan in the tests: it records what the SDK hands it.
 */
@AetherPlugin(id = "probe", type = AetherPluginType.Service)
public class ProbeService extends ActivityLifecycleListener implements AetherServicePlugin {
    /**
     * Entries in arrival order: "plugin <id> <simple class name>", "created", "resumed" or
     * "destroyed".
     */
    public final List<String> calls = new ArrayList<>();
    public AuthService injected;
    public RequestQueue queue;

    @AetherPluginInitializer
    public void init(AuthService auth) {
        injected = auth;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // Returning this sends the SDK's lifecycle callbacks to the overrides below.
        return this;
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void registerPlugin(String pluginId, Class<?> pluginClass, Object plugin) {
        // Only the id and the class's simple name are recorded; the plug-in instance itself is not
        // kept.
        calls.add("plugin " + pluginId + " " + pluginClass.getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        calls.add("created");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        calls.add("resumed");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        calls.add("destroyed");
    }

    /**
     * A plug-in of the probe service.
     */
    @AetherPlugin(id = "part", type = AetherPluginType.ServicePlugin, svc = "probe")
    public static class Part {
    }
}
