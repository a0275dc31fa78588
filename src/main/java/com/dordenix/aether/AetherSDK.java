package com.dordenix.aether;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Main entry point to the SDK. Initializes all Plugin Services and detects
 * all annotated plugins within the application artifact.
 */
public class AetherSDK implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "aether";
    /**
     * Single instance created by bootstrap; while it is null, getService reports every name as not
     * found.
     */
    private static AetherSDK _instance = null;

    private HashMap<String,AetherServicePlugin> mServices = new HashMap<>();
    /**
     * Keyed as parentId + ":.:" + pluginId, holding the plugin class and its instance. The map
     * only lives until injectDependencies hands each entry to its service and clears it.
     */
    private HashMap<String,AbstractMap.SimpleEntry<Class<?>,Object>> mServicePlugins = new HashMap<>();
    private RequestQueue mRequestQueue;

    private boolean initialized = false;

    private AetherSDK() {
    }

    /**
     * Registers the SDK for activity lifecycle callbacks. Plugins annotated with {@link AetherPlugin}
     * are detected and loaded when the first activity is created.
     * @param appContext - The context provided by the running app.
     */
    public static void bootstrap(Context appContext) {
        // Later bootstrap calls are ignored, so the callbacks are registered only once. The cast
        // requires the Application object itself; an Activity context throws ClassCastException.
        if(_instance == null) {
            _instance = new AetherSDK();
            ((Application) appContext).registerActivityLifecycleCallbacks(_instance);
        }
    }

    /**
     * Returns an instance of a running service.
     * @param serviceName - The name of the service you want to call.
     * @return - An instance of a {@link AetherServicePlugin}.
     */
    public static AetherServicePlugin getService(String serviceName) throws ServiceNotFoundException {
        // Services are only loaded when the first activity is created, so every lookup before that
        // throws.
        if(_instance == null || !_instance.mServices.containsKey(serviceName))
            throw new ServiceNotFoundException(serviceName + " not found.");

        return _instance.mServices.get(serviceName);
    }

    /**
     * Registered for all activity lifecycle callbacks to ensure they get called via services and plugins.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The network must start before loadPlugins, because registerService hands mRequestQueue
        // to each service as it is created.
        if(!this.initialized) {
            this.initNetwork(activity);
            this.loadPlugins(activity);
            this.initialized = true;
        }

        // This runs after loading, so services loaded just now also receive the first activity's
        // creation.
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for(AetherServicePlugin service : this.mServices.values()) {
            Application.ActivityLifecycleCallbacks listener = service.getActivityListener();
            if(listener != null) {
                listener.onActivityDestroyed(activity);
            }
        }
    }

    private void initNetwork(Context ctx) {
        // Volley's disk cache is capped at 1024 * 1024 = 1,048,576 bytes.
        Cache cache = new DiskBasedCache(ctx.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
    }

    /**
     * Scan the classpath and load all designated plugins.
     * These can be plugins for services or standalone services.
     */
    private void loadPlugins(Context appContext) {
        Log.i(LOG_TAG, "Aether SDK is loading plugins... ");
        DexFile dex = null;
        try {
            // Entries are lowercased before this comparison, so this prefix must stay all
            // lowercase. For example,
            // "com.dordenix.aether.plugin.analytics.AnalyticsServiceImpl" matches.
            String pluginCP = "com.dordenix.aether.plugin";
            // Lists the class names in the app's primary APK only.
            dex = new DexFile(appContext.getApplicationInfo().sourceDir);
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Enumeration<String> entries = dex.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement();
                try {
                    if (entry.toLowerCase().startsWith(pluginCP)) {
                        Class<?> clazz = classLoader.loadClass(entry);
                        AetherPlugin pluginAnnotation = clazz.getAnnotation(AetherPlugin.class);
                        if (pluginAnnotation != null) {
                            if (pluginAnnotation.type() == AetherPluginType.Service) {
                                this.registerService(pluginAnnotation.id(), clazz);
                            } else if (pluginAnnotation.type() == AetherPluginType.ServicePlugin) {
                                this.registerServicePlugin(pluginAnnotation.id(), pluginAnnotation.svc(), clazz);
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A class that fails to load is skipped, and scanning continues.
                    Log.w(LOG_TAG, "Error loading class " + entry, e);
                }
            }
            // Allow services and plugins to linkup their dependencies.
            this.injectDependencies();
        } catch (IOException e) {
            // An IOException here skips injectDependencies as well, so no initializers run and no
            // plugins are attached.
            Log.e(LOG_TAG, "Error loading plugins... some services will be unavailable.", e);
        } finally {
            // The dex file is closed whether the scan succeeded or not.
            if (dex != null) {
                try { dex.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Register a new service to the SDK.
     * Services must implement the {@link AetherServicePlugin} contract.
     *
     * @param serviceName - String name of the service to register.
     * @param clazz - The class of the service.
     */
    private void registerService(String serviceName, Class<?> clazz) {
        try {
            // The first class scanned with a given id wins, in dex entry order. Later classes with
            // that id are dropped.
            if(!this.mServices.containsKey(serviceName)) {
                Log.i(LOG_TAG, "Registering Aether Service " + serviceName);
                // Needs an accessible no-arg constructor. Any failure, including a class that does
                // not implement AetherServicePlugin, is logged and the service is skipped.
                AetherServicePlugin plugin = (AetherServicePlugin)clazz.newInstance();
                mServices.put(serviceName, plugin);
                // The service is already in the map, so it stays registered even if this call
                // throws.
                plugin.setRequestQueue(mRequestQueue);
            } else {
                Log.w(LOG_TAG, "Skipping duplicate service " + serviceName);
            }
        } catch(Exception e) {
            Log.w(LOG_TAG, "Error loading service " + serviceName, e);
        }
    }

    /**
     * Register a new plugin for a service into the SDK.
     *
     * @param pluginId - Plugin id to register
     * @param parentId - Parent service for this plugin to attach to.
     * @param clazz - The class to instantiate for the plugin.
     */
    private void registerServicePlugin(String pluginId, String parentId,  Class<?> clazz) {
        try {
            // For example, parent "analytics" and plugin "p1" give "analytics:.:p1". The split in
            // injectDependencies depends on neither id containing the separator.
            String hashKey = parentId + ":.:" + pluginId;
            if(!this.mServicePlugins.containsKey(hashKey)) {
                Log.i(LOG_TAG, "Registering plugin " + hashKey);
                Object plugin = clazz.newInstance();
                mServicePlugins.put(hashKey, new AbstractMap.SimpleEntry<Class<?>, Object>(clazz, plugin));
            } else {
                Log.w(LOG_TAG, "Skipping duplicate service plugin " + hashKey);
            }
        } catch(Exception e) {
            Log.w(LOG_TAG, "Error loading service plugin " + pluginId + " of service " + parentId, e);
        }
    }

    /**
     * Perform Dependency Injections on all indexed services and plugins.
     */
    private void injectDependencies() {
        // All initializers run, services first and then plugins, before any plugin is attached to
        // its service.
        for(AetherServicePlugin service : mServices.values()) {
            runInitializerMethod(service);
        }
        for(AbstractMap.SimpleEntry<Class<?>, Object> plugin : mServicePlugins.values()) {
            runInitializerMethod(plugin.getValue());
        }

        for(String key : mServicePlugins.keySet()) {
            AbstractMap.SimpleEntry<Class<?>, Object> value = mServicePlugins.get(key);
            String keyTuple[] = key.split(":.:");
            String parentId = keyTuple[0];
            String pluginId = keyTuple[1];
            // Plugins whose parent service was not loaded are dropped without a log.
            if(this.mServices.containsKey(parentId)) {
                mServices.get(parentId).registerPlugin(pluginId, value.getKey(), value.getValue());
            }
        }

        // After this, plugins are reachable only through the services they were attached to.
        mServicePlugins.clear();
    }

    /**
     * Handle dependency injections, these can be either Services or Plugins.
     * @param target - The target plugin or service that needs to be initialized.
     */
    private void runInitializerMethod(Object target) {
        // Only methods declared on the target's own class are checked, not inherited ones. Only
        // the first annotated method found is run.
        final Class<?> clazz = target.getClass();
        final Method[] methods = clazz.getDeclaredMethods();
        for(Method method : methods) {
            if(method.getAnnotation(AetherPluginInitializer.class) != null) {
                Class<?>[] paramClasses = method.getParameterTypes();
                Object[] params = new Object[paramClasses.length];
                // Each parameter gets a loaded service assignable to its type. If several match,
                // the last one iterated wins; if none match, null is passed.
                for(int i = 0; i < paramClasses.length; i++) {
                    Class<?> paramClass = paramClasses[i];
                    for(AetherServicePlugin service : mServices.values()) {
                        if(paramClass.isAssignableFrom(service.getClass())) {
                            params[i] = service;
                        }
                    }
                }
                try{
                    // A failing initializer is rethrown unchecked and propagates out of
                    // onActivityCreated. This is unlike registration errors, which are only
                    // logged, and initialized stays false.
                    method.invoke(target, params);
                } catch(Exception e) {
                    throw new RuntimeException("Unable to call initializer", e);
                }
                break;
            }
        }
    }
}
