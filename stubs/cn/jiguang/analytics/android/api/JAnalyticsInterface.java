// Stand-in for JAnalytics' cn.jiguang.analytics.android.api.JAnalyticsInterface (JAnalytics is
// not served by any registry; analytics is a remote service): a plain stand-in that reports
// nothing.
package cn.jiguang.analytics.android.api;

import android.content.Context;

public class JAnalyticsInterface {

    private JAnalyticsInterface() {
    }

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setAnalyticsReportPeriod(Context context, int period) {
    }
}
