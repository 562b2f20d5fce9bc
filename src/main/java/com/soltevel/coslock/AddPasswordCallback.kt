/*
 * Relays an add-password BLE write to EventBus: each written packet posts BLE_ADD_PSWD_SUC with
 * its current and total counts, and a failure posts BLE_ADD_PSWD_FAIL. Unlike the administrator
 * callback, it leaves MyApp.globalLock untouched.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class AddPasswordCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_PSWD_SUC, current, total))
        LogUtil.i("blue_tooth", "onWriteFailure=添加成功")
    }

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("blue_tooth", "onWriteFailure=添加失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_PSWD_FAIL))
    }


}
