/*
 * Bridges a FastBle characteristic notification subscription to EventBus. The subscribe outcome
 * posts BLE_NOTIFY_SUC or BLE_NOTIFY_FAIL, and each incoming value is posted as BLE_NOTIFY_DATA
 * with its raw bytes.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class NotifyDataCallback : BleNotifyCallback() {
    override fun onCharacteristicChanged(data: ByteArray?) {
        LogUtil.i("api_device", "onCharacteristicChanged")
        // The byte array is handed on as received, with no parsing here.
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_DATA, data!!))
    }

    override fun onNotifyFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_FAIL))
        LogUtil.i("api_device", "onNotifyFailure = $exception")
    }

    override fun onNotifySuccess() {
        LogUtil.i("api_device", "onNotifySuccess")
        EventBus.getDefault().post(Notify(Constants.BLE_NOTIFY_SUC))
    }
}
