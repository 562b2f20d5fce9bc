// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdLoadType (the Pangle ad SDK is not served
// by any registry): whether an ad is loaded to show now or ahead of time.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    UNKNOWN,
    LOAD,
    PRELOAD
}
