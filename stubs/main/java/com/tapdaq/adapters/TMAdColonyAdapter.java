/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.adapters;

import android.content.Context;

/**
 * Adapter for an ad network; the stand-in mediates no network, so it only takes part in
 * registration.
 */
public class TMAdColonyAdapter {
    public TMAdColonyAdapter(Context context) {
    }
}
