/*
 * Pairs getPriceSetList for a uid with a View that receives a list of the bean.json RoomInfoBean,
 * not the bean RoomInfoBean used by RoomListView.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.json.RoomInfoBean

interface PriceSetListView {
    interface View : IBaseView {
        fun showList(list: List<RoomInfoBean>)
    }

    interface Presenter : IPresenter<View> {
        fun getPriceSetList(uid: Int)
    }
}
