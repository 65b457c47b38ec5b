// Stand-in for UltimateBarX (com.zackratos.ultimatebarx): styles the status bar of an activity or a fragment's activity.
package com.zackratos.ultimatebarx.ultimatebarx.java;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

/**
 * Builder for the status bar: statusBar or statusBarOnly, then any of transparent, color,
 * fitWindow and light, then apply. The window always lays its content out behind the status bar,
 * which is painted in the chosen colour (transparent by default); fitWindow(true) pads the content
 * down by the bar's height instead (for a fragment, its view). light(true) gives dark icons for a
 * light bar. The navigation bar is not touched.
 */
public class UltimateBarX {
    private final Activity activity;
    private final Fragment fragment;
    private int color = Color.TRANSPARENT;
    private boolean fitWindow;
    private boolean light;

    private UltimateBarX(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static UltimateBarX statusBar(Activity activity) {
        return new UltimateBarX(activity, null);
    }

    public static UltimateBarX statusBar(Fragment fragment) {
        return new UltimateBarX(fragment.requireActivity(), fragment);
    }

    public static UltimateBarX statusBarOnly(Activity activity) {
        return new UltimateBarX(activity, null);
    }

    public UltimateBarX transparent() {
        color = Color.TRANSPARENT;
        return this;
    }

    public UltimateBarX color(int color) {
        this.color = color;
        return this;
    }

    public UltimateBarX fitWindow(boolean fitWindow) {
        this.fitWindow = fitWindow;
        return this;
    }

    public UltimateBarX light(boolean light) {
        this.light = light;
        return this;
    }

    public void apply() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        View root = fragment != null && fragment.getView() != null
                ? fragment.getView()
                : ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        if (root != null) {
            root.setFitsSystemWindows(fitWindow);
            root.requestApplyInsets();
        }
    }
}
