/*
 * Posts the caller's success code with current and total for each reported write success. On
 * failure it posts the caller's fail code alone and drops the exception without logging.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import org.greenrobot.eventbus.EventBus

class WriteIntoDeviceWithIdCallback(private val success: Int, private val fail: Int) : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(success, current, total))
    }

    override fun onWriteFailure(exception: BleException) {
        EventBus.getDefault().post(Notify(fail))
    }
}
