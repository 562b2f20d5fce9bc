/*
 * Contract for a lock's Wi-Fi settings: getWifi loads one WifiJson, setWifi sends a name and
 * password, and getWifiList pages through entries.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.WifiJson

interface WifiView {
    interface View : IBaseView {
        /**
         * info is nullable, so the View must handle a null WifiJson.
         */
        fun showWifi(info: WifiJson?)
        fun showWifiList(list: BaseList<WifiJson>)
    }

    interface Presenter : IPresenter<View> {
        fun getWifi(uid: Int, lock_id: Int)
        fun setWifi(uid: Int, lock_id: Int, name: String, password: String)
        fun getWifiList(uid: Int, page: Int, pageSize: Int)
    }
}
