/*
 * Exercises MediationService end to end after a sign-in. It covers provider and placement caching,
 * preload and start with their listener events and telemetry, banner pop-ups, interval rules,
 * fallback between directives, and offline use of cached placements. A few tests call helper
 * classes directly: AetherBannerAd, WeightedShuffledList and ProviderSchema. Requests finish
 * asynchronously, so tests wait on the shared listener's event strings with waitFor, waitUntil or
 * settle before asserting.
 */
package com.dordenix.aether.plugin.mediation;

import static com.dordenix.aether.example.ExampleApp.settle;
import static com.dordenix.aether.example.ExampleApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.SdkTestCase;
import com.dordenix.aether.example.ExampleActivity;
import com.dordenix.aether.example.ExampleApp;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MediationServiceTest extends SdkTestCase {

    /**
     * Registers the shared listener so that mediation events appear in listener.events() next to
     * the sign-in events.
     */
    private MediationService mediation() throws Exception {
        MediationService mediation = (MediationService) AetherSDK.getService(MediationService.ID);
        mediation.registerListener(listener);
        return mediation;
    }

    @Test
    public void signInFetchesAndCachesTheProviders() throws Exception {
        // Signing in alone should trigger a providers fetch, which is written to providers.json in
        // the files directory.
        signIn();
        File cache = new File(activity.getFilesDir(), "providers.json");
        ExampleApp.waitUntil("providers", cache::exists, 10000);
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(cache.toPath())));
        // The cache keeps the response status next to the providers array.
        assertEquals(200, cached.getInt("status"));
        assertEquals("example-app", cached.getJSONArray("providers").getJSONObject(0).getJSONObject("tapdaq").getString("appid"));
        // The mediation URL kept in preferences is expected to equal the backend's base URL.
        assertEquals(backend.getUrl(), activity.getSharedPreferences("aether", Context.MODE_PRIVATE).getString("mediation_url", null));
    }

    @Test
    public void preloadAsksTheBackendAndCachesThePlacement() throws Exception {
        signIn();
        // Preloading caches the placement's response in placement_<id>.json.
        mediation().preloadEvent("reward", new JSONObject());
        waitFor(listener, "didPreload reward");
        assertTrue(new File(activity.getFilesDir(), "placement_reward.json").exists());
    }

    @Test
    public void startShowsTheAdAndConfirmsTheReward() throws Exception {
        signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("reward", null);
        waitFor(listener, "didPreload reward");
        mediation.startEvent("reward", null);
        waitFor(listener, "didStop reward");
        // subList(1, 5) skips the sign-in's onAuthenticated event and checks the next four events
        // in order.
        assertEquals(Arrays.asList("didPreload reward", "didStart reward", "didConfirmReward reward [50 coins]", "didStop reward"),
                listener.events().subList(1, 5));
        // Telemetry is posted asynchronously and may arrive in any order, so the test waits for
        // three events and compares their names as a set.
        ExampleApp.waitUntil("telemetry", () -> backend.getTelemetry().size() == 3, 10000);
        List<String> telemetry = new ArrayList<>();
        for (JSONObject event : backend.getTelemetry()) {
            telemetry.add(event.getString("event"));
        }
        assertEquals(new HashSet<>(Arrays.asList("mediation:start", "mediation:reward", "mediation:stop")), new HashSet<>(telemetry));
    }

    @Test
    public void bannerPopsUpReportsClicksAndIsDestroyedOnStop() throws Exception {
        signIn();
        MediationService mediation = mediation();
        // No preload was made first, so startEvent is expected to load before showing, and
        // didPreload arrives first.
        mediation.startEvent("banner", null);
        waitFor(listener, "didPreload banner");
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A click on the pop-up's content view should reach the listener as didClick.
        popup.getContentView().performClick();
        waitFor(listener, "didClick banner");
        mediation.stopEvent("banner");
        waitFor(listener, "didStop banner");
        // After stopEvent the pop-up is dismissed and the ad view is detached from its parent.
        assertFalse(popup.isShowing());
        assertEquals(null, popup.getContentView().getParent());
    }

    @Test
    public void bannerShownAgainAfterHideIsVisible() throws Exception {
        // This test needs only the activity: no sign-in and no backend.
        start();
        AetherBannerAd banner = new AetherBannerAd(activity);
        View adView = new View(activity);
        banner.setAdView(adView, "bottom");
        banner.show();
        // Hiding and then showing again must restore both the ad view's visibility and the pop-up.
        banner.hide();
        banner.show();
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void showingAnAdNoLongerReadyFailsThePlacement() throws Exception {
        signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("level_end", null);
        waitFor(listener, "didPreload level_end");
        // Two starts in a row on one preloaded ad. The second finds the ad no longer ready and is
        // reported as a NO_FILL failure, so didStart occurs only once.
        mediation.startEvent("level_end", null);
        mediation.startEvent("level_end", null);
        waitFor(listener, "didStop level_end");
        assertTrue(listener.received("didFailToPreload level_end " + MediationErrorCodes.NO_FILL + " Tapdaq Not Ready"));
        assertEquals(1, listener.count("didStart level_end"));
    }

    @Test
    public void cachedPlacementKeepsItsAgeAndAStartWhileItLoadsRuns() throws Exception {
        signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("level_end", null);
        waitFor(listener, "didPreload level_end");
        File cache = new File(activity.getFilesDir(), "placement_level_end.json");
        // Back-dates the cached placement by 90 seconds. The second preload should serve from the
        // cache without rewriting it, so the timestamp stays within 1000 ms of the back-dated
        // value.
        long aged = System.currentTimeMillis() - 90 * 1000;
        cache.setLastModified(aged);
        mediation.preloadEvent("level_end", null);
        assertTrue("served from the cache, which kept its age", cache.lastModified() <= aged + 1000);
        // A start issued right after that preload should still run through to didStop.
        mediation.startEvent("level_end", null);
        waitFor(listener, "didStop level_end");
    }

    @Test
    public void aLaterActivityServesOnceTheFirstIsCollected() throws Exception {
        signIn();
        MediationService mediation = mediation();
        // Clears, by reflection, the service's weak reference to its context, as though it had
        // been collected. A new activity created afterwards must let the service preload again.
        Field context = MediationServiceImpl.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        ((WeakReference<?>) context.get(mediation)).clear();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        mediation.preloadEvent("video", null);
        waitFor(listener, "didPreload video");
    }

    @Test
    public void suppressedEventsLoadWithoutStarting() throws Exception {
        signIn();
        MediationService mediation = mediation();
        // While events are suppressed, startEvent only loads the ad: didPreload arrives but
        // didStart never does.
        mediation.suppressEvents(true);
        mediation.startEvent("video", null);
        waitFor(listener, "didPreload video");
        settle();
        assertFalse(listener.received("didStart video"));
        mediation.suppressEvents(false);
        mediation.startEvent("video", null);
        waitFor(listener, "didStop video");
    }

    @Test
    public void intervalRules() throws Exception {
        signIn();
        MediationService mediation = mediation();
        // Shared tail of both placements: one interstitial directive after the client rules.
        String ad = ",{\"tapdaq\":{\"adunit\":\"int-unit\",\"adtype\":\"interstitial\"}}]";
        // range picks a period between 2 and 3. persist uses a period of 2 and keeps its counter
        // in preferences.
        backend.setPlacement("range", new JSONArray("[{\"client\":{\"interval\":{\"min-period\":2,\"max-period\":3}}}" + ad));
        backend.setPlacement("persist", new JSONArray("[{\"client\":{\"interval\":{\"period\":2,\"persist\":true}}}" + ad));
        // every_other runs on the first and third starts and skips the second and fourth, and each
        // skipped start counts as a NO_FILL failure.
        assertEquals("[true, false, true, false]", runs(mediation, "every_other", 4).toString());
        assertEquals(2, listener.count("didFailToPreload every_other " + MediationErrorCodes.NO_FILL));
        assertEquals("[true, false]", runs(mediation, "range", 2).toString());
        SharedPreferences prefs = activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
        // The chosen period is stored as PERIOD_range. Both 2 and 3 fit the run pattern [true,
        // false].
        int period = prefs.getInt("PERIOD_range", 0);
        assertTrue(period == 2 || period == 3);
        // persist skips its first start and runs the second, leaving 1 saved under
        // INTERVAL_persist.
        assertEquals("[false, true]", runs(mediation, "persist", 2).toString());
        assertEquals(1, prefs.getInt("INTERVAL_persist", -1));
    }

    /**
     * Starts a placement the given number of times. For each start it records whether a new
     * didStop followed, by comparing the didStop count before and after settle.
     */
    private List<Boolean> runs(MediationService mediation, String placement, int times) throws Exception {
        List<Boolean> runs = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            int stops = listener.count("didStop " + placement);
            mediation.startEvent(placement, null);
            settle();
            runs.add(listener.count("didStop " + placement) > stops);
        }
        return runs;
    }

    @Test
    public void failedDirectivesFallBackToTheNextOne() throws Exception {
        signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("fallback", null);
        waitFor(listener, "didPreload fallback");
        int preloads = 0;
        // Two "preload fallback" log lines mean the first directive failed and the next one was
        // tried.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AetherSDK#Tapdaq")) {
            preloads += item.msg.equals("preload fallback") ? 1 : 0;
        }
        assertEquals(2, preloads);
        // When every directive fails, the placement reports NO_FILL.
        mediation.preloadEvent("nofill", null);
        waitFor(listener, "didFailToPreload nofill " + MediationErrorCodes.NO_FILL);
    }

    @Test
    public void weightedShuffleKeepsEveryItemAndFavoursHeavyOnes() {
        List<String> items = Arrays.asList("light", "heavy", "never");
        WeightedShuffledList<String> list = new WeightedShuffledList<>(items, new WeightedShuffledList.WeightFunc<String>() {
            @Override
            public double weight(String item) {
                // Weights are 9 for heavy, 1 for light and 0 for never.
                return item.equals("heavy") ? 9 : item.equals("light") ? 1 : 0;
            }
        });
        int heavyFirst = 0;
        for (int i = 0; i < 1000; i++) {
            List<String> order = list.shuffle();
            assertEquals(new HashSet<>(items), new HashSet<>(order));
            // A zero-weight item is expected to come last in every shuffle.
            assertEquals("never", order.get(2));
            heavyFirst += order.get(0).equals("heavy") ? 1 : 0;
        }
        // With weights 9 and 1, heavy should lead about 90% of 1000 shuffles, near 900. The bounds
        // of 800 and 980 leave room for chance.
        assertTrue("heavy first " + heavyFirst + " times", heavyFirst > 800 && heavyFirst < 980);
    }

    @Test
    public void rewardsStopAtTheFirstMalformedEntry() throws Exception {
        // The second reward lacks qty, so parsing stops there, and the valid third reward is
        // dropped as well.
        ProviderSchema schema = new ProviderSchema(new JSONObject("{\"rewards\":[{\"type\":\"coins\",\"qty\":5},{\"type\":\"gems\"},{\"type\":\"keys\",\"qty\":1}]}"));
        assertEquals("[5 coins]", schema.getRewards().toString());
        // A schema with no rewards key gives an empty list rather than an error.
        assertTrue(new ProviderSchema(new JSONObject()).getRewards().isEmpty());
    }

    @Test
    public void backendErrorsReachListeners() throws Exception {
        signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("missing", null);
        // The backend's error code and message for an unknown placement should reach the listener
        // unchanged.
        waitFor(listener, "didFailToPreload missing 300002 Unknown placement: missing");
        backend.stop();
        mediation.preloadEvent("video", null);
        // With the backend down, the listener gets code 1000003 with the message "Network Error.".
        waitFor(listener, "didFailToPreload video 1000003 Network Error.");
        backend.start();
    }

    @Test
    public void offlineServesCachedPlacementsOfAnyAge() throws Exception {
        AuthService auth = signIn();
        MediationService mediation = mediation();
        mediation.preloadEvent("reward", null);
        waitFor(listener, "didPreload reward");
        // Ages the cached placement by an hour.
        new File(activity.getFilesDir(), "placement_reward.json").setLastModified(System.currentTimeMillis() - 3600 * 1000);
        backend.stop();
        auth.authenticate(ExampleApp.API_KEY, ExampleApp.SECRET, ExampleApp.SERVICES, null);
        // The failed sign-in, with status 0, shows the SDK cannot reach the backend before the
        // preload is tried.
        waitFor(listener, "onAuthenticationFailed 0");
        mediation.preloadEvent("reward", null);
        // The preload should still succeed from the hour-old cache, giving a second didPreload.
        ExampleApp.waitUntil("cached preload", () -> listener.count("didPreload reward") == 2, 10000);
        backend.start();
    }
}
