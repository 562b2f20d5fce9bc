// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdManager (the Pangle ad SDK is not served
// by any registry): makes the object that loads ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
