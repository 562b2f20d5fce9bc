/*
 * Forwards the result of a BLE write to EventBus. Each success posts BLE_PSWD_SUC with the current
 * and total counts from the library. A failure is logged and posted as BLE_PSWD_FAIL without the
 * exception.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import org.greenrobot.eventbus.EventBus

class UpdatePswdCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(Constants.BLE_PSWD_SUC, current, total))
    }

    override fun onWriteFailure(exception: BleException) {
        LogUtil.i("device", "onWriteFailure=重置失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_PSWD_FAIL))
    }
}
