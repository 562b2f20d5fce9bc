// Stand-in for FastBle's com.clj.fastble.bluetooth.MultipleBluetoothController (FastBle is not
// served by any registry): the connections BleManager holds, those being set up and those made,
// by device mac.
package com.clj.fastble.bluetooth;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the connections being set up and those made in two maps; unlike FastBle, whose connected
 * map is capped at the manager's max connect count and disconnects its eldest entry, this one
 * never evicts, and getDeviceList does not first drop links no longer connected.
 */
public class MultipleBluetoothController {

    private final Map<String, BleBluetooth> connecting = new LinkedHashMap<>();
    private final Map<String, BleBluetooth> connected = new LinkedHashMap<>();

    public synchronized BleBluetooth buildConnectingBle(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = new BleBluetooth(bleDevice, this);
        connecting.put(bleBluetooth.getDeviceKey(), bleBluetooth);
        return bleBluetooth;
    }

    public synchronized void removeConnectingBle(BleBluetooth bleBluetooth) {
        if (connecting.get(bleBluetooth.getDeviceKey()) == bleBluetooth) {
            connecting.remove(bleBluetooth.getDeviceKey());
        }
    }

    public synchronized void addBleBluetooth(BleBluetooth bleBluetooth) {
        connected.put(bleBluetooth.getDeviceKey(), bleBluetooth);
    }

    public synchronized void removeBleBluetooth(BleBluetooth bleBluetooth) {
        if (connected.get(bleBluetooth.getDeviceKey()) == bleBluetooth) {
            connected.remove(bleBluetooth.getDeviceKey());
        }
    }

    public synchronized boolean isContainDevice(BleDevice bleDevice) {
        return bleDevice != null && connected.containsKey(key(bleDevice.getMac()));
    }

    /** The connection made with this device, or null. */
    public synchronized BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleDevice == null ? null : connected.get(key(bleDevice.getMac()));
    }

    /** The connection being set up with this device, or null. */
    public synchronized BleBluetooth getConnectingBle(BleDevice bleDevice) {
        return bleDevice == null ? null : connecting.get(key(bleDevice.getMac()));
    }

    public synchronized void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) {
            bleBluetooth.disconnect();
        }
    }

    public synchronized void disconnectAllDevice() {
        for (BleBluetooth bleBluetooth : new ArrayList<>(connected.values())) {
            bleBluetooth.disconnect();
        }
        connected.clear();
    }

    public synchronized void destroy() {
        for (BleBluetooth bleBluetooth : new ArrayList<>(connected.values())) {
            bleBluetooth.destroy();
        }
        connected.clear();
        for (BleBluetooth bleBluetooth : new ArrayList<>(connecting.values())) {
            bleBluetooth.destroy();
        }
        connecting.clear();
    }

    public synchronized List<BleDevice> getDeviceList() {
        List<BleDevice> list = new ArrayList<>();
        for (BleBluetooth bleBluetooth : connected.values()) {
            list.add(bleBluetooth.getDevice());
        }
        return list;
    }

    static String key(String mac) {
        return mac == null ? "" : mac.toUpperCase();
    }
}
