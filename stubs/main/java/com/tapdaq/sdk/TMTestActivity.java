/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: the activity that
 * Tapdaq.startTestActivity opens, empty here.
 */
package com.tapdaq.sdk;

import android.app.Activity;

public class TMTestActivity extends Activity {
}
