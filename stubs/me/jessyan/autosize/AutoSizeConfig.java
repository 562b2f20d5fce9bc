// Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSizeConfig (AutoSize is not served by any
// registry): the adaptation settings. The design size comes, as with the real library, from the
// manifest's <meta-data android:name="design_width_in_dp"> / "design_height_in_dp". It is set up
// with the Application by InitProvider (registered in the manifest, as the real library's manifest
// does), or else when the first screen is adapted (see AutoSize).
package me.jessyan.autosize;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import me.jessyan.autosize.unit.UnitsManager;
import me.jessyan.autosize.utils.ScreenUtils;

/**
 * Holds the shared adaptation settings: the design size read from the manifest meta-data, the
 * screen size and the system density captured when init runs, and a font-scale listener.
 * AndroidAutoSize also registers ActivityLifecycleCallbacks, so every Activity is adapted when it
 * is created. This stub registers only ComponentCallbacks, so a screen is adapted only when it
 * calls AutoSize or AutoSizeCompat with a CustomAdapt. Its screen width and height are read once
 * in init and change only through the setters.
 */
public final class AutoSizeConfig {

    private static final String KEY_DESIGN_WIDTH_IN_DP = "design_width_in_dp";
    private static final String KEY_DESIGN_HEIGHT_IN_DP = "design_height_in_dp";

    private static volatile AutoSizeConfig sInstance;

    private Application mApplication;
    private final UnitsManager mUnitsManager = new UnitsManager();
    private float mInitDensity = -1;
    private float mInitScaledDensity;
    private int mDesignWidthInDp;
    private int mDesignHeightInDp;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean isBaseOnWidth = true;

    public static AutoSizeConfig getInstance() {
        if (sInstance == null) {
            synchronized (AutoSizeConfig.class) {
                if (sInstance == null) sInstance = new AutoSizeConfig();
            }
        }
        return sInstance;
    }

    private AutoSizeConfig() {
    }

    boolean isInitialized() {
        return mApplication != null;
    }

    AutoSizeConfig init(final Application application) {
        mApplication = application;
        readDesignSize(application);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        mInitDensity = displayMetrics.density;
        mInitScaledDensity = displayMetrics.scaledDensity;
        int[] screenSize = ScreenUtils.getScreenSize(application);
        mScreenWidth = screenSize[0];
        mScreenHeight = screenSize[1];
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                if (newConfig != null && newConfig.fontScale > 0) {
                    mInitScaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
                }
            }

            @Override
            public void onLowMemory() {
            }
        });
        return this;
    }

    private void readDesignSize(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                if (metaData.containsKey(KEY_DESIGN_WIDTH_IN_DP)) mDesignWidthInDp = metaData.getInt(KEY_DESIGN_WIDTH_IN_DP);
                if (metaData.containsKey(KEY_DESIGN_HEIGHT_IN_DP)) mDesignHeightInDp = metaData.getInt(KEY_DESIGN_HEIGHT_IN_DP);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Application getApplication() {
        return mApplication;
    }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        isBaseOnWidth = baseOnWidth;
        return this;
    }

    public boolean isBaseOnWidth() {
        return isBaseOnWidth;
    }

    public UnitsManager getUnitsManager() {
        return mUnitsManager;
    }

    public int getDesignWidthInDp() {
        if (mDesignWidthInDp <= 0) {
            throw new IllegalArgumentException("you must set " + KEY_DESIGN_WIDTH_IN_DP + " in your AndroidManifest file");
        }
        return mDesignWidthInDp;
    }

    public int getDesignHeightInDp() {
        if (mDesignHeightInDp <= 0) {
            throw new IllegalArgumentException("you must set " + KEY_DESIGN_HEIGHT_IN_DP + " in your AndroidManifest file");
        }
        return mDesignHeightInDp;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public AutoSizeConfig setScreenWidth(int screenWidth) {
        if (screenWidth > 0) mScreenWidth = screenWidth;
        return this;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public AutoSizeConfig setScreenHeight(int screenHeight) {
        if (screenHeight > 0) mScreenHeight = screenHeight;
        return this;
    }

    public float getInitDensity() {
        return mInitDensity;
    }

    public float getInitScaledDensity() {
        return mInitScaledDensity;
    }
}
