/*
 * Runs a screen where the lock owner grants someone access to a lock, identified by the phone
 * number or mail typed into et_number. initIntentData stores the intent flags, and initView needs
 * them because they decide which panels show and which lists are fetched. initView also attaches
 * three presenters, registers for EventBus and wires the switches and time-mode tabs; the
 * time-mode tabs set the shared field type and its panels. Presenter callbacks fill aList and
 * ladderList, whose adapters flip each item's selection flag, and finishClick joins those flags
 * and the weekday toggles into comma-separated strings before calling addSecondaryAdmin or
 * newAddUser. The reply in showPay then opens either a pay dialog or the NFC block, and a PayEvent
 * closes the screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.qqtheme.framework.widget.WheelView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.AccessControlAdapter
import com.soltevel.coslock.adapter.LadderControlAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.LadderControlHolder
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.LadderPresenter
import com.soltevel.coslock.mvp.presenter.NewAddUserPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.mvp.view.NewAddUserView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

class PhoneAuthorityActivity : BaseActivity(), NewAddUserView.View,
    DeviceListView.View, LadderView.View {


    override fun getLayoutId(): Int {
        return R.layout.activity_phone_authority
    }

    /**
     * Current account id, read from UserPreference in initView (default 0) and force-unwrapped in
     * every presenter call.
     */
    var uid: Int? = 0
    /**
     * Presenters are created lazily on first use and attached to this view at the start of
     * initView, before any request is made.
     */
    val presenter by lazy { NewAddUserPresenter() }
    val presenter2 by lazy { DeviceListPresenter() }
    val presenter3 by lazy { LadderPresenter() }

    /**
     * Face permission flag, 1 or 0, set by switch0 and sent to newAddUser.
     */
    var is_face: Int? = 0
    var lock_id: Int? = 0
    /**
     * card_power and power_password are 1 or 0, set by switch3 and switch4; all three stay 0
     * unless a switch changes them.
     */
    var card_power: Int? = 0
    var fingerprint_power: Int? = 0
    var power_password: Int? = 0
    var mobile: String? = ""
    /**
     * Only filled in finishClick when type is 2; the other modes send literal zeros instead.
     */
    var start_time: Int? = 0
    var end_time: Int? = 0
    /**
     * Devices offered as extra locks; showDeviceList refills this same instance, and each item's
     * isChecked holds the string "1" or "0".
     */
    var aList: ArrayList<Device>? = ArrayList()
    /**
     * When 1, the ladder section is shown and the ladder list is requested for this lock.
     */
    var isLadder: Int? = 0
    /**
     * 1永久有效 2，定义时间段，3，单次 4，循环周期限制
     */
    var type = 1

    /**
     * Capability flags from the intent, defaulting to 1; a value of 0 hides the matching panel (c
     * hides fl3, p hides fl4 and fl_pwd).
     */
    var p: Int? = 0
    var f: Int? = 0
    var c: Int? = 0

    /**
     * Missing extras fall back to 1 for card, fingerprint and password, so those panels show by
     * default, and to 0 for isAccessControl and isLadder.
     */
    override fun initIntentData(intent: Intent) {
        c = intent.getIntExtra("card", 1)
        f = intent.getIntExtra("fingerprint", 1)
        p = intent.getIntExtra("password", 1)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
    }

    /**
     * Built once in showDeviceList and reused on later list refreshes.
     */
    var adapter: AccessControlAdapter? = null

    override fun onResume() {
        super.onResume()
        // Drops any BLE link held by the app object each time this screen returns to the front;
        // MyApp.instance must be set or this throws.
        MyApp.instance!!.disConnectBle()
    }


    /**
     * Weekday toggles for cycle mode; true means the day is selected and drawn with the
     * main-colour background.
     */
    var mon = false

    var tue = false

    var wed = false

    var thu = false

    var fri = false

    var sat = false

    var sun = false


    /**
     * Flips one weekday's state and restyles it, and the caller stores the returned value.
     * Example: mon is false, a click gives the white-on-main style and returns true, so mon
     * becomes true; a second click greys it and returns false.
     */
    private fun setWeekDayView(tvDay: TextView, mark: Boolean): Boolean {
        tvDay.run {
            if (!mark) {
                textColorResource = R.color.white
                backgroundResource = R.drawable.shape_corner4_main
            } else {
                textColor = Color.parseColor("#CCCCCC")
                backgroundResource = R.drawable.shape_corner4_grey
            }
        }
        return !mark
    }

    /**
     * Shows a bottom wheel dialog over list, starting at index time. Only a tap on the confirm
     * button writes list[selectTime] into tv; the index is kept in the local selectTime and never
     * copied back to the caller.
     */
    private fun showTimePicker(list: List<String>, tv: TextView, time: Int) {
        val io = AlertDialog.Builder(this@PhoneAuthorityActivity, R.style.TransparentBottomDialog)
        val ioO = io.create()
        val window = ioO.window!!
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.horizontalMargin = 0f
        // The edited attributes are assigned back to the window so that the bottom gravity and
        // full width take effect.
        ioO.window!!.attributes = lp
        // Zero padding on the decor view lets the dialog reach both screen edges.
        ioO.window!!.decorView.setPadding(0, 0, 0, 0)
        var selectTime = time
        val v = LayoutInflater.from(this@PhoneAuthorityActivity)
            .inflate(R.layout.layout_dialog_wheel_picker_time, null)
        val tvCancel = v.findViewById<TextView>(R.id.wh_cancel)
        val tvSure = v.findViewById<TextView>(R.id.wh_sure)
        val wheel = v.findViewById<WheelView>(R.id.wheel_picker)
        wheel.run {
            setDividerColor(resources.getColor(R.color.text_color5_f2))
            setVisibleItemCount(7)
            setCycleDisable(true)
            setItems(list, selectTime)
            setTextColor(
                resources.getColor(R.color.text_color5_f2),
                resources.getColor(R.color.black)
            )

            textSize = 18f
            lineSpaceMultiplier = 2.5f
            isUseWeight = true
        }
        // Tracks the last wheel position so the confirm button can read it.
        wheel.setOnItemSelectListener {
            selectTime = it
        }
        tvCancel.setOnClickListener {
            ioO.dismiss()
        }
        tvSure.setOnClickListener {
            tv.text = list[selectTime]
            ioO.dismiss()
        }
        ioO.setView(v)
        ioO.show()
    }


    /**
     * Called when no payment is needed. If both Util.isChinese and NfcUtil.hasNfc return true, it
     * swaps tv_finish for the ll_ch block; otherwise the screen closes at once.
     */
    fun showNfc() {
        if (Util.isChinese(this) && NfcUtil.hasNfc(this)) {
            findViewById<LinearLayout>(R.id.ll_ch).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_finish).visibility = View.GONE
            findViewById<TextView>(R.id.tv_ch_id).setOnClickListener {
                mobile = findViewById<EditText>(R.id.et_number).text.toString()
                // tv_ch_id hands the typed number to IdPayActivity, and an empty field only shows
                // a toast.
                if (!Util.isEmpty(mobile)) {
                    goPage(IdPayActivity::class.java, Bundle().apply { putString("phone", mobile) })
                } else {
                    Toast.makeText(this, getString(R.string.plz_input_tel_or_mail), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            findViewById<TextView>(R.id.tv_ch_finish).setOnClickListener {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Fills et_number with the "id" extra (default 0) when the result code is 1001 and data is
     * present. Null data or any other result code changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            if (resultCode == 1001) {
                val id = data.getIntExtra("id", 0)
                val et = findViewById<EditText>(R.id.et_number)
                et.setText(id.toString(), TextView.BufferType.EDITABLE)
                return
            }
            return
        }
    }


    /**
     * Does nothing unless isLadder is 1, so the admin switch and the mode setters can call it
     * without checking the flag themselves.
     */
    private fun showLadder() {
        if (isLadder != 1) {
            return
        }
        findViewById<TextView>(R.id.tv_lable_ladder).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_ladder).visibility = View.VISIBLE
    }

    /**
     * Hides the ladder section whatever isLadder is; used when the admin switch is on.
     */
    private fun hideLadder() {
        findViewById<TextView>(R.id.tv_lable_ladder).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_ladder).visibility = View.GONE
    }

    override fun initView() {
        // The presenters must be attached before any of the requests further down in this method.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        extendView(findViewById<View>(R.id.naviView))
        // Registers onEvent for PayEvent; onDestroy removes the registration.
        EventBus.getDefault().register(this)
        // Picks a user from UserListActivity; the result is handled in onActivityResult.
        findViewById<ImageView>(R.id.iv_click).setOnClickListener {
            startActivityForResult(Intent(this, UserListActivity::class.java), 1001)
        }
        if (Util.isChinese(this)) {
            findViewById<FrameLayout>(R.id.fl0).visibility = View.VISIBLE
        }
        if (c == null || c != 0) {
            findViewById<FrameLayout>(R.id.fl3).visibility = View.VISIBLE
        }
        if (p == null || p != 0) {
            findViewById<FrameLayout>(R.id.fl4).visibility = View.VISIBLE
        }
        // Builds 24 hour labels in each list, index equal to hour, e.g. i = 9 gives "9:00", so
        // in_time 0 shows "0:00".
        for (i in 0..23) {
            inList!!.add(i.toString() + ":00")
            outList!!.add(i.toString() + ":00")
        }
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.authority)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The lock being shared comes from the intent's "id" extra, default 0.
        lock_id = intent.getIntExtra("id", 0)
        if (isLadder == 1) {
            showLadder()
            // Results arrive in showLadderList, which builds the ladder grid.
            presenter3.getLadderList(uid!!, lock_id!!)
        }
        if (c == 0) {
            findViewById<FrameLayout>(R.id.fl3).visibility = View.GONE
        }


        // Each weekday click stores the flipped state that setWeekDayView returns.
        findViewById<TextView>(R.id.tv_mon).setOnClickListener {
            mon = setWeekDayView(findViewById(R.id.tv_mon), mon)
        }
        findViewById<TextView>(R.id.tv_tue).setOnClickListener {
            tue = setWeekDayView(findViewById(R.id.tv_tue), tue)
        }
        findViewById<TextView>(R.id.tv_wed).setOnClickListener {
            wed = setWeekDayView(findViewById(R.id.tv_wed), wed)
        }
        findViewById<TextView>(R.id.tv_thu).setOnClickListener {
            thu = setWeekDayView(findViewById(R.id.tv_thu), thu)
        }
        findViewById<TextView>(R.id.tv_fri).setOnClickListener {
            fri = setWeekDayView(findViewById(R.id.tv_fri), fri)
        }
        findViewById<TextView>(R.id.tv_sat).setOnClickListener {
            sat = setWeekDayView(findViewById(R.id.tv_sat), sat)
        }
        findViewById<TextView>(R.id.tv_sun).setOnClickListener {
            sun = setWeekDayView(findViewById(R.id.tv_sun), sun)
        }

        if (p == 0) {
            findViewById<FrameLayout>(R.id.fl4).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_pwd).visibility = View.GONE
        }
        // Ids and labels differ: tv_tl shows the forever label and selects type 1, tv_forever
        // shows the time-range label and selects type 2, and tv_custom shows the cycle label and
        // selects type 4.
        findViewById<TextView>(R.id.tv_tl).text = getString(R.string.time_limit_forever)
        findViewById<TextView>(R.id.tv_forever).text = getString(R.string.time_limit_tl)
        findViewById<TextView>(R.id.tv_custom).text = getString(R.string.cycler)

        // 这里就是时间限制中的永久限制按钮
        findViewById<TextView>(R.id.tv_tl).setOnClickListener {
            // The type check skips rebuilding the current mode; rerunning setTView, for example,
            // would reset the from and to times to now.
            if (type != 1) {
                setFView()
            }
        }
        // 定义时间段
        findViewById<TextView>(R.id.tv_forever).setOnClickListener {
            if (type != 2) {
                setTView()
            }
        }
        // 单次
        findViewById<TextView>(R.id.tv_single).setOnClickListener {
            if (type != 3) {
                setSView()
            }
        }
        // 循环
        findViewById<TextView>(R.id.tv_custom).setOnClickListener {
            if (type != 4) {
                setCycleView()
            }
        }
        findViewById<Switch>(R.id.switch0).setOnCheckedChangeListener { _, b ->
            is_face = if (b) 1 else 0
        }
        // isAdmin is what finishClick uses, while isForeverAdminSelect remembers the choice so
        // showTL can restore it when the user returns to forever mode. An admin hides the ladder
        // and the ll_no_admin options.
        findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { _, b ->
            isAdmin = b
            isForeverAdminSelect = b
            if (b) {
                hideLadder()
                findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.GONE
            } else {
                showLadder()
                findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
            }
        }
        // Mobile password permission, 1 or 0, sent as mobile_password_power.
        findViewById<Switch>(R.id.switch5).setOnCheckedChangeListener { _, b ->
            mobile_password_power = if (b) 1 else 0
        }

        findViewById<Switch>(R.id.switch3).setOnCheckedChangeListener { _, b ->
            card_power = if (b) 1 else 0
        }
        findViewById<Switch>(R.id.switch4).setOnCheckedChangeListener { _, b ->
            power_password = if (b) 1 else 0
        }

        findViewById<TextView>(R.id.tv_finish).setOnClickListener {
            finishClick()
        }
        // The extra device list is only fetched when isAccessControl is 0, using the arguments 1
        // and 100; results go to showDeviceList.
        if (isAccessControl == 0) {
            presenter2.getAccessControlList2(uid!!, 1, 100)
        }
    }


    /**
     * Validates the form, builds the comma-joined fields and sends one request. An empty et_number
     * only shows the R.string.id toast, and each request opens a progress dialog that showError,
     * showSuccess or showPay closes.
     */
    fun finishClick() {
        mobile = findViewById<EditText>(R.id.et_number).text.toString()
        val note = findViewById<EditText>(R.id.et_note).text.toString()
        if (!Util.isEmpty(mobile)) {
            closeKeyBord(findViewById(R.id.et_number), this)
            val from = findViewById<TextView>(R.id.tv_from).text.toString()
            val to = findViewById<TextView>(R.id.tv_to).text.toString()
            // The displayed from and to texts are converted only in time-range mode (type 2).
            if (!Util.isEmpty(from) && type == 2) {
                start_time = Util.String2Integer(from, 8)
            }
            if (!Util.isEmpty(to) && type == 2) {
                end_time = Util.String2Integer(to, 8)
            }
            // Joins the lock_id of every checked device, e.g. devices 12 and 15 give "12,15," and
            // the trimmed "12,15"; nothing checked leaves it empty.
            big_lock_ids = ""
            for (device in aList!!) {
                if (device.isChecked == "1") {
                    big_lock_ids += (device.lock_id.toString() + ",")
                }
            }
            if (!Util.isEmpty(big_lock_ids)) {
                big_lock_ids = big_lock_ids.substring(0, big_lock_ids.length - 1)
            }
            // Day digits are appended in Monday-to-Sunday order, 1 to 6 with Sunday as 0, so
            // Monday, Wednesday and Sunday give "130" before Util.insertMark runs on it.
            week_days = ""
            if (mon) {
                week_days += "1"
            }
            if (tue) {
                week_days += "2"
            }
            if (wed) {
                week_days += "3"
            }
            if (thu) {
                week_days += "4"
            }
            if (fri) {
                week_days += "5"
            }
            if (sat) {
                week_days += "6"
            }
            if (sun) {
                week_days += "0"
            }
            week_days = Util.insertMark(week_days, ",", 1)
            // Cycle mode needs at least one day, else a toast is shown and nothing is sent.
            if (type == 4 && Util.isEmpty(week_days)) {
                Toast.makeText(
                    this,
                    "请至少选择一周的某一天作为循环条件",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Compares only the hour parts of the from and to texts, which setCycleView fills as
            // "H:00"; "8:00" to "8:00" is rejected because 8 <= 8. A hour part that is not a
            // number would throw NumberFormatException.
            if (type == 4 && (to.split(":")[0].toInt() <= from.split(":")[0].toInt())) {
                Toast.makeText(
                    this,
                    "结束时间必须大于开始时间",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Joins the number of each chosen ladder, e.g. numbers 3 and 5 give "3,5"; the field
            // stays empty unless isLadder is 1.
            var ladders = ""
            if (isLadder == 1) {
                val sb: StringBuffer = StringBuffer()
                for (item in ladderList!!) {
                    if (item.isChoose) {
                        sb.append(item.number)
                        sb.append(",")
                    }
                }
                val target = sb.toString()
                if (target.isNotEmpty()) {
                    ladders = target.substring(0, target.length - 1)
                }
            }
            // Admin grants send only uid, mobile, lock_id and note, so the time mode and the
            // permission switches are ignored.
            if (isAdmin) {
                showProgressDialog("")
                presenter.addSecondaryAdmin(
                    uid!!, mobile!!, lock_id!!, note
                )
            } else {
                LogUtil.i("api", "type === $type")
                showProgressDialog("")
                // Modes 1 and 3 send zero start and end times. Mode 2 sends the converted times,
                // and mode 4 uses the longer overload with week_days and the raw from and to
                // texts.
                when (type) {
                    1 -> {
                        presenter.newAddUser(
                            uid!!,
                            mobile!!,
                            0,
                            0,
                            is_face!!,
                            lock_id!!,
                            card_power!!,
                            fingerprint_power!!,
                            power_password!!,
                            mobile_password_power,
                            1,
                            note,
                            big_lock_ids, ladders
                        )
                    }
                    2 -> {
                        presenter.newAddUser(
                            uid!!,
                            mobile!!,
                            start_time!!,
                            end_time!!,
                            is_face!!,
                            lock_id!!,
                            card_power!!,
                            fingerprint_power!!,
                            power_password!!,
                            mobile_password_power,
                            2,
                            note,
                            big_lock_ids, ladders
                        )
                    }
                    3 -> {
                        presenter.newAddUser(
                            uid!!,
                            mobile!!,
                            0,
                            0,
                            is_face!!,
                            lock_id!!,
                            card_power!!,
                            fingerprint_power!!,
                            power_password!!,
                            mobile_password_power,
                            3,
                            note,
                            big_lock_ids, ladders
                        )
                    }
                    4 -> {
                        presenter.newAddUser(
                            uid!!,
                            mobile!!,
                            0,
                            0,
                            is_face!!,
                            lock_id!!,
                            card_power!!,
                            fingerprint_power!!,
                            power_password!!,
                            mobile_password_power,
                            4,
                            note,
                            week_days, findViewById<TextView>(R.id.tv_from).text.toString(),
                            findViewById<TextView>(R.id.tv_to).text.toString(),
                            big_lock_ids, ladders
                        )
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.id), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * isAdmin is the admin state used on submit; hideTL forces it to false, so only forever mode
     * can submit an admin.
     */
    var isAdmin = false
    var isForeverAdminSelect = false
    /**
     * 1 or 0 from switch5.
     */
    var mobile_password_power = 0
    var isAccessControl = 0
    var isPwdCanShow = false

    /**
     * Restores the remembered admin choice when forever mode is selected again. Setting isChecked
     * may fire switch1's listener, which writes the same values again.
     */
    private fun showTL() {
        isAdmin = isForeverAdminSelect
        findViewById<Switch>(R.id.switch1).isChecked = isForeverAdminSelect
        if (isForeverAdminSelect) {
            hideLadder()
            findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.GONE
        } else {
            showLadder()
            findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
        }
        // Each tab is highlighted with 16sp bold text and its underline view; the matching hide
        // method returns it to 14sp normal.
        findViewById<TextView>(R.id.tv_tl).textSize = 16f
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_tl).visibility = View.VISIBLE
        // The admin switch row only exists in forever mode.
        findViewById<FrameLayout>(R.id.fl_admin).visibility = View.VISIBLE
    }

    /**
     * Leaving forever mode clears isAdmin and shows the ladder again (still subject to isLadder);
     * switch1 keeps its checked state for showTL.
     */
    private fun hideTL() {
        findViewById<TextView>(R.id.tv_tl).textSize = 14f
        isAdmin = false
        showLadder()
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_tl).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.fl_admin).visibility = View.GONE
    }

    private fun showF() {
        findViewById<TextView>(R.id.tv_forever).textSize = 16f
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_forever).visibility = View.VISIBLE
    }

    private fun hideF() {
        findViewById<TextView>(R.id.tv_forever).textSize = 14f
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_forever).visibility = View.INVISIBLE
    }

    /**
     * Single mode also hides the card and password panels fl3 and fl4.
     */
    private fun showS() {
        findViewById<TextView>(R.id.tv_single).textSize = 16f
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_single).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl3).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl4).visibility = View.GONE
    }

    /**
     * Shows fl3 and fl4 again only if the intent's c and p allowed them, the same rule initView
     * uses.
     */
    private fun hideS() {
        findViewById<TextView>(R.id.tv_single).textSize = 14f
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_single).visibility = View.INVISIBLE
        if (c == null || c != 0) {
            findViewById<FrameLayout>(R.id.fl3).visibility = View.VISIBLE
        }
        if (p == null || p != 0) {
            findViewById<FrameLayout>(R.id.fl4).visibility = View.VISIBLE
        }
    }

    /**
     * Collapses the weekday rows used only by cycle mode.
     */
    private fun hideC() {
        findViewById<TextView>(R.id.tv_custom).textSize = 14f
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_custom).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.ll_week1).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_week2).visibility = View.GONE
    }

    private fun showC() {
        findViewById<TextView>(R.id.tv_custom).textSize = 16f
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_custom).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_week1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_week2).visibility = View.VISIBLE
    }


    /**
     * Each mode setter sets type first and then highlights its own tab while resetting the other
     * three, so exactly one tab looks selected.
     */
    private fun setFView() {
        type = 1
        findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
        hideF()
        showTL()
        hideS()
        hideC()
    }

    private fun setTView() {
        type = 2
        findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
        // Presets the range from now to now plus 86,400,000 ms (24 hours), formatted by
        // Util.getFormatDate with 8.
        var startTime = Util.getFormatDate(Date(), 8)
        var endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        findViewById<TextView>(R.id.tv_from).text = "$startTime"
        findViewById<TextView>(R.id.tv_to).text = "$endTime"
        // These listeners replace any cycle-mode ones on the same frames and open an hour-minute
        // picker preset from the current text.
        findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            startTime = findViewById<TextView>(R.id.tv_from).text.toString()
            Util.onHourMimuteTimePicker(this, findViewById(R.id.tv_from), "$startTime")
        }
        findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            endTime = findViewById<TextView>(R.id.tv_to).text.toString()
            Util.onHourMimuteTimePicker(this, findViewById(R.id.tv_to), "$endTime")
        }
        showF()
        hideTL()
        hideS()
        hideC()
    }

    private fun setSView() {
        type = 3
        findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
        hideF()
        hideTL()
        showS()
        hideC()
    }

    /**
     * Cycle mode shows the hour wheels: both texts start from in_time and out_time (both 0, so
     * "0:00"), and the frame listeners now open showTimePicker instead of the time-range picker.
     */
    private fun setCycleView() {
        type = 4
        findViewById<LinearLayout>(R.id.ll_no_admin).visibility = View.VISIBLE
        hideF()
        hideTL()
        hideS()
        showC()
        findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_from).text = inList!![in_time]
        findViewById<TextView>(R.id.tv_to).text = outList!![out_time]
        findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            showTimePicker(inList!!, findViewById(R.id.tv_from), in_time)
        }
        findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            showTimePicker(outList!!, findViewById(R.id.tv_to), out_time)
        }
    }

    /**
     * Start indexes into inList and outList for the cycle pickers; nothing here updates them after
     * a pick.
     */
    var in_time = 0
    var out_time = 0
    /**
     * Filled with 24 hour labels in initView and shown by the wheel dialogs.
     */
    var inList: MutableList<String>? = mutableListOf()
    var outList: MutableList<String>? = mutableListOf()
    var week_days = ""
    var big_lock_ids = ""
    /**
     * Dismisses the progress dialog and shows the server message, leaving the form as it was so
     * the user can retry.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ignores msg, shows the add_success text, and leaves the screen open.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
    }

    /**
     * Copies the devices into aList with every isChecked reset to "0", so earlier ticks are
     * cleared. The list views are revealed only when at least one device came back.
     */
    override fun showDeviceList(deviceList: BaseList<Device>) {
        aList!!.clear()
        for (list in deviceList.getData()) {
            list.isChecked = "0"
            aList!!.add(list)
        }
        if (!aList!!.isEmpty()) {
            findViewById<TextView>(R.id.tv_lable).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
        }
        if (adapter == null) {
            // The adapter holds the same aList instance, so later refills only need
            // notifyDataSetChanged, and callback positions index straight into aList.
            adapter = AccessControlAdapter(this, aList!!)
                .apply {
                    listener = (object : AccessControlAdapter.CheckBoxListener {
                        override fun onCheck(id: Int, position: Int) {
                            aList!![position].isChecked = "1"
                        }

                        override fun onClose(id: Int, position: Int) {
                            aList!![position].isChecked = "0"
                        }
                    })
                }
            findViewById<RecyclerView>(R.id.recycler).apply {
                adapter = this@PhoneAuthorityActivity.adapter
                // Devices are laid out four per row.
                layoutManager = GridLayoutManager(this@PhoneAuthorityActivity, 4)
            }
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Rebuilds ladderList from the server items; status "0" maps to false in the holder's second
     * argument and any other value to true.
     */
    override fun showLadderList(list: List<LadderBean>) {
        ladderList!!.clear()
        for (ladder in list) {
            ladderList!!.add(
                LadderControlHolder(
                    ladder.text,
                    ladder.status != "0",
                    false,
                    ladder.number
                )
            )
        }
        notifyLadderAdapter()
    }

    /**
     * Closes the progress dialog, then either shows the pay dialog when needPay is 1 or goes to
     * showNfc.
     */
    override fun showPay(bean: WXPayBean) {
        cancelProgressDialog()
        if (bean.needPay == 1) {
            showPayDialog(bean)
        } else {
            showNfc()
        }
    }

    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    /**
     * Builds a pay prompt that shows bean.payMoney. Pay fills a PayReq from bean.payData and sends
     * it through the WXAPI created for that appId, then closes the dialog; cancel only closes it.
     */
    private fun showPayDialog(bean: WXPayBean) {
        val ab = AlertDialog.Builder(this, R.style.TransparentDialog)
        val builder = ab.create()
        val v = LayoutInflater.from(this).inflate(R.layout.layout_dialog_pay, null)
        val cancel = v.findViewById<TextView>(R.id.tv_cancel)
        val pay = v.findViewById<TextView>(R.id.tv_pay)
        val moneyText = v.findViewById<TextView>(R.id.tv_pay1)
        cancel.setOnClickListener {
            builder.dismiss()
        }
        pay.setOnClickListener {
            val req = PayReq()
            val wxapi = WXAPIFactory.createWXAPI(this, bean.payData.appId)
            req.partnerId = "YOUR_WECHAT_PARTNER_ID"
            // The prepay id is package_name from index 10 on; a shorter string would throw
            // StringIndexOutOfBoundsException.
            req.prepayId = bean.payData.package_name.substring(10)
            req.appId = bean.payData.appId
            req.packageValue = "Sign=WXPay"
            req.nonceStr = bean.payData.nonceStr
            req.timeStamp = bean.payData.timeStamp
            req.signType = bean.payData.signType
            req.sign = bean.payData.paySign
            wxapi.sendReq(req)
            builder.dismiss()
        }
        moneyText.text = bean.payMoney.toString()
        builder.setView(v)
        builder.show()
    }

    /**
     * Builds the ladder grid once, eight per row, and later refreshes just notify it. Tap and long
     * press both flip isChoose for the item and redraw only that cell.
     */
    private fun notifyLadderAdapter() {
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter(this, ladderList!!)
                .apply {
                    setListener(object : LadderControlAdapter.LadderChooseListener {
                        override fun onChoose(position: Int) {
                            // Positions outside the current list are ignored, which covers
                            // callbacks that arrive after a refill.
                            if (position < 0 || position >= ladderList!!.size) {
                                return
                            }
                            val ladder = ladderList!![position]
                            ladder.isChoose = !ladderList!![position].isChoose
                            ladderAdapter!!.notifyItemChanged(position)
                        }

                        override fun onLongClick(position: Int) {
                            if (position < 0 || position >= ladderList!!.size) {
                                return
                            }
                            val ladder = ladderList!![position]
                            ladder.isChoose = !ladderList!![position].isChoose
                            ladderAdapter!!.notifyItemChanged(position)
                        }
                    })
                }
            findViewById<RecyclerView>(R.id.rv_ladder).apply {
                adapter = ladderAdapter
                layoutManager = GridLayoutManager(this@PhoneAuthorityActivity, 8)
            }
        } else {
            ladderAdapter!!.notifyDataSetChanged()
        }
    }

    var ladderAdapter: LadderControlAdapter? = null
    /**
     * Floors shown for selection; finishClick reads isChoose and number from each holder.
     */
    var ladderList: ArrayList<LadderControlHolder>? = ArrayList()

    /**
     * Runs on the main thread for any PayEvent posted while this screen is registered: it shows a
     * toast and closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: PayEvent) {
        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The view interfaces require these callbacks; this screen does nothing in them.
     */
    override fun deleteSuccess(msg: String) {
    }

    override fun refreshUserInfo(user: UserInfo) {
    }

    override fun showGroupList(list: List<Category>) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check keeps unregister from running when initView never registered this
        // screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

}
