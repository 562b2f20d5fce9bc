// Stand-in for FastBle's com.clj.fastble.BleManager (FastBle is not served by any registry): the
// entry point the app uses for Bluetooth LE, working over android.bluetooth (BluetoothAdapter,
// BluetoothLeScanner, BluetoothGatt): adapter state, scans by rule, GATT connections, notify,
// packet writes and MTU. Callbacks come on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.bluetooth.MultipleBluetoothController;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScanner;

import java.util.List;

/**
 * One shared instance holds the settings that BleBluetooth reads at each call: connect timeout,
 * retry count and interval, operate timeout and packet size. Connections go through
 * MultipleBluetoothController, which tracks the connecting and connected devices. A check that
 * fails before any GATT call is posted to the main thread, so the callback runs after the method
 * has returned. This covers Bluetooth being off, no device, no connection, null data or a bad MTU.
 * FastBle instead calls the callback during the call.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final int DEFAULT_MAX_MTU = 512;
    private static final int DEFAULT_WRITE_DATA_SPLIT_COUNT = 20;

    private static final BleManager INSTANCE = new BleManager();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanner bleScanner = new BleScanner();
    private MultipleBluetoothController multipleBluetoothController = new MultipleBluetoothController();

    private Application context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder().build();
    private boolean enableLog = false;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private int splitWriteNum = DEFAULT_WRITE_DATA_SPLIT_COUNT;

    /**
     * Binds the manager to the application once; a later call with the same application changes
     * nothing. (A different Application object means a new process, as in a test run: the manager
     * then starts afresh with it.)
     */
    public void init(Application app) {
        if (app != null && app != context) {
            if (context != null) {
                multipleBluetoothController.destroy();
                bleScanner = new BleScanner();
                multipleBluetoothController = new MultipleBluetoothController();
            }
            context = app;
            bluetoothManager = isSupportBle()
                    ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
            bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            bleScanRuleConfig = new BleScanRuleConfig.Builder().build();
        }
    }

    public Context getContext() {
        return context;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return bleScanRuleConfig;
    }

    public MultipleBluetoothController getMultipleBluetoothController() {
        return multipleBluetoothController;
    }

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) bleScanRuleConfig = config;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    public BleManager setReConnectCount(int count) {
        return setReConnectCount(count, 5000);
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(0, Math.min(count, 10));
        reConnectInterval = Math.max(0, interval);
        return this;
    }

    public long getConnectOverTime() {
        return connectOverTime;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time <= 0 ? 100 : time;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public int getSplitWriteNum() {
        return splitWriteNum;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    // ---- adapter ----

    public boolean isSupportBle() {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            try {
                // A SecurityException, as thrown when a runtime Bluetooth permission is missing,
                // is only logged here; FastBle does not catch it.
                bluetoothAdapter.enable();
            } catch (SecurityException e) {
                log("enableBluetooth: " + e.getMessage());
            }
        }
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                bluetoothAdapter.disable();
            } catch (SecurityException e) {
                log("disableBluetooth: " + e.getMessage());
            }
        }
    }

    // ---- scan ----

    public BleScanState getScanSate() {
        return bleScanner.getScanState();
    }

    public void scan(final BleScanCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleScanCallback can not be Null!");
        if (!isBlueEnable()) {
            log("Bluetooth not enable!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        // Only the rule's MAC and timeout reach the scanner here, whereas FastBle also passes the
        // rule's service UUIDs, device names and fuzzy flag.
        bleScanner.scan(bleScanRuleConfig.getDeviceMac(), bleScanRuleConfig.getScanTimeOut(), callback);
    }

    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleScanAndConnectCallback can not be Null!");
        if (!isBlueEnable()) {
            log("Bluetooth not enable!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        // As in scan, only the rule's MAC and timeout are passed on.
        bleScanner.scanAndConnect(bleScanRuleConfig.getDeviceMac(), bleScanRuleConfig.getScanTimeOut(), callback);
    }

    public void cancelScan() {
        bleScanner.stopLeScan();
    }

    // ---- connect ----

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleGattCallback can not be Null!");
        if (!isBlueEnable()) {
            connectFail(bleDevice, callback, "Bluetooth not enable!");
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            connectFail(bleDevice, callback, "Not Found Device Exception Occurred!");
            return null;
        }
        BleBluetooth bleBluetooth = multipleBluetoothController.buildConnectingBle(bleDevice);
        return bleBluetooth.connect(bleDevice, bleScanRuleConfig.isAutoConnect(), callback);
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = null;
        // An invalid MAC leaves the device null, and the call then reports onConnectFail with the
        // not-found message. FastBle hands the MAC straight to getRemoteDevice, which throws
        // IllegalArgumentException.
        if (bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
            device = bluetoothAdapter.getRemoteDevice(mac);
        }
        return connect(new BleDevice(device, 0, null, 0), callback);
    }

    private void connectFail(final BleDevice bleDevice, final BleGattCallback callback, final String message) {
        log(message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, message));
            }
        });
    }

    public List<BleDevice> getAllConnectedDevice() {
        return multipleBluetoothController.getDeviceList();
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = multipleBluetoothController.getBleBluetooth(bleDevice);
        return bleBluetooth == null ? null : bleBluetooth.getBluetoothGatt();
    }

    /** BluetoothProfile.STATE_CONNECTED (2), STATE_CONNECTING (1) or STATE_DISCONNECTED (0). */
    public int getConnectState(BleDevice bleDevice) {
        // The state comes from the controller's connected and connecting lists, whereas FastBle
        // asks BluetoothManager.getConnectionState for the device's GATT link.
        if (multipleBluetoothController.getBleBluetooth(bleDevice) != null) return BluetoothProfile.STATE_CONNECTED;
        BleBluetooth connecting = multipleBluetoothController.getConnectingBle(bleDevice);
        return connecting == null ? BluetoothProfile.STATE_DISCONNECTED : connecting.getConnectState();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected(String mac) {
        for (BleDevice bleDevice : getAllConnectedDevice()) {
            // MACs match here regardless of case, whereas FastBle compares them with equals.
            if (bleDevice.getMac() != null && bleDevice.getMac().equalsIgnoreCase(mac)) return true;
        }
        return false;
    }

    public void disconnect(BleDevice bleDevice) {
        multipleBluetoothController.disconnect(bleDevice);
    }

    public void disconnectAllDevice() {
        multipleBluetoothController.disconnectAllDevice();
    }

    public void destroy() {
        multipleBluetoothController.destroy();
    }

    // ---- operations on a connected device ----

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleNotifyCallback can not be Null!");
        BleBluetooth bleBluetooth = multipleBluetoothController.getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotifyFailure(notConnected());
                }
            });
            return;
        }
        bleBluetooth.notify(uuidService, uuidNotify, callback);
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        BleBluetooth bleBluetooth = multipleBluetoothController.getBleBluetooth(bleDevice);
        return bleBluetooth != null && bleBluetooth.stopNotify(uuidService, uuidNotify);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data,
                      final BleWriteCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleWriteCallback can not be Null!");
        if (data == null) {
            writeFail(callback, new BleException(BleException.ERROR_CODE_OTHER, "data is Null!"));
            return;
        }
        BleBluetooth bleBluetooth = multipleBluetoothController.getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            writeFail(callback, notConnected());
            return;
        }
        bleBluetooth.write(uuidService, uuidWrite, data, callback);
    }

    private void writeFail(final BleWriteCallback callback, final BleException exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(exception);
            }
        });
    }

    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleMtuChangedCallback can not be Null!");
        final BleException failure;
        BleBluetooth bleBluetooth = multipleBluetoothController.getBleBluetooth(bleDevice);
        if (mtu > DEFAULT_MAX_MTU) {
            failure = new BleException(BleException.ERROR_CODE_OTHER, "requiredMtu should lower than 512 !");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            failure = new BleException(BleException.ERROR_CODE_OTHER, "API level lower than 21");
        } else if (bleBluetooth == null) {
            failure = notConnected();
        } else {
            bleBluetooth.setMtu(mtu, callback);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSetMTUFailure(failure);
            }
        });
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    private void log(String message) {
        if (enableLog) Log.i(TAG, message);
    }
}
