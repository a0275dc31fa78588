package com.dordenix.aether.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The example app's screen; a banner ad pops up over it.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
