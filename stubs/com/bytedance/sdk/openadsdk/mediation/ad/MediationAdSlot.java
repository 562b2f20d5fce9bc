// Stand-in for Pangle's com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot (the Pangle ad
// SDK is not served by any registry): the mediation part of an AdSlot.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

    private MediationSplashRequestInfo splashRequestInfo;

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setMediationSplashRequestInfo(MediationSplashRequestInfo info) {
            slot.splashRequestInfo = info;
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
