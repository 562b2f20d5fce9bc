/*
 * Collects a phone number, an optional validity window and a face flag, and sends them with the
 * lock id from the intent to AddUserPresenter.addUser. The window defaults to now through 24 hours
 * later, and its rows are shown only while switchEffectiveTime is on. The times are converted to
 * seconds only in that case. On success, the screen posts a Notify event on the default EventBus
 * and then closes; errors appear as toasts.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddUserPresenter
import com.soltevel.coslock.mvp.view.AddUserView
import com.soltevel.coslock.utils.Util
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_add_user.*
import org.greenrobot.eventbus.EventBus

class AddUserActivity : BaseActivity(), AddUserView.View {

    /**
     * Set from switchIdCardAndFace on each finish press: 1 when checked, 0 otherwise.
     */
    var is_face: Int = 0
    /**
     * Read from the "lock_id" extra, 0 when it is missing, and sent unchanged with the new user.
     */
    var lock_id: Int = 0
    var uid: Int = 0
    val presenter : AddUserPresenter by lazy {
        AddUserPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_user
    }

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id",0)
    }

    override fun initView() {
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_tittle.text = "添加用戶"
        rl_back.setOnClickListener { finish() }

        val startTime = Util.getFormatDate(Date(), 8)
        // 24*3600*1000 is one day in milliseconds (86,400,000), so the end defaults to the same
        // time tomorrow.
        val endTime = Util.getFormatDate(System.currentTimeMillis() + 24*3600*1000, 8)
        tv_startTime.text = startTime.toString()
        tv_endTime.text = endTime.toString()

        rl_startTime.setOnClickListener {
            // Each picker writes the chosen time into its TextView, and the finish handler later
            // parses that text.
            Util.onHourMimuteTimePicker(this@AddUserActivity, tv_startTime, startTime)
        }
        rl_endTime.setOnClickListener {
            Util.onHourMimuteTimePicker(this@AddUserActivity, tv_endTime, endTime)
        }

        switchEffectiveTime.setOnCheckedChangeListener{_, boolean ->
            if (boolean){
                rl_startTime.visibility = View.VISIBLE
                rl_endTime.visibility = View.VISIBLE

            }else{
                rl_startTime.visibility = View.GONE
                rl_endTime.visibility = View.GONE
            }
        }

        btn_finish.setOnClickListener {
            if (Util.isEmpty(et_userPhone.text.toString())) {
                Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (switchIdCardAndFace.isChecked) {
                is_face = 1
            } else {
                is_face = 0
            }

            // Both labels are parsed on every finish press, even with the switch off, so their
            // text must match this pattern or parse throws.
            val sf = SimpleDateFormat("yyyy/MM/dd HH:mm")
            val start = sf.parse(tv_startTime.text.toString())
            val end = sf.parse(tv_endTime.text.toString())

            // times are sent in seconds, or empty when no validity period is set
            var mStart = ""
            var mEnd = ""
            if (switchEffectiveTime.isChecked) {
                // Dividing milliseconds by 1000 gives seconds; for example, 1,500,000,000,000 ms
                // becomes "1500000000".
                mStart = (start.time/1000).toString()
                mEnd = (end.time/1000).toString()
            }

            presenter.addUser(uid, et_userPhone.text.toString(), mStart, mEnd, is_face, lock_id)
        }
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this, "添加成功！", Toast.LENGTH_SHORT).show()
        // Subscribers registered on the default EventBus receive BLE_ADMIN_SERVER_SUC before this
        // screen finishes.
        EventBus.getDefault().post(Notify(Constants.BLE_ADMIN_SERVER_SUC))
        finish()
    }

}
