/*
 * Groups callback contracts for Bluetooth lock work built on fastble's BleDevice and BleException
 * types, covering string results, writes, connection, scanning, reads and notifications. The
 * nested interfaces share no state, and each is implemented separately by the code that drives a
 * lock operation.
 */
package com.soltevel.coslock.interfaces

import android.bluetooth.BluetoothGatt

import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

interface MvLockCallBack {
    interface MvResultCallBack{
        fun onSuccess(result:String)
        fun onFail(result:String)
    }
    interface HandlerCallBack{
        fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray)
        fun onWriteFailure(exception: BleException?)
    }
    /**
     * Device, gatt and exception are nullable everywhere here except bleDevice in
     * onConnectSuccess, so implementers must handle null.
     */
    interface ConnectCallBack{
        fun onStartConnect()
        fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int)
        fun onConnectFail(bleDevice: BleDevice?, exception: BleException?)
        fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int)
    }
    interface ScanBleCallBack{
        fun onScanStarted(success: Boolean)
        fun onScanning(bleDevice: BleDevice)
        fun onScanFinished(scanResultList: List<BleDevice?>?)
    }
    interface ReadDataCallBack{
        fun onReadSuccess(data: ByteArray?)
        fun onReadFailure(exception: BleException?)

    }
    interface NotifyDataCallBack{
        fun onNotifySuccess()
        fun onNotifyFailure(exception: BleException?)
        fun onCharacteristicChanged(data: ByteArray?)
    }
    /**
     * Unlike ConnectCallBack, every object parameter here is non-null, and onScanFinished gets a
     * single BleDevice instead of a list.
     */
    interface ScanAndConnectBleCallBack {
        fun onScanStarted(success: Boolean)
        fun onScanning(bleDevice: BleDevice)
        fun onScanFinished(scanResultList: BleDevice)
        fun onStartConnect()
        fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice,
            gatt: BluetoothGatt,
            status: Int
        )

        fun onConnectFail(bleDevice: BleDevice, exception: BleException)
        fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int)
    }
}
