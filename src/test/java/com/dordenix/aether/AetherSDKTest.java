/*
 * Checks the SDK's loading and dispatch, using SdkTestCase's start() and activity controller. It
 * covers these points: services are registered under their ids only once an activity exists; an
 * initializer receives the loaded services; plugins are attached before the first lifecycle call;
 * lifecycle calls reach service listeners; and analytics and locale behave as the example expects.
 */
package com.dordenix.aether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.analytics.AnalyticsServiceImpl;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.dordenix.aether.plugin.locale.LocaleServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationServiceImpl;
import com.dordenix.aether.plugin.probe.ProbeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AetherSDKTest extends SdkTestCase {

    @Test
    public void startLoadsServicesRunsInitializersAndAttachesPlugins() throws Exception {
        start();
        assertTrue(AetherSDK.getService("auth") instanceof AuthServiceImpl);
        assertTrue(AetherSDK.getService("analytics") instanceof AnalyticsServiceImpl);
        assertTrue(AetherSDK.getService("locale") instanceof LocaleServiceImpl);
        assertTrue(AetherSDK.getService("mediation") instanceof MediationServiceImpl);
        ProbeService probe = (ProbeService) AetherSDK.getService("probe");
        // assertSame shows that the initializer parameter received the same instance that
        // getService returns, not a copy.
        assertSame(AetherSDK.getService("auth"), probe.injected);
        assertTrue(probe.queue != null);
        // The plugin is registered before the probe sees its first lifecycle call, "created".
        assertEquals(Arrays.asList("plugin part Part", "created"), probe.calls.subList(0, 2));
        try {
            AetherSDK.getService("billing");
            fail("an unknown service was found");
        } catch (ServiceNotFoundException expected) {
            // The message is the requested name followed by " not found.".
            assertEquals("billing not found.", expected.getMessage());
        }
    }

    @Test(expected = ServiceNotFoundException.class)
    public void servicesAreLoadedOnlyWithTheFirstActivity() throws Exception {
        // Without start() no activity exists yet, so no service is registered and the lookup
        // throws.
        AetherSDK.getService("auth");
    }

    @Test
    public void lifecycleCallsReachServiceListeners() throws Exception {
        start();
        // The two "resumed" entries come from setup and the explicit resume. Pause and stop leave
        // no entries in the recorded calls.
        controller.pause().resume().pause().stop().destroy();
        ProbeService probe = (ProbeService) AetherSDK.getService("probe");
        assertEquals(Arrays.asList("created", "resumed", "resumed", "destroyed"), probe.calls.subList(1, 5));
    }

    @Test
    public void analyticsEventsReachFlurry() throws Exception {
        start();
        AnalyticsService analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
        analytics.startSession(Collections.singletonMap("flurry", "KEY1"));
        analytics.logEvent("open");
        analytics.logEvent("buy", Collections.singletonMap("item", "sword"));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            logged.add(item.msg);
        }
        // The first session was opened during start() with a different key. Later events carry the
        // key of the most recent session.
        assertEquals(Arrays.asList("Session started for key EXAMPLE_RESOURCE_KEY in com.dordenix.aether.example",
                "Session started for key KEY1 in com.dordenix.aether.example",
                "Event open (key KEY1)", "Event buy {item=sword} (key KEY1)"), logged);
    }

    @Test
    public void localeFallsBackToUS() throws Exception {
        start();
        LocaleService locale = (LocaleService) AetherSDK.getService("locale");
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr-FR", locale.getCurrentLocale());
        Locale.setDefault(new Locale("de"));
        // A locale without a country falls back to "US".
        assertEquals("de-US", locale.getCurrentLocale());
    }
}
