/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk;

public enum CreativeType {
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE,
    VIDEO_INTERSTITIAL,
    REWARDED_VIDEO_INTERSTITIAL,
    SQUARE_MEDIUM
}
