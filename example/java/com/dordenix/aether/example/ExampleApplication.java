package com.dordenix.aether.example;

import android.app.Application;

import com.dordenix.aether.AetherSDK;

/**
 * The example app: it bootstraps the SDK, which loads its services when the first activity is
 * created.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AetherSDK.bootstrap(this);
    }
}
