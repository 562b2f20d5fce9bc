/*
 * Reports a reset-time BLE write over EventBus: BLE_RESETTIME_SUC with current and total counts
 * for each written packet, BLE_RESETTIME_FAIL on failure, and no change to shared state.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class ResetTimeCallback:BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

        EventBus.getDefault().post(Notify(Constants.BLE_RESETTIME_SUC, current,total))
    }

    override fun onWriteFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_RESETTIME_FAIL))
    }
}
