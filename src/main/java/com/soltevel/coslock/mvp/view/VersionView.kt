/*
 * Contract for lock firmware: getVersionList fetches versions for a model, callback reports a
 * firmware version for a mac_id, and update and update2 take the same arguments.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.LockVersionBean

interface VersionView {

    interface View : IBaseView {
        fun showVersion(version: LockVersionBean)

        fun showVersionList(versionList: List<LockVersionBean>)
        /**
         * Takes no data.
         */
        fun showEnd()
    }

    interface Presenter : IPresenter<View> {

        fun getVersionList(uid: Int, model: String)

        fun callback(uid: Int, mac_id: String, firmware_version: String)

        fun update2(uid: Int, macId: String)

        fun update(uid: Int, macId: String)
    }

}
