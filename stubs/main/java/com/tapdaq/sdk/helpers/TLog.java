/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.helpers;

import android.util.Log;

/**
 * The SDK's log; debug lines are written once the level is DEBUG.
 */
public class TLog {
    private static TLogLevel sLevel = null;

    public static void setLoggingLevel(TLogLevel level) {
        sLevel = level;
    }

    public static void debug(String msg) {
        if (sLevel == TLogLevel.DEBUG) {
            Log.d("Tapdaq", msg);
        }
    }
}
