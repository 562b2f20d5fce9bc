// Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush is not served by any registry;
// push is a remote service): a plain stand-in that registers nothing, so the registration id is
// empty.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setLbsEnable(Context context, boolean enable) {
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void setStatisticsEnable(boolean enable) {
    }

    /** Empty: this device is not registered with any push service. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
