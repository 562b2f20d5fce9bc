/*
 * Contract for room groups as Category items. The Presenter lists and adds groups, reorders a
 * manage_id with an orders string, assigns a manage_id to a room_category_id, and deletes a group.
 * setGroup and deleteGroup carry a position, and the View has callbackGroupName(namePosition) and
 * deleteSuccess.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category

interface MakeGroupView {

    interface View : IBaseView {
        fun showGroup(list: List<Category>)
        fun deleteSuccess()
        fun callbackGroupName(namePosition: Int)
    }

    interface Presenter : IPresenter<View> {
        fun getGroupList(uid: Int)
        fun addGroup(uid: Int, room_category_id: Int, name: String)
        fun setOrder(uid: Int, manage_id: Int, orders: String)
        fun setGroup(uid: Int, manage_id: Int, room_category_id: Int,position: Int)
        fun deleteGroup(uid: Int, room_category_id: Int,position: Int)
    }
}
