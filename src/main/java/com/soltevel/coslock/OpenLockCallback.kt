/*
 * Reports an unlock BLE write over EventBus: success is posted per packet with current and total,
 * and failure as BLE_OPEN_FAIL. DealInfoCallback posts the same codes, so a subscriber cannot tell
 * which of the two sent an event.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class OpenLockCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_SUCCESS, current, total))
    }

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("device", "onWriteFailure=开锁成失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_FAIL))
    }
}
