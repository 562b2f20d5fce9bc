package com.soltevel.coslock.utils

import android.os.Build
import java.io.File
import java.util.Locale
import java.util.TimeZone

/**
 * Checks of the environment the app runs in (root, emulator), used by BaseActivity.checkRunOnSys,
 * and the time values sent with every request.
 */
object AndroidCheckUtils {

    private val SU_PATHS = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/system/bin/.ext/su",
        "/system/usr/we-need-root/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/su/bin/su",
        "/vendor/bin/su",
        "/cache/su",
        "/data/su",
        "/dev/su"
    )

    private val ROOT_APPS = arrayOf(
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
        "/system/app/Magisk.apk"
    )

    /**
     * True when the system is built with test keys or a su binary or a root manager app is found.
     */
    fun isDeviceRooted(): Boolean {
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) {
            return true
        }
        for (path in SU_PATHS) {
            if (File(path).exists()) {
                return true
            }
        }
        for (path in ROOT_APPS) {
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    /**
     * True when the build properties show an emulator or a simulated device rather than a phone.
     */
    fun isFeatures(): Boolean {
        val fingerprint = Build.FINGERPRINT.orEmpty().lowercase(Locale.ROOT)
        val model = Build.MODEL.orEmpty().lowercase(Locale.ROOT)
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        val device = Build.DEVICE.orEmpty().lowercase(Locale.ROOT)
        val product = Build.PRODUCT.orEmpty().lowercase(Locale.ROOT)
        val hardware = Build.HARDWARE.orEmpty().lowercase(Locale.ROOT)
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("vbox")
                || fingerprint.contains("robolectric")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for")
                || model.contains("robolectric")
                || manufacturer.contains("genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product == "google_sdk"
                || product.contains("sdk")
                || product.contains("emulator")
                || product.contains("simulator")
                || product.contains("vbox")
                || product.contains("robolectric")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("vbox")
                || hardware.contains("robolectric")
    }

    /**
     * Current time in Unix seconds, sent in the "time" header of every request.
     */
    @get:JvmName("timestap")
    val timestap: String
        get() = getTimestap()

    fun getTimestap(): String {
        return (System.currentTimeMillis() / 1000).toString()
    }

    /**
     * Offset of the phone's time zone from UTC at this moment, in minutes (e.g. 480 for UTC+8).
     */
    fun getTimeOffset(): Int {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    }

    /**
     * Id of the phone's time zone, e.g. "Asia/Shanghai".
     */
    fun getTimeZone(): String {
        return TimeZone.getDefault().id
    }
}
