/*
 * Lets the user edit a stored PIN's note and its optional validity window, then sends the change
 * through GetPwdListPresenter. initIntentData fills the fields from the launching intent, and
 * initView then reads them to build the screen, so that order matters. A start value of 0 means
 * the PIN has no time limit. The switch shows or hides the from and to pickers through showTime
 * and hideTime, which convert between the integer and text forms of the times using Util's format
 * 8. When the update succeeds, the screen closes; when it fails, the error is shown in a toast.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.PassWordBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GetPwdListPresenter
import com.soltevel.coslock.mvp.view.GetPwdListView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_update_pin_info.*
import java.util.Date

class UpdatePinInfoActivity : BaseActivity(), GetPwdListView.View {
    override fun remoteCheck() {
        TODO("Not yet implemented")
    }

    /**
     * start and end hold the window in the integer form that Util.String2Integer produces with
     * format 8; both are 0 when there is no limit.
     */
    private var start = 0

    private var end = 0

    private var note: String? = ""

    /**
     * Text forms of the window, as shown in tv_from and tv_to; they are kept so that turning the
     * switch back on can show the earlier values again.
     */
    private var start_Time = ""
    private var end_Time = ""
    private var pwd: String? = ""

    private val presenter by lazy { GetPwdListPresenter() }

    private var id_2 = 0

    private var uid = 0

    override fun initIntentData(intent: Intent) {
        start = intent.getIntExtra("start", 0)
        end = intent.getIntExtra("end", 0)
        note = intent.getStringExtra("note")
        id_2 = intent.getIntExtra("id", 0)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // A custom value of 0 makes the switch unclickable and, in showTime, locks the start
        // picker.
        isHighChanceLimit = intent.getIntExtra("custom", 0)
        pwd = intent.getStringExtra("pwd")
    }

    private var isHighChanceLimit: Int? = 0

    @SuppressLint("CutPasteId")
    override fun initView() {
        presenter.attachView(this)
        naviView.apply {
            extendView(this)
        }
        rl_back.setOnClickListener {
            finish()
        }
        if (isHighChanceLimit == 0) {
            switch_limit.isClickable = false
        }
        tv_tittle.text = getString(R.string.update_pin_info)
        // This throws if the intent carried no "pwd" extra.
        et_pwd.text = pwd!!
        et_note.setText(note, TextView.BufferType.EDITABLE)

        // The switch's starting state comes from whether a window was stored, and _isChecked is
        // set to match it.
        if(start == 0){
            hideTime()
            switch_limit.isChecked = false
            _isChecked = false
        }else{
            showTime()
            switch_limit.isChecked  = true
            _isChecked = true
        }

        switch_limit.setOnCheckedChangeListener { _, isChecked ->
            _isChecked = isChecked
            if (isChecked){
                showTime()
            }else{
                // The shown times are saved before hiding, so hideTime converts the values the
                // user last saw into start and end.
                start_Time = tv_from.text.toString()
                end_Time = tv_to.text.toString()
                hideTime()
            }

        }

        tv_sure.setOnClickListener {
            start_Time = tv_from.text.toString()
            end_Time = tv_to.text.toString()
            note = et_note.text.toString()
            // An empty note stops the update before any request is sent.
            if (Util.isEmpty(note)){
                Toast.makeText(this, R.string.content_is_empty,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            closeKeyBord(et_note,this)
            // When the switch is off, 0 is sent for both start and end, which clears the limit.
            if (_isChecked){
                start = Util.String2Integer(start_Time,8)
                end = Util.String2Integer(end_Time,8)
            }else{
                start = 0
                end = 0
            }
            presenter.updatePassword(uid, start ,end ,note!!,id_2)

            LogUtil.i("api",
                "json === note : $note  " +
                        "start : $start + $start_Time end : $end + $end_Time id === $id_2")
        }
    }

    /**
     * Mirrors the switch and decides, on confirm, whether the picked times are sent.
     */
    private var _isChecked = false


    private fun showTime() {
        LogUtil.i("api", "json === note : $note  start : $start  end : $end   " +
                "1 == ${start == 0}  2 == ${Util.isEmpty(start_Time)}")
        // These listeners are attached again on every call; each picker opens seeded with its
        // field's current text.
        fl_from.setOnClickListener {

            start_Time = tv_from.text.toString()
            Util.onHourMimuteTimePicker(this,tv_from,start_Time)
        }
        fl_to.setOnClickListener {
            end_Time = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this,tv_to,end_Time)
        }
        // An empty listener replaces the start picker's listener, so with custom 0 only the end
        // time stays editable; the greyed text shows this.
        if (isHighChanceLimit == 0) {
            fl_from.setOnClickListener { }
            tv_from.setTextColor(Color.parseColor("#bbbbbb"))
        }
        // With no stored window and no earlier text, the window defaults to now through 24 hours
        // later (24*60*60*1000 = 86,400,000 ms).
        if (start == 0){
            if (Util.isEmpty(start_Time)){
                start_Time = Util.getFormatDate(Date(),8)
                end_Time = Util.getFormatDate(System.currentTimeMillis()+24*60*60*1000,8)
            }
        }else{
            start_Time = Util.Integer2String(start,8)
            end_Time = Util.Integer2String(end,8)
        }

        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        tv_from.text = start_Time
        tv_to.text = end_Time
    }

    private fun hideTime(){
        start = Util.String2Integer(start_Time,8)
        end = Util.String2Integer(end_Time,8)
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
    }

    /**
     * Success closes the screen without a message.
     */
    override fun showSuccess(msg: String) {
        finish()
    }

    override fun showError(msg:String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
        // Dismisses the progress dialog so the user can try again.
        cancelProgressDialog()
    }

    override fun showPwdList(list: BaseList<PassWordBean>) {
    }

    override fun deletePasswordFinish(list: List<LockInfo>, type:Int) {
    }

    override fun addPassword(value: String, type:Int) {
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_update_pin_info
    }
}
