/*
 * Three payment requests share one View callback that receives a WXPayBean: experience, recharge
 * with a money String, and buyMember with an Int price and member.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.WXPayBean

interface PayView {

    interface View : IBaseView {
        fun showPay(bean: WXPayBean)
    }

    interface Presenter : IPresenter<View> {
        fun experience(uid: Int)
        fun recharge(uid: Int, money: String)
        fun buyMember(uid: Int, price: Int, member: Int)
    }
}
