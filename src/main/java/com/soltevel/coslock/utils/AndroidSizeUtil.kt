package com.soltevel.coslock.utils

import android.content.Context
import android.content.res.Resources

object AndroidSizeUtil {

    /**
     * dp to whole pixels, rounded, at the density of context (the system's when context is null).
     */
    fun dp2px(context: Context?, dp: Float): Int {
        val density = (context?.resources ?: Resources.getSystem()).displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Height of the status bar in pixels, 0 when the system does not say.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
