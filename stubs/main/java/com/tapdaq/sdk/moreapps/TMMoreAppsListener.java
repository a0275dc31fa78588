/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.moreapps;

public class TMMoreAppsListener {
    public void didLoad() {
    }
}
