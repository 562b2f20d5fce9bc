/*
 * Pairs loading a PassBean list for a uid, and deleting one entry by manager_id, with a View that
 * shows that list; deletePass has no callback of its own.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.PassBean

interface ManagerView {

    interface View : IBaseView {
        fun showPass(list: List<PassBean>)
    }

    interface Presenter : IPresenter<View> {
        fun getPassList(uid: Int)
        fun deletePass(uid: Int, manager_id: Int)
    }
}
