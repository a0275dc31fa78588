/*
 * Hosts an ad view in a PopupWindow over the parent activity's decor view. setAdView stores the
 * view and position and queues popup creation. show, hide and destroy each run their work through
 * runOnUiThread, so every window change happens on the UI thread. show builds the popup itself if
 * none exists yet, and maps the position string to a Gravity value when it shows the popup.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Simple popup window host for AetherBannerAd views. Does not handle lifecycle events
 */
public class AetherBannerAd {
    private static final String LOG_TAG = "AetherBannerAd";

    private View mAdView;
    private PopupWindow mPopupWindow;
    private Activity mParentActivity;
    private String mPosition;

    /**
     * Constructor
     * @param parentActivity activity that hosts the popup window
     */
    public AetherBannerAd(Activity parentActivity)
    {
        mParentActivity = parentActivity;
    }

    /**
     * Call this before show, hide or destroy: those use mAdView, and hide and destroy also use
     * mPopupWindow, without checking for null.
     */
    public void setAdView(View adView, String position)
    {
        mAdView = adView;
        mPosition = position;
        createWindow();
    }

    public View getAdView() {
        return mAdView;
    }

    public void show() {
        showWindow();
    }

    public void hide() {
        // Dismissing keeps mPopupWindow, so a later show reuses the same popup instead of building
        // a new one.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.GONE);
                mPopupWindow.dismiss();
            }
        });
    }

    public void destroy() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPopupWindow.isShowing()) { mPopupWindow.dismiss(); }
                // Detaching the ad view from its parent lets the same view be added to another
                // container afterwards.
                ViewParent vp = mAdView.getParent();
                if(vp != null && vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(mAdView);
                }
            }
        });
    }

    /**
     * Calls PopupWindow's setWindowLayoutType by reflection. Any failure, such as the method being
     * absent, is only logged, and the popup keeps its default layout type.
     */
    private static void setPopUpWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType",
                    new Class[] { int.class });
            method.setAccessible(true);
            method.invoke(popupWindow, layoutType);
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    private void createWindow() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createWindowHelper();
            }
        });
    }

    private void createWindowHelper() {
        // Wrap-content sizing makes the popup match the ad view's measured size.
        mPopupWindow = new PopupWindow(mAdView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * Copy the parent window's system UI visibility onto the popup content and override the
         * popup window layout type via reflection, since the setter is not public.
         */
        mPopupWindow.getContentView().setSystemUiVisibility(
                mParentActivity.getWindow().getDecorView().getSystemUiVisibility());
        setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    }

    private void showWindow() {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mPopupWindow is still null if no creation has run yet; building it here avoids a
                // null dereference below.
                if(mPopupWindow == null) {
                    createWindowHelper();
                }
                // Position strings that match no case, such as "middle", fall back to bottom
                // center.
                int location = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                switch(mPosition) {
                    case "bottom":
                        location = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    case "bottomLeft":
                        location = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    case "bottomRight":
                        location = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    case "top":
                        location = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                    case "topLeft":
                        location = Gravity.TOP | Gravity.LEFT;
                        break;
                    case "topRight":
                        location = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case "center":
                        location = Gravity.CENTER;
                        break;
                }
                // A view hidden by hide() is shown again.
                mAdView.setVisibility(View.VISIBLE);
                // The popup is anchored at the decor view's root with zero offsets, so the gravity
                // alone decides where it sits in the activity window.
                mPopupWindow.showAtLocation(mParentActivity.getWindow().getDecorView().getRootView(),
                        location, 0, 0);
            }
        });
    }
}
