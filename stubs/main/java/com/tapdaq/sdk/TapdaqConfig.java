/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Options of Tapdaq.initialize: the placement tags the app uses.
 */
public class TapdaqConfig {
    private final List<TapdaqPlacement> mPlacements = new ArrayList<>();

    public TapdaqConfig(Context context) {
    }

    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements) {
        mPlacements.addAll(Arrays.asList(placements));
        return this;
    }
}
