// Stand-in for FastBle's com.clj.fastble.scan.BleScanner (FastBle is not served by any registry):
// an LE scan through android.bluetooth.le.BluetoothLeScanner that keeps the results matching the
// scan rule's device mac, stops at the rule's timeout or on cancelScan, and reports
// onScanStarted / onScanning / onScanFinished on the main thread. For scanAndConnect it stops at
// the first match and connects to it.
package com.clj.fastble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one LE scan at a time through BluetoothLeScanner in low-latency mode with no platform
 * filters, where FastBle scans with BluetoothAdapter.startLeScan; results are matched only against
 * the rule's mac, while FastBle's rule can also match device names and service UUIDs.
 */
public class BleScanner {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothLeScanner leScanner;
    private ScanCallback currentScan;
    private String deviceMac;
    private BleScanCallback scanCallback;
    private BleScanAndConnectCallback scanAndConnectCallback;
    private final List<BleDevice> found = new ArrayList<>();
    /** Results that come in while startScan is still running; delivered after onScanStarted. */
    private List<Runnable> whileStarting;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
        }
    };

    public BleScanState getScanState() {
        return scanState;
    }

    public void scan(String deviceMac, long timeOut, BleScanCallback callback) {
        startLeScan(deviceMac, timeOut, callback, null);
    }

    public void scanAndConnect(String deviceMac, long timeOut, BleScanAndConnectCallback callback) {
        startLeScan(deviceMac, timeOut, null, callback);
    }

    private synchronized void startLeScan(String mac, long timeOut, final BleScanCallback callback,
                                          final BleScanAndConnectCallback connectCallback) {
        if (scanState != BleScanState.STATE_IDLE) {
            postStarted(callback, connectCallback, false);
            return;
        }
        BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            postStarted(callback, connectCallback, false);
            return;
        }
        deviceMac = mac;
        scanCallback = callback;
        scanAndConnectCallback = connectCallback;
        found.clear();
        final ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onResult(this, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) onResult(this, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                final ScanCallback failed = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentScan == failed) stopLeScan();
                    }
                });
            }
        };
        currentScan = scan;
        scanState = BleScanState.STATE_SCANNING;
        whileStarting = new ArrayList<>();
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, scan);
        } catch (RuntimeException e) {
            // no scan permission, or the adapter went off
            scanState = BleScanState.STATE_IDLE;
            currentScan = null;
            whileStarting = null;
            postStarted(callback, connectCallback, false);
            return;
        }
        leScanner = scanner;
        postStarted(callback, connectCallback, true);
        for (Runnable delivery : whileStarting) handler.post(delivery);
        whileStarting = null;
        if (timeOut > 0) handler.postDelayed(scanTimeout, timeOut);
    }

    private synchronized void onResult(final ScanCallback scan, ScanResult result) {
        if (scan != currentScan || result == null || result.getDevice() == null) return;
        BluetoothDevice device = result.getDevice();
        if (deviceMac != null && !deviceMac.equalsIgnoreCase(device.getAddress())) return;
        final BleDevice bleDevice = new BleDevice(device, result.getRssi(),
                result.getScanRecord() == null ? null : result.getScanRecord().getBytes(),
                result.getTimestampNanos());
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                handleResult(scan, bleDevice);
            }
        };
        if (whileStarting != null) {
            whileStarting.add(delivery);
        } else {
            handler.post(delivery);
        }
    }

    private void handleResult(ScanCallback scan, BleDevice bleDevice) {
        if (scan != currentScan) return;
        if (scanAndConnectCallback != null) {
            scanAndConnectCallback.onLeScan(bleDevice);
            if (found.isEmpty()) {
                found.add(bleDevice);
                scanAndConnectCallback.onScanning(bleDevice);
                stopLeScan();
            }
            return;
        }
        scanCallback.onLeScan(bleDevice);
        for (BleDevice known : found) {
            if (known.getMac().equalsIgnoreCase(bleDevice.getMac())) return;
        }
        found.add(bleDevice);
        scanCallback.onScanning(bleDevice);
    }

    public synchronized void stopLeScan() {
        if (scanState != BleScanState.STATE_SCANNING) return;
        scanState = BleScanState.STATE_IDLE;
        handler.removeCallbacks(scanTimeout);
        ScanCallback scan = currentScan;
        currentScan = null;
        try {
            if (leScanner != null && scan != null) leScanner.stopScan(scan);
        } catch (RuntimeException ignored) {
            // the adapter is already off: the scan has ended anyway
        }
        final List<BleDevice> result = new ArrayList<>(found);
        final BleScanCallback callback = scanCallback;
        final BleScanAndConnectCallback connectCallback = scanAndConnectCallback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectCallback == null) {
                    callback.onScanFinished(result);
                    return;
                }
                if (result.isEmpty()) {
                    connectCallback.onScanFinished(null);
                    return;
                }
                final BleDevice device = result.get(0);
                connectCallback.onScanFinished(device);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().connect(device, connectCallback);
                    }
                }, 100);
            }
        });
    }

    private void postStarted(final BleScanCallback callback, final BleScanAndConnectCallback connectCallback,
                             final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onScanStarted(success);
                if (connectCallback != null) connectCallback.onScanStarted(success);
            }
        });
    }
}
