/*
 * Pairs a statistics request for a uid, with start and end times passed as Strings, with a View
 * callback that receives one StatisticsBean.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.StatisticsBean

interface HistoryView {

    interface View: IBaseView {
        fun showData(data: StatisticsBean)
    }

    interface Presenter: IPresenter<View> {
        fun statistics(uid: Int, startTime: String, endTime: String)
    }
}
