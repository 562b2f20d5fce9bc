// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdSdk (the Pangle ad SDK is not served by
// any registry; ads are a remote service): a plain stand-in with no ad service behind it. init
// keeps the config, start reports fail on the main thread, and the AdNative it makes answers
// every ad request with "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    /** The code and message a start gets: there is no ad service. */
    public static final int CODE_NO_SERVICE = 4000;
    public static final String MSG_NO_SERVICE = "广告服务不可用";

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static TTAdConfig sConfig;

    private static final TTAdManager AD_MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new NoAdNative();
        }
    };

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static void start(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.fail(CODE_NO_SERVICE, MSG_NO_SERVICE);
            }
        });
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
