/*
 * Declares a Presenter that adds a named group under a room_category_id, and a View that adds no
 * callbacks beyond IBaseView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter

interface AddGroupView {

    interface Presenter : IPresenter<View> {

        fun addGroup(uid: Int, room_category_id: Int, name: String)

    }

    interface View : IBaseView {

    }
}
