// Stand-in for Pangle's com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo (the
// Pangle ad SDK is not served by any registry): the fallback splash placement of an ad network.
package com.bytedance.sdk.openadsdk.mediation.ad;

public abstract class MediationSplashRequestInfo {

    private final String adnName;
    private final String adnSlotId;
    private final String appId;
    private final String appKey;

    public MediationSplashRequestInfo(String adnName, String adnSlotId, String appId, String appKey) {
        this.adnName = adnName;
        this.adnSlotId = adnSlotId;
        this.appId = appId;
        this.appKey = appKey;
    }
}
