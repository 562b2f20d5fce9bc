// Stand-in for Pangle's com.bytedance.sdk.openadsdk.CSJSplashAd (the Pangle ad SDK is not served
// by any registry): a loaded splash ad, its view and its interaction listener.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface CSJSplashAd {

    void setSplashAdListener(SplashAdListener listener);

    View getSplashView();

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
