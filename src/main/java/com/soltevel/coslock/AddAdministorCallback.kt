/*
 * Turns the result of an add-administrator BLE write into EventBus Notify events, and posts a
 * success for every written packet with its current and total counts.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import org.greenrobot.eventbus.EventBus

class AddAdministorCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // FastBle calls this once per written packet, so globalLock is cleared only when current
        // reaches total, e.g. on 3 of 3.
        if (current == total) {
            MyApp.globalLock = null
        }
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_ADMIN_SUC, current, total))
    }

    override fun onWriteFailure(exception: BleException?) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADD_ADMIN_FAIL))
    }
}
