// Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSize (AutoSize is not served by any
// registry): sets the DisplayMetrics density of a screen (and of the application) so that the
// design size in dp fills the screen's width (or height); sp and the chosen subunit follow.
package me.jessyan.autosize;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CustomAdapt;
import me.jessyan.autosize.unit.UnitsManager;

/**
 * Rescales the DisplayMetrics density, densityDpi, scaledDensity and subunit xdpi so that the
 * design size in dp fills the screen. Unlike AndroidAutoSize, this stub leaves
 * Configuration.screenWidthDp and screenHeightDp unchanged. Until AutoSizeConfig has an
 * Application, convert changes nothing.
 */
public final class AutoSize {

    private AutoSize() {
    }

    public static void autoConvertDensityOfCustomAdapt(Activity activity, CustomAdapt customAdapt) {
        if (AutoSizeConfig.getInstance().getApplication() != activity.getApplication()) {
            AutoSizeConfig.getInstance().init(activity.getApplication());
        }
        convert(activity.getResources(), customAdapt);
    }

    /** Adapts these resources (and the application's) for the screen; nothing before the first screen was adapted. */
    static void convert(Resources resources, CustomAdapt customAdapt) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (!config.isInitialized()) return;
        boolean isBaseOnWidth = customAdapt.isBaseOnWidth();
        float sizeInDp = customAdapt.getSizeInDp();
        if (sizeInDp <= 0) sizeInDp = isBaseOnWidth ? config.getDesignWidthInDp() : config.getDesignHeightInDp();
        int screenSize = isBaseOnWidth ? config.getScreenWidth() : config.getScreenHeight();
        if (screenSize <= 0 || sizeInDp <= 0) return;

        UnitsManager units = config.getUnitsManager();
        float subunitsDesignSize = isBaseOnWidth ? units.getDesignWidth() : units.getDesignHeight();
        if (subunitsDesignSize <= 0) subunitsDesignSize = sizeInDp;

        float targetDensity = screenSize / sizeInDp;
        float scale = config.getInitDensity() > 0 ? config.getInitScaledDensity() / config.getInitDensity() : 1;
        float targetScaledDensity = targetDensity * scale;
        int targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        float targetXdpi = screenSize / subunitsDesignSize;

        setDensity(resources.getDisplayMetrics(), targetDensity, targetDensityDpi, targetScaledDensity, targetXdpi);
        setDensity(config.getApplication().getResources().getDisplayMetrics(),
                targetDensity, targetDensityDpi, targetScaledDensity, targetXdpi);
    }

    private static void setDensity(DisplayMetrics displayMetrics, float density, int densityDpi,
                                   float scaledDensity, float xdpi) {
        UnitsManager units = AutoSizeConfig.getInstance().getUnitsManager();
        if (units.isSupportDP()) {
            displayMetrics.density = density;
            displayMetrics.densityDpi = densityDpi;
        }
        if (units.isSupportSP()) {
            displayMetrics.scaledDensity = scaledDensity;
        }
        switch (units.getSupportSubunits()) {
            case PT:
                displayMetrics.xdpi = xdpi * 72f;
                break;
            case IN:
                displayMetrics.xdpi = xdpi;
                break;
            case MM:
                displayMetrics.xdpi = xdpi * 25.4f;
                break;
            default:
                break;
        }
    }
}
