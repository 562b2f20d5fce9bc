// Stand-in for ImmersionBar 2.x's com.gyf.barlibrary.ImmersionBar (ImmersionBar 2.x is not served
// by any registry): makes an Activity's status bar immersive as asked: content drawn under a
// transparent status bar, dark status-bar icons when asked (or, where the system cannot darken
// them, a status bar darkened by the given alpha), content fitting the system windows or not,
// resizing for the keyboard, and drawing under the navigation bar (fullScreen).
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class ImmersionBar {

    private final Activity mActivity;
    private boolean statusBarDarkFont = false;
    private float statusBarAlpha = 0.0f;
    private boolean fitsSystemWindows = false;
    private boolean keyboardEnable = false;
    private boolean fullScreen = false;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("Activity不能为null");
        return new ImmersionBar(activity);
    }

    /** Dark status-bar icons; statusAlpha darkens the bar where the system cannot darken the icons. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        statusBarDarkFont = isDarkFont;
        statusBarAlpha = Math.max(0f, Math.min(1f, statusAlpha));
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    /** Content drawn under the navigation bar too. */
    public ImmersionBar fullScreen(boolean isFullScreen) {
        fullScreen = isFullScreen;
        return this;
    }

    public void init() {
        Window window = mActivity.getWindow();
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int statusBarColor = Color.TRANSPARENT;
        if (statusBarDarkFont) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                statusBarColor = Color.argb((int) (statusBarAlpha * 255), 0, 0, 0);
            }
        }
        window.setStatusBarColor(statusBarColor);
        if (fullScreen) {
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        window.getDecorView().setSystemUiVisibility(uiFlags);

        ViewGroup content = window.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(fitsSystemWindows);
            root.requestApplyInsets();
        }
        if (keyboardEnable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
