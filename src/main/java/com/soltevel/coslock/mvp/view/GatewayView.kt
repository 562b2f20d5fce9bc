/*
 * Declares the gateway contract. The Presenter adds, lists, inspects, updates and deletes
 * gateways, and pages the locks near a gateway. It also drives LoRa and gateway remote actions on
 * a lock and refreshes its quantity. The View shows gateway lists, one gateway, nearby locks, and
 * remote or upgrade success.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2

interface GatewayView {

    interface View : IBaseView {

        fun showGateList(list: BaseList<GateBean>)

        fun showInfo(info: GateBean)

        fun showLocks(list: BaseList<DeviceInfo2>)

        /**
         * Overloaded: one form takes no argument, the other takes the isWifi flag that
         * remoteByLora and remoteByGateway also receive.
         */
        fun showRemoteSuccess()

        fun showRemoteSuccess(isWifi: Int)

        fun upgradeSetSuccess()

    }

    interface Presenter : IPresenter<View> {

        /**
         * The gateway is described by gateway_id, bluetooth and mac_id together, with note and
         * cover strings.
         */
        fun addGateway(uid: Int, gateway_id: Int, bluetooth: String,
                       note: String, mac_id: String, cover: String)

        fun gatewayList(uid: Int, page: Int, pageSize: Int)

        fun gatewayInfo(uid: Int, gateway_id: Int)

        /**
         * loraUpdateLog, remoteByLora, remoteByGateway and updateQuantity all address the lock by
         * both lock_id and mac_id.
         */
        fun loraUpdateLog(uid: Int, lock_id: Int, mac_id: String)

        fun remoteByLora(uid: Int, lock_id: Int, mac_id: String, isWifi: Int)

        /**
         * lastVersion is passed as a String.
         */
        fun updateGateway(uid: Int, gateway_id: Int, lastVersion: String)

        fun nearbyLocks(uid: Int, gateway_id: Int, page: Int, pageSize: Int)

        fun deleteLock(uid: Int, gateway_id: Int)

        fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String, isWifi: Int)

        fun updateQuantity(uid: Int, lock_id: Int, mac_id: String)
    }
}
