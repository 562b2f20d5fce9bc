/*
 * Describes the lock settings contract. The presenter loads lock info by manage_id and settings by
 * mac_id, sends single setting changes, reports outcomes through setCallBack, uploads sync data
 * and assigns a Lora id. The view receives lists of LockInfo through showDta, a Device through
 * showSet, and setting results through callback.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.json.LockInfo

interface SetView {

    interface View : IBaseView {
        /**
         * Declared to throw InterruptedException, so Java callers must catch or rethrow it.
         */
        @Throws(InterruptedException::class)
        fun showDta(data: List<LockInfo>, type: Int, opentype: Int)
        fun showSet(device: Device)
        fun callback(setType: Int, result: Int, value: Int)
    }

    interface Presenter : IPresenter<View> {
        /**
         * Takes manage_id, while most other calls here address the lock by mac_id.
         */
        fun lockInfo(uid: Int, manage_id: Int)

        fun lockSet(uid: Int, mac_id: String)

        //设置门锁方向
        fun setDirection(uid: Int, mac_id: String, value: Int)

        //防撬开关
        fun preventOpen(uid: Int, mac_id: String, value: Int)
        // 通道开关
        fun passageway(uid: Int, mac_id: String, value: Int)
        //设置音量
        fun setVolume(uid: Int, mac_id: String, type: Int)
        //双重验证
        fun doubleAuth(uid: Int, mac_id: String, value: Int)

        //写入加密
        fun cardEncryption(uid: Int, mac_id: String, value: Int)

        /**
         * The three Int arguments after mac_id line up with the setType, result and value
         * parameters of the View's callback.
         */
        fun setCallBack(uid: Int, mac_id: String, setType: Int/*设置类型*/, result: Int/*结果*/, value: Int)

        fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String)

        fun setLora(uid: Int, lock_id: Int, lora_id: String)
    }

}
