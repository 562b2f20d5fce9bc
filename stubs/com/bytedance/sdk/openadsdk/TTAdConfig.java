// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdConfig (the Pangle ad SDK is not served by
// any registry): the settings given to TTAdSdk.init.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    private String appId;
    private TTCustomController customController;
    private boolean debug;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder customController(TTCustomController controller) {
            config.customController = controller;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
