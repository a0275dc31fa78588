/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: only the members that
 * the SDK calls.
 */
package com.flurry.android;

/**
 * Told when a session has started.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
