/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

/**
 * Told of an ad's load, display, click, close and reward.
 */
public class TMAdListener {
    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didDisplay() {
    }

    public void didClick() {
    }

    public void didClose() {
    }

    public void didComplete() {
    }

    public void didVerify(String location, String reward, Double value) {
    }

    public void didRewardFail(TMAdError error) {
    }

    public void onUserDeclined() {
    }
}
