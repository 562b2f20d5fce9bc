/*
 * Reports gateway writes on EventBus. A success posts the given success code with current and
 * total. A failure posts the fail code and logs the exception under the "device" tag.
 */
package com.soltevel.coslock

import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.utils.LogUtil
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import org.greenrobot.eventbus.EventBus

class WriteIntoGatewayCallback(private val success: Int, private val fail: Int) : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        EventBus.getDefault().post(Notify(success, current, total))
    }

    override fun onWriteFailure(exception: BleException) {
        EventBus.getDefault().post(Notify(fail))
        LogUtil.i("device", "fail:---> " + exception)
    }
}
