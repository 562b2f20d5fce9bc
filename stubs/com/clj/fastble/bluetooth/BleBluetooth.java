// Stand-in for FastBle's com.clj.fastble.bluetooth.BleBluetooth (FastBle is not served by any
// registry): one GATT connection over android.bluetooth. Connects (with the manager's connect
// timeout and reconnect count), discovers services before reporting success, enables
// notifications (characteristic notification plus the CCCD descriptor write), writes in packets
// of splitWriteNum bytes, requests the MTU, and reports everything on the main thread.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance serves one device. MultipleBluetoothController keeps it in its connecting list
 * until services are discovered, then in its connected list until the link drops. Connection and
 * discovery events from any BluetoothGatt other than the current one are ignored, and lastState
 * gates them, so late events of a closed attempt change nothing. Notify and write keep one pending
 * callback per characteristic UUID, and MTU keeps one in all. Each of these has a timeout of the
 * manager's operate timeout. Failures found before the GATT call are posted to the main thread,
 * whereas FastBle's connector calls them during the call.
 */
public class BleBluetooth {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private enum LastState { IDLE, CONNECTING, CONNECTED, FAILURE, DISCONNECT }

    private final BleDevice bleDevice;
    private final MultipleBluetoothController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BleGattCallback bleGattCallback;
    private BluetoothGatt bluetoothGatt;
    private LastState lastState = LastState.IDLE;
    private boolean isActiveDisconnect = false;
    private boolean autoConnect = false;
    private int connectRetryCount = 0;

    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, Runnable> notifyTimeouts = new HashMap<>();
    private final Map<String, WriteJob> writeJobs = new HashMap<>();
    private BleMtuChangedCallback mtuCallback;
    private Runnable mtuTimeout;

    private final Runnable connectOverTime = new Runnable() {
        @Override
        public void run() {
            if (lastState != LastState.CONNECTING) return;
            disconnectGatt();
            closeBluetoothGatt();
            lastState = LastState.FAILURE;
            controller.removeConnectingBle(BleBluetooth.this);
            if (bleGattCallback != null) bleGattCallback.onConnectFail(bleDevice, timeoutException());
        }
    };

    BleBluetooth(BleDevice bleDevice, MultipleBluetoothController controller) {
        this.bleDevice = bleDevice;
        this.controller = controller;
    }

