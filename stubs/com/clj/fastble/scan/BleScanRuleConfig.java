// Stand-in for FastBle's com.clj.fastble.scan.BleScanRuleConfig (FastBle is not served by any
// registry): which device a scan looks for, how long it runs, and whether connects auto-connect.
package com.clj.fastble.scan;

/**
 * Holds only a device mac, auto-connect flag and scan timeout; FastBle's rule and builder also
 * carry service UUIDs and device names.
 */
public class BleScanRuleConfig {

    public static final long DEFAULT_SCAN_TIME = 10000;

    private String mDeviceMac = null;
    private boolean mAutoConnect = false;
    private long mScanTimeOut = DEFAULT_SCAN_TIME;

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private String mDeviceMac = null;
        private boolean mAutoConnect = false;
        private long mTimeOut = DEFAULT_SCAN_TIME;

        public Builder setDeviceMac(String mac) {
            this.mDeviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.mAutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.mTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mDeviceMac = mDeviceMac;
            config.mAutoConnect = mAutoConnect;
            config.mScanTimeOut = mTimeOut;
            return config;
        }
    }
}
