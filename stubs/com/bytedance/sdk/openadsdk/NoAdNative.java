// Part of the Pangle ad SDK stand-in (the SDK is not served by any registry; ads are a remote
// service): the TTAdNative of this stand-in. There is no ad service, so every load is answered on
// the main thread with "no ad" (code 20001, the SDK's no-fill code).
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

class NoAdNative implements TTAdNative {

    static final int CODE_NO_AD = 20001;
    static final String MSG_NO_AD = "没有广告";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void loadSplashAd(AdSlot adSlot, final CSJSplashAdListener listener, int timeout) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSplashLoadFail(new CSJAdError(CODE_NO_AD, MSG_NO_AD));
            }
        });
    }

    @Override
    public void loadBannerExpressAd(AdSlot adSlot, final NativeExpressAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(CODE_NO_AD, MSG_NO_AD);
            }
        });
    }
}
