/*
 * Contract for opening a lock with a face image. The presenter sends a File with mac_id and
 * manage_id, and the View receives Paramer data or a list of LockInfo with an id.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Paramer
import com.soltevel.coslock.bean.json.LockInfo
import java.io.File

interface UserFaceOpenView {

    interface View : IBaseView {

        fun showParamer(parame: Paramer)

        fun lockOpen(list: List<LockInfo>, id: Int)
    }

    interface Presenter : IPresenter<View> {
        fun getOpenLockAndFace(uid: Int, mac_id: String, manage_id: Int, image: File)

    }
}
