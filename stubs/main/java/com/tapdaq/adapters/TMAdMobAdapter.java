/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for an ad network; the stand-in mediates no network, so it only keeps its test devices.
 */
public class TMAdMobAdapter {
    private List<String> mTestDevices = new ArrayList<>();

    public TMAdMobAdapter(Context context) {
    }

    public void setTestDevices(Context context, List<String> devices) {
        mTestDevices = new ArrayList<>(devices);
    }
}
