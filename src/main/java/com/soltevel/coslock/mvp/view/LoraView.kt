/*
 * Contract for gateways. The Presenter adds one with a bluetooth string, note, mac_id and cover,
 * fetches one gateway's info, and lists gateways and nearby locks in pages. It also opens a lock
 * remotely by lock_id and mac_id, and updates a gateway to lastVersion. The View receives a
 * GateBean page, one GateBean, a DeviceInfo2 page and a remote success call.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2

interface LoraView {

    interface View : IBaseView {
        fun showGateList(list: BaseList<GateBean>)
        fun showInfo(info: GateBean)
        fun showLocks(list: BaseList<DeviceInfo2>)
        fun showRemoteSuccess()
    }

    interface Presenter : IPresenter<View> {
        fun addGateway(
            uid: Int,
            gateway_id: Int,
            bluetooth: String,
            note: String,
            mac_id: String,
            cover: String
        )

        /**
         * Despite its name, deleteLock is keyed by gateway_id, not by a lock id.
         */
        fun deleteLock(uid: Int, gateway_id: Int)
        fun gatewayInfo(uid: Int, gateway_id: Int)
        fun gatewayList(uid: Int, page: Int, pageSize: Int)
        fun nearbyLocks(uid: Int, gateway_id: Int, page: Int, pageSize: Int)
        fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String)
        fun updateGateway(uid: Int, gateway_id: Int, lastVersion: String)
    }
}
