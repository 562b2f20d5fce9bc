/*
 * Edits one lock user's settings. The intent supplies the lock id and a UserInfo whose manage_id
 * keys both requests. initView wires the controls and asks the presenter for details, and
 * showUserInfo fills the avatar, name, phone, face switch and validity period. Pressing finish
 * reads the switches and the two time labels and calls updateUserInfo. A success posts a Notify on
 * EventBus and closes the screen. The fields mobile, startDay and endDay are filled by
 * showUserInfo and read later by the picker and save handlers.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.UserInfoPresenter
import com.soltevel.coslock.mvp.view.UserInfoView
import com.soltevel.coslock.utils.Util
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_usersetting.*
import org.greenrobot.eventbus.EventBus

class UserSettingActivity : BaseActivity(), UserInfoView.View {
    val presenter: UserInfoPresenter by lazy { UserInfoPresenter() }
    var lock_id = 0
    var manageId = 0
    var userinfo: UserInfo? = null
    var uid = 0
    var is_face = 0
    var mobile = ""
    var startDay = ""
    var endDay = ""
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id", 0)
        // The cast needs the extra to be present, since manage_id is read from it on the next
        // line.
        userinfo = intent.getSerializableExtra("userinfo") as UserInfo
        manageId = userinfo!!.manage_id
        // Read from stored preferences under USERID, falling back to 0 when nothing is stored; the
        // same uid goes into both presenter calls.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
    }

    override fun initView() {
        // Attached before the first presenter call so that its results can reach showUserInfo,
        // showError and showSuccess.
        presenter.attachView(this)
        tv_tittle.text = "用户设置"
        rl_back.setOnClickListener { finish() }
        iv_go.visibility = View.GONE
        rl_startTime.setOnClickListener {
            val view = tv_startTime as TextView
            // startDay is the picker's starting value; it stays "" until showUserInfo has run.
            Util.onHourMimuteTimePicker(this, view, startDay)
        }
        rl_endTime.setOnClickListener {
            val view = tv_endtime as TextView
            Util.onHourMimuteTimePicker(this, view, endDay)
        }
        // Toggling only shows or hides the rows and leaves the label text alone; the save handler
        // checks the switch itself to decide whether times are sent.
        switchEffectiveTime.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                rl_startTime.visibility = View.VISIBLE
                rl_endTime.visibility = View.VISIBLE
            } else {
                rl_startTime.visibility = View.GONE
                rl_endTime.visibility = View.GONE
            }
        }
        btn_finish.setOnClickListener {
            if (switchIdCardAndFace.isChecked) {
                is_face = 1
            } else {
                is_face = 0
            }
            // The pattern must match the label text that showUserInfo writes. Both labels are
            // parsed even when the switch is off, and parse throws ParseException on text it
            // cannot read.
            val fmt = SimpleDateFormat("yyyy/MM/dd HH:mm")
            var start: Date = fmt.parse(tv_startTime.text.toString())
            var end: Date = fmt.parse(tv_endtime.text.toString())
            var startTime = ""
            var endTime = ""
            // Times are sent in seconds, only when the validity period is enabled
            if (switchEffectiveTime.isChecked) {
                startTime = (start.time / 1000).toString()
                endTime = (end.time / 1000).toString()
            }
            // is_face is 1 when the face switch is on and 0 when it is off; with the period switch
            // off, both times go out as empty strings.
            presenter.updateUserInfo(uid, mobile, startTime, endTime, is_face, lock_id, manageId)
        }
        // Uses the manage_id from the intent's UserInfo; the reply arrives in showUserInfo.
        presenter.getUserInfoDetile(uid, userinfo!!.manage_id)

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_usersetting
    }

    override fun showError(msg: String) {
        super.showError(msg)
        var tos = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        tos.show()
    }

    override fun showSuccess(msg: String) {
        // EventBus subscribers receive SETTING_USER_SUC before the screen closes.
        EventBus.getDefault().post(Notify(Constants.SETTING_USER_SUC))
        finish()
    }

    override fun showUserInfo(userInfo: UserInfo) {
        Util.loadServiceRoundImg(userheadImg, userInfo.avatar, R.mipmap.welcome_icon)
        if (!Util.isEmpty(userInfo.nickname)) {
            tv_username.text = userInfo.nickname
        } else {
            tv_username.text = "未认证用户"
        }
        // Seeding is_face from the server keeps the switch and the field in step until the next
        // save.
        is_face = userInfo.is_face
        if (is_face == 1) {
            switchIdCardAndFace.isChecked = true
        } else {
            switchIdCardAndFace.isChecked = false
        }
        mobile = userInfo.mobile
        if (!Util.isEmpty(mobile)) {
            tv_userphone.text = mobile
        }
        // The period is taken from the intent's UserInfo, not from the userInfo argument.
        startDay = userinfo!!.start_time
        endDay = userinfo!!.end_time
        if (Util.isEmpty(startDay) || startDay.equals("0") || endDay.equals("0")) {
            // No validity period set: default to now until one day later
            startDay = Util.getFormatDate(Date(), 9).toString()
            // 24*60*60*1000 is 86,400,000 ms, one day, which still fits in Int before it is added
            // to the Long timestamp.
            endDay = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 9).toString()

            tv_startTime.text = startDay
            tv_endtime.text = endDay
            switchEffectiveTime.isChecked = false
            rl_startTime.visibility = View.GONE
            rl_endTime.visibility = View.GONE
        } else {
            // toInt throws NumberFormatException when the stored value is not a whole number.
            startDay = Util.Integer2String(startDay.toInt(), 9) // the list's times are seconds; the labels and save use "yyyy/MM/dd HH:mm"
            endDay = Util.Integer2String(endDay.toInt(), 9)
            tv_startTime.text = startDay
            tv_endtime.text = endDay
            switchEffectiveTime.isChecked = true
            rl_startTime.visibility = View.VISIBLE
            rl_endTime.visibility = View.VISIBLE
        }
    }
}
