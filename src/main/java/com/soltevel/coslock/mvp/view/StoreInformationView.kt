/*
 * Contract for the store details screen: getInfo loads a HotelInfoBean shown by showHotelInfo,
 * setInfo saves the fields, and showNotMember receives a message string.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.HotelInfoBean

interface StoreInformationView {

    interface View : IBaseView {
        fun showHotelInfo(info: HotelInfoBean)

        fun showNotMember(msg: String)
    }

    interface Presenter : IPresenter<View> {
        fun getInfo(uid: Int)
        /**
         * in_time and out_time are the only Int fields besides uid, and all the others are
         * strings.
         */
        fun setInfo(uid: Int, image: String, name: String, address: String, tel: String, desc: String, in_time: Int, out_time: Int, trapeze: String, images: String, unlock_type: String, breakfast_info: String)
    }

}
