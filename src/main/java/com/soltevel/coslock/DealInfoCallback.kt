/*
 * Maps an unlock-data BLE write to EventBus events, posting per packet with its current and total
 * counts. It uses the same BLE_OPEN_SUCCESS and BLE_OPEN_FAIL codes as OpenLockCallback, so
 * subscribers get identical events from either.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

/**
 * 开锁处理数据类
 */
class DealInfoCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_SUCCESS, current, total))
    }

    override fun onWriteFailure(exception: BleException?) {
        LogUtil.i("device", "onWriteFailure=开锁失败$exception")
        EventBus.getDefault().post(Notify(Constants.BLE_OPEN_FAIL))
    }
}
