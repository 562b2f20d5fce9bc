/*
 * Declares a Presenter that fetches device info by manage_id, or a WeChat QR address by lock_id
 * and appId. The View shows the DeviceInfo or the address path.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.DeviceInfo

interface DeviceInfoView {
    interface Presenter : IPresenter<View> {

        fun getDeviceInfo(uid: Int, manage_id: Int)

        fun getWechatQrAddress(uid: Int, lock_id: Int, appId: String)

    }

    interface View : IBaseView {

        fun showDeviceInfo(info: DeviceInfo)

        fun showQcAddress(path: String)
    }
}