    public String getDeviceKey() {
        return MultipleBluetoothController.key(bleDevice.getMac());
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /** BluetoothProfile.STATE_CONNECTING, STATE_CONNECTED or STATE_DISCONNECTED. */
    public int getConnectState() {
        if (lastState == LastState.CONNECTING) return BluetoothProfile.STATE_CONNECTING;
        if (lastState == LastState.CONNECTED) return BluetoothProfile.STATE_CONNECTED;
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public synchronized BluetoothGatt connect(BleDevice bleDevice, boolean autoConnect, BleGattCallback callback) {
        return connect(bleDevice, autoConnect, callback, 0);
    }

    private synchronized BluetoothGatt connect(BleDevice bleDevice, boolean autoConnect, BleGattCallback callback, int retryCount) {
        this.bleGattCallback = callback;
        this.autoConnect = autoConnect;
        this.connectRetryCount = retryCount;
        lastState = LastState.CONNECTING;
        isActiveDisconnect = false;
        if (retryCount == 0 && callback != null) callback.onStartConnect();

        BluetoothDevice device = bleDevice.getDevice();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), autoConnect,
                        coreGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), autoConnect, coreGattCallback);
            }
        } catch (SecurityException e) {
            bluetoothGatt = null;
        }
        if (bluetoothGatt != null) {
            handler.postDelayed(connectOverTime, BleManager.getInstance().getConnectOverTime());
        } else {
            lastState = LastState.FAILURE;
            controller.removeConnectingBle(this);
            post(new Runnable() {
                @Override
                public void run() {
                    if (bleGattCallback != null) {
                        bleGattCallback.onConnectFail(BleBluetooth.this.bleDevice,
                                otherException("GATT connect exception occurred!"));
                    }
                }
            });
        }
        return bluetoothGatt;
    }

    public synchronized void disconnect() {
        isActiveDisconnect = true;
        disconnectGatt();
    }

    /** Drops the connection without reporting anything more. */
    public synchronized void destroy() {
        // FastBle's destroy also refreshes the device's GATT cache before closing, whereas this
        // one only disconnects, closes and clears its callbacks and pending handler work.
        lastState = LastState.IDLE;
        isActiveDisconnect = true;
        disconnectGatt();
        closeBluetoothGatt();
        bleGattCallback = null;
        notifyCallbacks.clear();
        notifyTimeouts.clear();
        writeJobs.clear();
        mtuCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    // ---- notify ----

    public void notify(String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        final BluetoothGattCharacteristic characteristic = findCharacteristic(uuidService, uuidNotify);
        if (bluetoothGatt == null || characteristic == null
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            notifyFailure(callback, otherException("this characteristic not support notify!"));
            return;
        }
        final String key = key(characteristic);
        notifyCallbacks.put(key, callback);
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            notifyCallbacks.remove(key);
            notifyFailure(callback, otherException("gatt setCharacteristicNotification fail"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            notifyCallbacks.remove(key);
            notifyFailure(callback, otherException("descriptor equals null"));
            return;
        }
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                notifyTimeouts.remove(key);
                notifyCallbacks.remove(key);
                callback.onNotifyFailure(timeoutException());
            }
        };
        notifyTimeouts.put(key, timeout);
        handler.postDelayed(timeout, BleManager.getInstance().getOperateTimeout());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            handler.removeCallbacks(notifyTimeouts.remove(key));
            notifyCallbacks.remove(key);
            notifyFailure(callback, otherException("gatt writeDescriptor fail"));
        }
    }

    public boolean stopNotify(String uuidService, String uuidNotify) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuidService, uuidNotify);
        if (bluetoothGatt == null || characteristic == null) return false;
        String key = key(characteristic);
        notifyCallbacks.remove(key);
        Runnable timeout = notifyTimeouts.remove(key);
        if (timeout != null) handler.removeCallbacks(timeout);
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, false)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    private void notifyFailure(final BleNotifyCallback callback, final BleException exception) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(exception);
            }
        });
    }

    // ---- write ----

    public void write(String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        if (data == null || data.length <= 0) {
            writeFailure(callback, otherException("the data to be written is empty"));
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuidService, uuidWrite);
        if (bluetoothGatt == null || characteristic == null
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            writeFailure(callback, otherException("this characteristic not support write!"));
            return;
        }
        int packetSize = BleManager.getInstance().getSplitWriteNum();
        List<byte[]> packets = new ArrayList<>();
        if (packetSize <= 0 || data.length <= packetSize) {
            packets.add(data);
        } else {
            for (int start = 0; start < data.length; start += packetSize) {
                packets.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + packetSize)));
            }
        }
        WriteJob old = writeJobs.remove(key(characteristic));
        if (old != null) handler.removeCallbacks(old.timeout);
        WriteJob job = new WriteJob(characteristic, packets, callback);
        writeJobs.put(key(characteristic), job);
        job.writeNext();
    }

    private void writeFailure(final BleWriteCallback callback, final BleException exception) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(exception);
            }
        });
    }

    /** One write, sent packet by packet: the next packet goes when the last one is confirmed. */
    private class WriteJob {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int index = 0;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (writeJobs.get(key(characteristic)) != WriteJob.this) return;
                writeJobs.remove(key(characteristic));
                callback.onWriteFailure(timeoutException());
            }
        };

        WriteJob(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void writeNext() {
            handler.postDelayed(timeout, BleManager.getInstance().getOperateTimeout());
            boolean sent = bluetoothGatt != null && characteristic.setValue(packets.get(index))
                    && bluetoothGatt.writeCharacteristic(characteristic);
            if (!sent) {
                handler.removeCallbacks(timeout);
                writeJobs.remove(key(characteristic));
                writeFailure(callback, otherException("gatt writeCharacteristic fail"));
            }
        }

        void onWritten(int status) {
            handler.removeCallbacks(timeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeJobs.remove(key(characteristic));
                callback.onWriteFailure(gattException(status));
                return;
            }
            byte[] packet = packets.get(index);
            index++;
            boolean last = index >= packets.size();
            if (last) writeJobs.remove(key(characteristic));
            callback.onWriteSuccess(index, packets.size(), packet);
            if (!last && writeJobs.get(key(characteristic)) == this) writeNext();
        }
    }

    // ---- mtu ----

    public void setMtu(int requiredMtu, final BleMtuChangedCallback callback) {
        if (bluetoothGatt == null) {
            mtuFailure(callback, otherException("This device not connect!"));
            return;
        }
        if (mtuTimeout != null) handler.removeCallbacks(mtuTimeout);
        mtuCallback = callback;
        mtuTimeout = new Runnable() {
            @Override
            public void run() {
                if (mtuCallback != callback) return;
                mtuCallback = null;
                callback.onSetMTUFailure(timeoutException());
            }
        };
        handler.postDelayed(mtuTimeout, BleManager.getInstance().getOperateTimeout());
        if (!bluetoothGatt.requestMtu(requiredMtu)) {
            handler.removeCallbacks(mtuTimeout);
            mtuCallback = null;
            mtuFailure(callback, otherException("gatt requestMtu fail"));
        }
    }

    private void mtuFailure(final BleMtuChangedCallback callback, final BleException exception) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSetMTUFailure(exception);
            }
        });
    }

    // ---- gatt ----

    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != bluetoothGatt) return;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (lastState != LastState.CONNECTING) return;
                        if (!gatt.discoverServices()) connectFailure(otherException("GATT discover services exception occurred!"));
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (lastState == LastState.CONNECTING) {
                            connectFailed(status);
                        } else if (lastState == LastState.CONNECTED) {
                            lastState = LastState.DISCONNECT;
                            controller.removeBleBluetooth(BleBluetooth.this);
                            closeBluetoothGatt();
                            clearOperations();
                            if (bleGattCallback != null) {
                                bleGattCallback.onDisConnected(isActiveDisconnect, bleDevice, gatt, status);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != bluetoothGatt || lastState != LastState.CONNECTING) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handler.removeCallbacks(connectOverTime);
                        lastState = LastState.CONNECTED;
                        isActiveDisconnect = false;
                        controller.removeConnectingBle(BleBluetooth.this);
                        controller.addBleBluetooth(BleBluetooth.this);
                        if (bleGattCallback != null) bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
                    } else {
                        connectFailure(otherException("GATT discover services exception occurred!"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            deliverChanged(characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliverChanged(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    WriteJob job = writeJobs.get(key(characteristic));
                    if (job != null) job.onWritten(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    String key = key(descriptor.getCharacteristic());
                    Runnable timeout = notifyTimeouts.remove(key);
                    if (timeout == null) return;
                    handler.removeCallbacks(timeout);
                    BleNotifyCallback callback = notifyCallbacks.get(key);
                    if (callback == null) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(key);
                        callback.onNotifyFailure(gattException(status));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleMtuChangedCallback callback = mtuCallback;
                    if (callback == null) return;
                    mtuCallback = null;
                    handler.removeCallbacks(mtuTimeout);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(mtu);
                    } else {
                        callback.onSetMTUFailure(gattException(status));
                    }
                }
            });
        }
    };

    private void deliverChanged(final BluetoothGattCharacteristic characteristic, byte[] value) {
        final byte[] data = value == null ? null : value.clone();
        post(new Runnable() {
            @Override
            public void run() {
                BleNotifyCallback callback = notifyCallbacks.get(key(characteristic));
                if (callback != null) callback.onCharacteristicChanged(data);
            }
        });
    }

    /** The link dropped while connecting: try again as often as the manager allows, else fail. */
    private void connectFailed(int status) {
        handler.removeCallbacks(connectOverTime);
        closeBluetoothGatt();
        final BleManager manager = BleManager.getInstance();
        if (!isActiveDisconnect && connectRetryCount < manager.getReConnectCount()) {
            final int retry = connectRetryCount + 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastState == LastState.CONNECTING) connect(bleDevice, autoConnect, bleGattCallback, retry);
                }
            }, manager.getReConnectInterval());
        } else {
            lastState = LastState.FAILURE;
            controller.removeConnectingBle(this);
            if (bleGattCallback != null) bleGattCallback.onConnectFail(bleDevice, gattException(status));
        }
    }

    private void connectFailure(BleException exception) {
        handler.removeCallbacks(connectOverTime);
        disconnectGatt();
        closeBluetoothGatt();
        lastState = LastState.FAILURE;
        controller.removeConnectingBle(this);
        if (bleGattCallback != null) bleGattCallback.onConnectFail(bleDevice, exception);
    }

    private void clearOperations() {
        for (Runnable timeout : notifyTimeouts.values()) handler.removeCallbacks(timeout);
        notifyTimeouts.clear();
        notifyCallbacks.clear();
        for (WriteJob job : writeJobs.values()) handler.removeCallbacks(job.timeout);
        writeJobs.clear();
        if (mtuTimeout != null) handler.removeCallbacks(mtuTimeout);
        mtuCallback = null;
    }

    private void disconnectGatt() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (SecurityException ignored) {
            }
        }
    }

    private void closeBluetoothGatt() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (SecurityException ignored) {
            }
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(String uuidService, String uuidCharacteristic) {
        if (bluetoothGatt == null || uuidService == null || uuidCharacteristic == null) return null;
        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String key(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString();
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private static BleException timeoutException() {
        return new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }

    private static BleException gattException(int status) {
        return new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=" + status);
    }

    private static BleException otherException(String description) {
        return new BleException(BleException.ERROR_CODE_OTHER, description);
    }
}
