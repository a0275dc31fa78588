package com.dordenix.aether.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.locale.LocaleService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app in its host, Robolectric, and prints what each SDK call returned.
 * Run it with: mvn -B -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();

        print("pkg " + controller.get().getPackageName() + " app " + controller.get().getApplication().getClass() + " ver " + controller.get().getPackageManager().getPackageInfo(controller.get().getPackageName(), 0).versionName);
        print("== Start");
        for (String name : new String[]{"auth", "analytics", "locale", "mediation"}) {
            print(name + " -> " + AetherSDK.getService(name).getClass().getName());
        }
        try {
            AetherSDK.getService("billing");
        } catch (ServiceNotFoundException e) {
            print("billing -> " + e);
        }

        print("== Locale");
        LocaleService locale = (LocaleService) AetherSDK.getService("locale");
        Locale.setDefault(Locale.FRANCE);
        print("fr_FR -> " + locale.getCurrentLocale());
        Locale.setDefault(new Locale("de"));
        print("de -> " + locale.getCurrentLocale());

        print("== Analytics");
        AnalyticsService analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
        Map<String, String> session = new HashMap<>();
        session.put("flurry", "EXAMPLE_FLURRY_KEY");
        analytics.startSession(session);
        analytics.logEvent("level_start");
        Map<String, String> props = new HashMap<>();
        props.put("level", "3");
        props.put("score", "1200");
        analytics.logEvent("level_end", props);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            print("Flurry log: " + item.msg);
        }

        controller.pause().stop().destroy();
    }

    /**
     * Runs the main looper, as the app's main thread would, until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
