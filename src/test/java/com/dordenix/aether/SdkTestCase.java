package com.dordenix.aether;

import com.dordenix.aether.example.ExampleActivity;
import com.dordenix.aether.example.ExampleApp;
import com.dordenix.aether.example.ExampleListener;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.standin.BackendStandIn;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app: its Application bootstraps the SDK, and start() creates its activity.
 * After each test the SDK instance is dropped, so that the next test's Application bootstraps a
 * new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected ActivityController<ExampleActivity> controller;
    protected ExampleActivity activity;
    protected final ExampleListener listener = new ExampleListener();
    protected BackendStandIn backend;

    protected void start() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Starts the app and the example's backend stand-in, and signs in.
     */
    protected AuthService signIn() throws Exception {
        return signIn(ExampleApp.exampleBackend());
    }

    protected AuthService signIn(BackendStandIn backend) throws Exception {
        start();
        this.backend = backend;
        AuthService auth = (AuthService) AetherSDK.getService(AuthService.ID);
        auth.overrideEndpoint(backend.getUrl());
        auth.registerListener(listener);
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, ExampleApp.SERVICES, null);
        ExampleApp.waitFor(listener, "onAuthenticated");
        return auth;
    }

    @After
    public void dropSdk() throws Exception {
        if (backend != null) {
            ((AuthService) AetherSDK.getService(AuthService.ID)).clearListeners();
            backend.stop();
        }
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
