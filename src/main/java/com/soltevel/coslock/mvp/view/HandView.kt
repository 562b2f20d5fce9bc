/*
 * Declares the contract for hand entries under a manage_id. The Presenter takes paged list, add
 * and delete requests, and deletion comes in three forms: by gateway with two Int flags, by
 * Bluetooth with a mac_id, and a notify call with an action string. The View receives a BaseList
 * of FaceBean, a LockInfo list with an id, and a success call.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.json.LockInfo

interface HandView {

    interface View: IBaseView {
        fun showHandList(list: BaseList<FaceBean>)
        @Throws(InterruptedException::class)
        fun addHand(list: List<LockInfo>,id: Int)
        fun notifySuccess()
    }

    interface Presenter: IPresenter<View> {
        fun handList(uid: Int,manage_id: Int, page: Int, pageSize: Int)
        fun addHand(uid: Int,mac_id: String,manage_id: Int,start_time: Int,end_time: Int,note: String)
        fun deleteHandByGateway(uid: Int,palm_id: Int, isGateWay: Int, is_lora_send: Int)
        fun deleteHandByBlue(uid: Int,mac_id: String,palm_id: Int)
        fun deleteHandByBlueNotify(uid: Int,palm_id: Int,action: String)
    }
}
