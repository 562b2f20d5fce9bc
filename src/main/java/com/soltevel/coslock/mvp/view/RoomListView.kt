/*
 * Pairs getRoomList for an Int start and end time with a View that receives a list of the bean
 * RoomInfoBean, not the bean.json one used by PriceSetListView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.RoomInfoBean

interface RoomListView {

    interface View : IBaseView {
        fun showRoomList(list: List<RoomInfoBean>)
    }

    interface Presenter : IPresenter<View> {
        fun getRoomList(uid: Int, startTime: Int, endTime: Int)
    }
}
