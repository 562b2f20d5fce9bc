/*
 * Shows occupancy and income statistics for the logged-in user over a time window chosen with two
 * pickers. initView attaches the HistoryPresenter, sets the window to run from today's midnight to
 * now, and requests the data. showData then fills the summary and six day, week and month rows,
 * each colored by its trend. A picker result updates start_time or end_time, and a new request is
 * sent only while the start stays before the end.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.StatisticsBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.HistoryPresenter
import com.soltevel.coslock.mvp.view.HistoryView
import com.soltevel.coslock.utils.Util

import kotlinx.android.synthetic.main.activity_statis.*

import java.util.Calendar
import java.util.Date

class StatisticsActivity : BaseActivity(),HistoryView.View{
    override fun showSuccess(msg: String) {
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int = R.layout.activity_statis
    val presenter : HistoryPresenter by lazy { HistoryPresenter()}
    /**
     * start_time and end_time hold the window as integers from Util.String2Integer with format 8
     * and are turned back into strings for each request. start and end keep the initial text given
     * to the pickers.
     */
    var start_time = 0
    var end_time = 0
    var start = ""
    var end = ""
     var uid = 0
    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.statistics)
        rl_back.setOnClickListener { finish() }
        // Date's deprecated setters zero the time of day, so start is today's midnight while end
        // is the current moment.
        val date = Date()
        date.hours = 0
        date.minutes = 0
        date.seconds = 0
        val calendar = Calendar.getInstance()
        calendar.time = date
        start = Util.getFormatDate(calendar.time,8)
        end = Util.getFormatDate(Date(),8)
        start_time = Util.String2Integer(start,8)
        end_time = Util.String2Integer(end,8)
        tv_start.text = start
        tv_end.text = end
        tv_start.setOnClickListener {
            Util.onHourMimuteTimePickerWithListenerAndNoLimitStart(this,tv_start,start,object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    // No request is sent when the picked start is at or after the end. The value
                    // is still stored, so a later pick on the other side can make the pair valid
                    // again.
                    if(start_time<end_time){
                    presenter.statistics(uid,Util.Integer2String(start_time,8),Util.Integer2String(end_time,8))}
                }
            })
        }
        tv_end.setOnClickListener {
            Util.onHourMimuteTimePickerWithListenerAndNoLimitStart(this,tv_end,end,object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    if(start_time<end_time){
                    presenter.statistics(uid,Util.Integer2String(start_time,8),Util.Integer2String(end_time,8))}
                }
            })
        }
        // uid is read after the listeners are set up, but they only use it when a pick happens,
        // and by then it is already filled in.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.statistics(uid,Util.Integer2String(start_time,8),Util.Integer2String(end_time,8))
    }

    override fun showData(data: StatisticsBean) {
        sta.text = data.passengerRoomNum + "/"+data.roomNum
        income.text = data.countPrice.toString()
        setStatisticsData(tv_l1,data.todayHousing,0,data.todayHousingIs_up)
        setStatisticsData(tv_l2,data.weekHousing,1,data.weekHousingIs_up)
        setStatisticsData(tv_l3,data.monthHousing,2,data.monthHousingIs_up)
        setStatisticsData(tv_r1,data.todayIncome,0,data.todayIncomeIs_up)
        setStatisticsData(tv_r2,data.weekIncome,1,data.weekIncomeIs_up)
        setStatisticsData(tv_r3,data.monthIncome,2,data.monthHousingIs_up)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
    }
    fun setStatisticsData(view: TextView, data :String, order:Int, isUp:Int){
        // Orders other than 0, 1 or 2 leave the text unchanged, but the arrow is still appended.
        when(order){
            0-> view.text = getString(R.string.day_sta)+": "+data
            1-> view.text = getString(R.string.week_sta)+": "+data
            2-> view.text = getString(R.string.month_sta)+": "+data
        }
        // Only isUp == 1 counts as rising (red, ↑). 0 or any other value is shown as falling
        // (green, ↓).
        if(isUp == 1){
            view.setTextColor(Color.RED)
            view.text = view.text.toString() +"↑"
        }else{
            view.setTextColor(Color.GREEN)
            view.text = view.text.toString() +"↓"
        }
    }
}
