/*
 * Reports a lock-reset BLE write over EventBus, posting BLE_RESET_SUC with current and total for
 * each packet and BLE_RESET_FAIL on failure.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class ResetCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // globalLock is cleared only when current equals total, i.e. on the last packet, e.g. 4 of
        // 4.
        if (current == total) {
            MyApp.globalLock = null
        }
        EventBus.getDefault().post(Notify(Constants.BLE_RESET_SUC, current, total))

    }

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("device", "onWriteFailure=重置失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_RESET_FAIL))
    }
}
