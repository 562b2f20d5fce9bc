// Stand-in for FastBle's com.clj.fastble.callback.BleScanAndConnectCallback (FastBle is not
// served by any registry): BleManager.scanAndConnect reports the scan, then the connect of the
// first device found, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanFinished(BleDevice scanResult);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);
}
