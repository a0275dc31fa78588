/*
 * Records each auth and mediation callback as one text line. The line starts with the callback
 * name and then the placement or the codes, so the run's waits can match it by prefix. The event
 * list is written from the SDK's callback threads and read by the polling thread. record, events
 * and count all synchronize on the listener, and received goes through count.
 */
package com.dordenix.aether.example;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The example app's listener for sign-in and ad events: it prints each event and keeps it, one
 * line each, such as "didPreload reward".
 */
public class ExampleListener implements AuthService.Listener, MediationService.Listener {

    /**
     * Events are only appended, in order of arrival.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * @return the events received so far.
     */
    public synchronized List<String> events() {
        // Returns a copy, so callers can read its size or iterate it while callbacks keep adding
        // events.
        return new ArrayList<>(mEvents);
    }

    /**
     * @return how many events starting with the given text were received.
     */
    public synchronized int count(String prefix) {
        // Prefix matching lets a wait ignore trailing fields. For example, "onAuthenticationFailed
        // 401" matches "onAuthenticationFailed 401 200005 ref msg".
        int n = 0;
        for (String event : mEvents) {
            if (event.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return true once an event starting with the given text was received.
     */
    public boolean received(String prefix) {
        return count(prefix) > 0;
    }

    /**
     * Prints each event as it arrives, so the run's output shows callbacks interleaved with its
     * own lines.
     */
    private synchronized void record(String event) {
        System.out.println("  listener: " + event);
        mEvents.add(event);
    }

    @Override
    public void onAuthenticated(AetherAccount account) {
        record("onAuthenticated " + account.getUID());
    }

    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        record("onAuthenticationRenewed " + account.getUID());
    }

    @Override
    public void onAuthenticationFailed(int statusCode, long errorCode, String refId, String message) {
        // The fields come in this order: status, error code, reference id, message. Waits can
        // match on the leading ones.
        record("onAuthenticationFailed " + statusCode + " " + errorCode + " " + refId + " " + message);
    }

    @Override
    public void didPreload(Object provider, String placement, JSONObject data) {
        record("didPreload " + placement);
    }

    @Override
    public void didFailToPreload(Object provider, String placement, MediationError error) {
        // Records the error code and message, but not the HTTP status.
        record("didFailToPreload " + placement + " " + error.getCode() + " " + error.getMsg());
    }

    @Override
    public void didStart(Object provider, String placement, JSONObject placementData) {
        record("didStart " + placement);
    }

    @Override
    public void didStop(Object provider, String placement, JSONObject placementData) {
        record("didStop " + placement);
    }

    @Override
    public void didConfirmReward(Object provider, String placement, JSONObject placementData, List<RewardItem> rewardItems) {
        // The list prints through RewardItem.toString, for example "[50 coins]".
        record("didConfirmReward " + placement + " " + rewardItems);
    }

    @Override
    public void didFailReward(Object provider, String placement, MediationError error) {
        record("didFailReward " + placement + " " + error.getCode() + " " + error.getMsg());
    }

    @Override
    public void didFailToInit(Object provider, MediationError error) {
        // An init failure has no placement, so only the code and message follow the name.
        record("didFailToInit " + error.getCode() + " " + error.getMsg());
    }

    @Override
    public void didClick(Object provider, String placement, JSONObject data) {
        record("didClick " + placement);
    }
}
