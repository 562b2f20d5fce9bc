/*
 * Keeps MyApp's connection fields in step with FastBle GATT connection events and broadcasts each
 * outcome as an EventBus Notify. Every result path clears isConntecting. Disconnect and failure
 * also drop localBle and isRealConnect, and failure clears globalLock as well. Success and
 * disconnect events carry className.
 */
package com.soltevel.coslock

import android.bluetooth.BluetoothGatt

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

/**
 * className is only copied into logs and events; myApp is the instance whose connection fields the
 * result callbacks write.
 */
class ConnectBleCallback(val className: String, val myApp: MyApp) : BleGattCallback() {
    override fun onStartConnect() {
        LogUtil.i("blue_tooth_device", "onStartConnect=  $className")
    }

    override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        myApp.localBle = null
        myApp.connectStatus = myApp.DISCONNECT
        MyApp.isRealConnect = false
        myApp.isConntecting = false
        LogUtil.i("blue_tooth_device", "onDisConnected=" + isActiveDisConnected + " status === " + status)
        // After the flags are reset, every FastBle connection is closed, not only this device.
        BleManager.getInstance().disconnectAllDevice()
        EventBus.getDefault().post(Notify(className, Constants.BLE_CONNECT_DISCON))
    }

    override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        myApp.isConntecting = false
        myApp.connectStatus = myApp.CONNECTSUCCESS

        // A success that arrives while connectAttempt is DISCONNECT and localBle is set is torn
        // down at once. In that case isRealConnect is not set and no success event is posted.
        if (myApp.connectAttempt == myApp.DISCONNECT && myApp.localBle != null) {
            BleManager.getInstance().disconnect(myApp.localBle!!)
        } else {//当前连接成功过才可以从连接上做操作
            MyApp.isRealConnect = true
            LogUtil.i("blue_tooth_device", "onConnectSuccess=$bleDevice" + "class = $className")
            EventBus.getDefault().post(Notify(className, Constants.BLE_CONNECT_SUC))
        }
    }

    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        myApp.isConntecting = false
        myApp.connectStatus = myApp.DISCONNECT
        myApp.localBle = null
        MyApp.isRealConnect = false
        //连接失败，把全局的数据重置
        MyApp.globalLock = null
        LogUtil.i("blue_tooth_device", "onConnectFail=${exception!!}")
        // Unlike the other events here, the failure is not tagged with className.
        EventBus.getDefault().post(Notify("", Constants.BLE_CONNECT_FAIL))
    }
}
