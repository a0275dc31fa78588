/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: only the members that
 * the SDK calls. A session is started for an API key, and each event is recorded with its
 * parameters in the Android log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private static String sApiKey = null;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sApiKey == null) {
            Log.w(LOG_TAG, "No session: event dropped: " + eventId);
        } else {
            Log.i(LOG_TAG, "Event " + eventId + (parameters == null ? "" : " " + parameters) + " (key " + sApiKey + ")");
        }
    }

    /**
     * Starts the agent's session.
     */
    public static class Builder {
        private FlurryAgentListener mListener = null;
        private int mLogLevel = Log.WARN;
        private boolean mLogEnabled = false;

        public Builder withLogEnabled(boolean enabled) {
            mLogEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            mLogLevel = level;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            mListener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (apiKey == null || apiKey.isEmpty()) {
                throw new IllegalArgumentException("API key not specified");
            }
            sApiKey = apiKey;
            if (mLogEnabled) {
                Log.println(mLogLevel, LOG_TAG, "Session started for key " + apiKey + " in " + context.getPackageName());
            }
            if (mListener != null) {
                mListener.onSessionStarted();
            }
        }
    }
}
