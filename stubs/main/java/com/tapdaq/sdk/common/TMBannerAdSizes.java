/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.common;

import com.tapdaq.sdk.model.TMAdSize;

/**
 * The common banner sizes, in dp.
 */
public class TMBannerAdSizes {
    public static final TMAdSize STANDARD = new TMAdSize(320, 50);
    public static final TMAdSize LARGE = new TMAdSize(320, 100);
    public static final TMAdSize MEDIUM_RECT = new TMAdSize(300, 250);
    public static final TMAdSize FULL = new TMAdSize(468, 60);
    public static final TMAdSize LEADERBOARD = new TMAdSize(728, 90);
    public static final TMAdSize SMART = new TMAdSize(-1, 50);
}
