/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: a banner is a plain coloured
 * view of the requested size that reports its load, and a click on it.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.TMAdSize;

public class TMBannerAdView extends View {

    public TMBannerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    public void load(Activity activity, TMAdSize size, final TMAdListener listener) {
        float density = getResources().getDisplayMetrics().density;
        int width = size.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(size.width * density);
        setLayoutParams(new ViewGroup.LayoutParams(width, Math.round(size.height * density)));
        setMinimumHeight(Math.round(size.height * density));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.didClick();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.didLoad();
            }
        });
    }

    public void destroy(Context context) {
        setOnClickListener(null);
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
