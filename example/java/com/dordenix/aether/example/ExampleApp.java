/*
 * Runs the example activity end to end under Robolectric and prints what each SDK call gives back.
 * It looks up the registered services, tries locale and analytics, then starts an in-process
 * BackendStandIn and takes the auth and mediation services through sign-in, renewal, preloads,
 * starts, suppression, fallback, interval rules, banner, crosspromo, debug and offline caching.
 * Results arrive asynchronously through one ExampleListener registered with both services. waitFor
 * and waitUntil poll that listener while running the main looper, so callbacks posted to the main
 * thread get delivered. The sections must run in order: later ones rely on the signed-in account
 * and the cached files that earlier ones leave.
 */
package com.dordenix.aether.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AetherIdentityType;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.standin.BackendStandIn;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app in its host, Robolectric, against the backend stand-in, and prints what
 * each SDK call returned. Run it with: mvn -B -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Key and secret that exampleBackend registers for the app and that run sends with each
     * sign-in; the wrong-secret case differs from these in the secret only.
     */
    public static final String API_KEY = "example-api-key";
    public static final String SECRET = "example-secret";
    /**
     * Services requested on every authenticate call in run.
     */
    public static final String[] SERVICES = {"mediation", "telemetry"};

    /**
     * @return a backend stand-in that knows the example app, issues tokens for 20 seconds and
     * serves the example's ad providers and placements.
     */
    public static BackendStandIn exampleBackend() throws Exception {
        // With a 20-second token life, AetherToken.shouldReauth turns true about 10 s after issue,
        // which is the renewal that run waits for.
        BackendStandIn backend = new BackendStandIn(20);
        backend.addApp(API_KEY, "com.dordenix.aether.example", SECRET);
        // One provider entry; run later prints the providers.json the SDK caches during mediation
        // set-up.
        backend.setProviders(new JSONArray("[{\"tapdaq\":{\"appid\":\"example-app\",\"key\":\"example-client-key\"}}]"));
        // The only directive of "reward" carries a 50-coin reward, and the telemetry that run
        // prints includes a rewards array.
        placement(backend, "reward", "{\"tapdaq\":{\"adunit\":\"rv-unit\",\"adtype\":\"rvideo\",\"weight\":2,\"rewards\":[{\"type\":\"coins\",\"qty\":50}]}}");
        placement(backend, "level_end", "{\"tapdaq\":{\"adunit\":\"int-unit\",\"adtype\":\"interstitial\"}}");
        // Three directives that differ in provider key, ad unit (the second one is empty) and
        // weight (5, 3 and 0); run still expects "fallback" to preload.
        placement(backend, "fallback", "{\"unity\":{\"adunit\":\"u1\",\"adtype\":\"video\",\"weight\":5}}",
                "{\"tapdaq\":{\"adunit\":\"\",\"adtype\":\"video\",\"weight\":3}}",
                "{\"tapdaq\":{\"adunit\":\"vid-unit\",\"adtype\":\"video\",\"weight\":0}}");
        // Both directives have an empty ad unit, and run expects didFailToPreload for this
        // placement.
        placement(backend, "nofill", "{\"tapdaq\":{\"adunit\":\"\",\"adtype\":\"video\"}}",
                "{\"tapdaq\":{\"adunit\":\"\",\"adtype\":\"interstitial\"}}");
        // A "client" directive with interval period 2 comes before the ad directive; run starts
        // this placement four times and prints which starts ran.
        placement(backend, "every_other", "{\"client\":{\"interval\":{\"period\":2}}}",
                "{\"tapdaq\":{\"adunit\":\"int-unit-2\",\"adtype\":\"interstitial\"}}");
        // Each remaining placement has one directive, told apart by adtype (banner, video,
        // crosspromo, debug), and matches the section of run that uses it.
        placement(backend, "banner", "{\"tapdaq\":{\"adunit\":\"banner-unit\",\"adtype\":\"banner\",\"pos\":\"top\"}}");
        placement(backend, "video", "{\"tapdaq\":{\"adunit\":\"vid-unit-2\",\"adtype\":\"video\"}}");
        placement(backend, "crosspromo", "{\"tapdaq\":{\"adunit\":\"more-apps\",\"adtype\":\"crosspromo\"}}");
        placement(backend, "debug", "{\"tapdaq\":{\"adunit\":\"test\",\"adtype\":\"debug\"}}");
        // Started only after every app, provider and placement is set, because auth reaches it
        // through getUrl right after this returns.
        backend.start();
        return backend;
    }

    /**
     * Wraps the directives in brackets, joined by commas, so each string must be one whole JSON
     * object. For example, {"a":1} and {"b":2} become [{"a":1},{"b":2}], and no directives give
     * [].
     */
    private static void placement(BackendStandIn backend, String id, String... directives) throws Exception {
        backend.setPlacement(id, new JSONArray("[" + String.join(",", directives) + "]"));
    }

    @Test
    public void run() throws Exception {
        // setup() creates, starts and resumes the activity. Services are loaded only with the
        // first activity (AetherSDKTest checks this), so this must come before any getService
        // call.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();

        print("== Start");
        for (String name : new String[]{"auth", "analytics", "locale", "mediation"}) {
            print(name + " -> " + AetherSDK.getService(name).getClass().getName());
        }
        // An unknown name throws ServiceNotFoundException; the exception is printed here instead
        // of failing the run.
        try {
            AetherSDK.getService("billing");
        } catch (ServiceNotFoundException e) {
            print("billing -> " + e);
        }

        print("== Locale");
        LocaleService locale = (LocaleService) AetherSDK.getService("locale");
        // getCurrentLocale reads the JVM default locale. A locale with no country, such as "de",
        // comes back with the US country, giving "de-US".
        Locale.setDefault(Locale.FRANCE);
        print("fr_FR -> " + locale.getCurrentLocale());
        Locale.setDefault(new Locale("de"));
        print("de -> " + locale.getCurrentLocale());

        print("== Analytics");
        AnalyticsService analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
        // The map key names the analytics provider and the value is its session key. The agent's
        // output is read back from the log through ShadowLog, which captures android.util.Log in
        // Robolectric.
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

        print("== Sign in");
        // The backend is started only here, because the sign-in and mediation sections are the
        // first that need it.
        BackendStandIn backend = exampleBackend();
        ExampleListener listener = new ExampleListener();
        AuthService auth = (AuthService) AetherSDK.getService(AuthService.ID);
        MediationService mediation = (MediationService) AetherSDK.getService(MediationService.ID);
        // Both listeners are registered and the endpoint is redirected before the first
        // authenticate call, so no callback is missed and no request goes to the default endpoint.
        mediation.registerListener(listener);
        auth.overrideEndpoint(backend.getUrl());
        auth.registerListener(listener);
        print("first sign-in (the client version is registered on the way):");
        // A null identity signs in anonymously. The account UID kept in SharedPreferences "aether"
        // under "aether-uid" is printed next to getAccount's UID.
        auth.authenticate(API_KEY, SECRET, SERVICES, null);
        waitFor(listener, "onAuthenticated");
        print("account UID " + auth.getAccount().getUID() + ", kept in SharedPreferences aether: "
                + activity.getSharedPreferences("aether", Context.MODE_PRIVATE).getString("aether-uid", null));
        print("sign-in with a user name and password:");
        // A sign-in while already signed in is reported as onAuthenticationRenewed, not
        // onAuthenticated.
        auth.authenticate(API_KEY, SECRET, SERVICES, new AetherIdentity(AetherIdentityType.USERPW, "alice", "wonderland"));
        waitFor(listener, "onAuthenticationRenewed");
        print("signed in as " + auth.getAccount().getUID());
        print("sign-in with a wrong secret:");
        auth.authenticate(API_KEY, "not-the-secret", SERVICES, null);
        // The listener writes the status code and then the error code, so this prefix requires
        // HTTP 401 with error 200005.
        waitFor(listener, "onAuthenticationFailed 401 200005");
        print("sign-in again as the kept account:");
        // The event count is taken before the call, and the wait below accepts any new event,
        // whether success or failure.
        int before = listener.events().size();
        auth.authenticate(API_KEY, SECRET, SERVICES, null);
        waitUntil("sign-in", () -> listener.events().size() > before, 15000);
        print("renewal, once half of the token's 20 s life has passed (up to 20 s):");
        // The baseline count matters because earlier renewals already satisfy a plain received()
        // check. The 30 s cap covers the roughly 10 s half-life of the token plus margin.
        int renewals = listener.count("onAuthenticationRenewed");
        waitUntil("renewal", () -> listener.count("onAuthenticationRenewed") > renewals, 30000);

        print("== Mediation set-up");
        File providers = new File(activity.getFilesDir(), "providers.json");
        print("providers.json cached: " + providers.exists());
        print("providers.json: " + new String(java.nio.file.Files.readAllBytes(providers.toPath())));
        // The provider SDK logs on its own tag once it is initialised, possibly after the file
        // above is written, so the first entry is awaited before it is read.
        waitUntil("Tapdaq", () -> !ShadowLog.getLogsForTag("Tapdaq").isEmpty(), 10000);
        print("Tapdaq log: " + ShadowLog.getLogsForTag("Tapdaq").get(0).msg);

        print("== Rewarded video");
        // The placement is preloaded first, so the start that follows plays an ad that is already
        // loaded. didStop marks the end of playback.
        mediation.preloadEvent("reward", new JSONObject());
        waitFor(listener, "didPreload reward");
        mediation.startEvent("reward", new JSONObject());
        waitFor(listener, "didStop reward");
        // At least three telemetry events are awaited before printing. optJSONArray yields null
        // for events without rewards, and that prints as "null".
        waitUntil("telemetry", () -> backend.getTelemetry().size() >= 3, 10000);
        for (JSONObject event : backend.getTelemetry()) {
            print("telemetry received: " + event.getString("event") + " " + event.optJSONArray("rewards"));
        }

        print("== Autostart, then suppressed");
        // startEvent without a preload loads the ad and then starts it; only didStop is awaited.
        mediation.startEvent("level_end", null);
        waitFor(listener, "didStop level_end");
        // While suppression is on, the video still preloads. settle gives a late didStart time to
        // arrive, so that its absence means something.
        mediation.suppressEvents(true);
        mediation.startEvent("video", null);
        waitFor(listener, "didPreload video");
        settle();
        print("video started while suppressed: " + listener.received("didStart video"));
        mediation.suppressEvents(false);
        print("the loaded video started once no longer suppressed:");
        // The second start uses the video loaded while suppressed; its didStop shows that it
        // played.
        mediation.startEvent("video", null);
        waitFor(listener, "didStop video");

        print("== Fallback and no fill");
        mediation.preloadEvent("fallback", null);
        waitFor(listener, "didPreload fallback");
        // Only the entry "preload fallback" is printed from the SDK's per-provider tag, to show
        // which provider handled the preload.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AetherSDK#Tapdaq")) {
            if (item.msg.equals("preload fallback")) {
                print("Tapdaq provider log: " + item.msg);
            }
        }
        mediation.preloadEvent("nofill", null);
        waitFor(listener, "didFailToPreload nofill");
        // "missing" was never configured on the backend, so its preload fails as well.
        mediation.preloadEvent("missing", null);
        waitFor(listener, "didFailToPreload missing");

        print("== Interval rule, period 2");
        for (int i = 1; i <= 4; i++) {
            // Counts are compared before and after each start, because received() would stay true
            // after the first didStart.
            int starts = listener.count("didStart every_other");
            mediation.startEvent("every_other", null);
            settle();
            print("start " + i + ": " + (listener.count("didStart every_other") > starts ? "ran" : "did not run"));
        }

        print("== Banner at the top");
        mediation.startEvent("banner", null);
        waitFor(listener, "didPreload banner");
        // The popup is taken before settle, right after the banner preloads.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settle();
        print("banner popup showing: " + (popup != null && popup.isShowing()));
        // A click on the ad view is reported to the listener as didClick.
        popup.getContentView().performClick();
        waitFor(listener, "didClick banner");
        mediation.stopEvent("banner");
        waitFor(listener, "didStop banner");
        // Prints whether the popup is still showing and whether the ad view still has a parent
        // after stopEvent.
        print("banner popup showing after stop: " + popup.isShowing() + ", ad view attached: " + (popup.getContentView().getParent() != null));

        print("== Crosspromo and debug");
        mediation.startEvent("crosspromo", null);
        waitFor(listener, "didPreload crosspromo");
        settle();
        // Only the provider log lines that contain "more apps" are printed for crosspromo.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapdaq")) {
            if (item.msg.contains("more apps")) {
                print("Tapdaq log: " + item.msg);
            }
        }
        mediation.startEvent("debug", null);
        waitFor(listener, "didPreload debug");
        settle();
        // getNextStartedActivity returns null when nothing was started, hence the null check
        // before reading the component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("debug started activity: " + (started == null ? null : started.getComponent().getClassName()));

        print("== Offline");
        // 3600 * 1000 ms moves the cached placement's modification time back one hour.
        File cached = new File(activity.getFilesDir(), "placement_reward.json");
        cached.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        print("placement_reward.json made an hour old; the backend stops");
        backend.stop();
        auth.authenticate(API_KEY, SECRET, SERVICES, null);
        // With the backend down there is no HTTP response, and the prefix matches status 0.
        waitFor(listener, "onAuthenticationFailed 0");
        int preloads = listener.count("didPreload reward");
        mediation.preloadEvent("reward", null);
        // The preload succeeds without a backend, so it is served from placement_reward.json
        // despite the file's age.
        waitUntil("cached placement", () -> listener.count("didPreload reward") > preloads, 15000);
        print("placement served from " + cached);

        // Ends the activity's lifecycle so that services receive the stop and destroy calls.
        controller.pause().stop().destroy();
    }

    /**
     * Runs the main looper, as the app's main thread would, until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time. The condition is checked before each round, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Fails the test with an AssertionError that names what was awaited.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // idleFor advances the main looper's clock by 50 ms and runs the tasks due in that
            // time. The short real sleep lets background threads, such as network ones, make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the listener received an event starting with the given text.
     */
    public static void waitFor(ExampleListener listener, String event) throws InterruptedException {
        // The listener matches events by prefix, and an earlier matching event satisfies the wait
        // at once. Repeated events are therefore awaited by count instead.
        waitUntil(event, () -> listener.received(event), 15000);
    }

    /**
     * Runs the main looper for half a second, so that pending work ends.
     */
    public static void settle() throws InterruptedException {
        // The condition turns true after 500 ms of wall time. The 1000 ms timeout leaves room, so
        // settle never fails in normal runs.
        long end = System.currentTimeMillis() + 500;
        waitUntil("time", () -> System.currentTimeMillis() > end, 1000);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
