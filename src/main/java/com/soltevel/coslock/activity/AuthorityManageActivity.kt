/*
 * Edits one lock member's permissions and saves them through presenters: how long access lasts,
 * second-level admin status, credential switches, linked access-control devices and elevator
 * floors. Intent extras pick the member and the lock, and decide which features the screen offers.
 * initView wires the controls and asks UpdateUserPresenter for the member. showUserInfo then fills
 * the shared fields and picks the mode tab, and only after that requests the device and floor
 * lists, so those can preselect the member's saved ids. The finish button turns the shared fields
 * into comma-joined strings for one of three save calls. A save that needs payment opens a WeChat
 * pay dialog, and a PayEvent on EventBus closes the screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager

import cn.qqtheme.framework.widget.WheelView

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
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.LadderPresenter
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.presenter.SearchUserPresenter
import com.soltevel.coslock.mvp.presenter.UpdateUserPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.mvp.view.SearchUserView
import com.soltevel.coslock.mvp.view.UpdateUserView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_authority_manage.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

/**
 * 权限设置
 */
class AuthorityManageActivity : BaseActivity(), UpdateUserView.View, SearchUserView.View, LockSettingView.View,
    DeviceListView.View, LadderView.View {

    val presenter2: SearchUserPresenter by lazy { SearchUserPresenter() }
    val presenter: UpdateUserPresenter by lazy { UpdateUserPresenter() }
    val presenter3: LockSettingPresenter by lazy { LockSettingPresenter() }
    val presenter4: DeviceListPresenter by lazy { DeviceListPresenter() }
    val presenter5: LadderPresenter by lazy { LadderPresenter() }
    /**
     * Lock being edited, read from the "id" extra and sent with every update and delete call.
     */
    var lock_id: Int? = 0
    /**
     * Feature flag from the "p" extra, defaulting to 1; the password row is offered only when it
     * is 1. The member's own password permission lives in password.
     */
    var p: Int? = 0 //密码开关
    var password: Int? = 0 //权限开关状态

    /**
     * Feature flag from the "c" extra, defaulting to 1; showSwitch shows the card row only when it
     * equals 1, and hideS restores that row whenever it is not 0.
     */
    var c: Int? = 0
    var card: Int? = 0 //卡权限开关状态

    var f: Int? = 0
    var finger: Int? = 0 // 指纹权限

    /**
     * Display name; showUserInfo substitutes the no_id_user string when the server nickname is
     * empty.
     */
    var name: String? = ""  //名称
    var mobile: String? = "" //手机号
    /**
     * Current admin choice that will be saved; switch1, showTL and hideTL all write it, and
     * tv_finish branches on whether it equals 1.
     */
    var is_admin: Int? = 0 //二级管理员开关
    /**
     * Raw server start and end values; the text "0" means no time window, and any other value must
     * parse as Int because showSwitch calls toInt on both.
     */
    var start: String? = "" //开始时间
    var end: String? = ""

    var head: String? = "" //头像
    /**
     * Formatted start and end times; showSwitch fills them from start and end, and tv_finish
     * refreshes them from tv_from and tv_to before saving.
     */
    var s: String? = ""
    var e: String? = ""
    /**
     * Validity mode: 1 long-term, 2 temporary, 3 single use, 4 weekly cycle. The set*View methods
     * assign it, and each tab's click listener skips the redraw when the mode is already selected.
     */
    var type: Int? = 0 // 权限类型

    var is_face: Int? = 0   // 人脸权限
    var note: String? = "" //备注
    /**
     * 0 means this screen fetches and offers access-control devices; any other value skips that
     * request.
     */
    var isAccessControl = 0
    var isLadder = 0 //是否具有梯控模块

    /**
     * Remembers the admin switch while the user moves between tabs, so returning to the long-term
     * tab through showTL restores the choice that hideTL cleared from is_admin.
     */
    var isForeverAdminSelect = 0 //永久有效中是否选择了二级管理员

    /**
     * Saved as given and bound to switch6 when the password row is shown.
     */
    var mobile_password_power: Int? = 0 // 手机端密码权限 1 开启，0 关闭
    /**
     * Member whose permissions are edited, from the "mId" extra; uid is the signed-in user read
     * from UserPreference.
     */
    var manage_id: Int? = 0
    var uid: Int? = 0
    /**
     * Comma-joined lock ids of the checked devices, rebuilt from aList on every save.
     */
    var big_lock_ids = ""
    var aList: ArrayList<Device>? = arrayListOf()
    var ladderList: ArrayList<LadderControlHolder>? = arrayListOf()
    var adapter: AccessControlAdapter? = null
    var ladderAdapter: LadderControlAdapter? = null
    /**
     * Admin status as the server returned it, -1 until showUserInfo runs; unlike is_admin it never
     * follows the switch, so tv_finish uses it to choose between updating an existing admin and
     * adding a new one.
     */
    var isAdmin: Int = -1
    /**
     * Set only by showSwitch when p is 1 and Util.isChinese is true; setFlPwdShow reveals fl_pwd
     * only after that.
     */
    var isPwdCanShow: Boolean = false
    /**
     * Selected week-day chips; setWeekDayView flips each one and repaints its chip, and tv_finish
     * maps them to digits.
     */
    var mon = false
    var tue = false
    var wed = false
    var thu = false
    var fri = false
    var sat = false
    var sun = false
    /**
     * Hour indexes into inList and outList for the cycle mode, parsed from the member's day times;
     * they must stay within 0..23 because setCycleView indexes the lists with them.
     */
    var in_time = 0
    var out_time = 0
    /**
     * Device lock ids the member already has, parsed in showUserInfo and used by showDeviceList to
     * pre-check devices.
     */
    var alock_idList: MutableList<Int>? = arrayListOf()
    /**
     * Comma-separated floor numbers the member already has, used by showLadderList to preselect
     * floors.
     */
    var auFloor = ""
    var week_days = ""

    /**
     * Hour labels "0:00" to "23:00", 24 entries each, filled once in initView and used by the
     * cycle time pickers.
     */
    var inList: MutableList<String>? = ArrayList()
    var outList: MutableList<String>? = ArrayList()

    /**
     * Reads the launch extras before the view is built. The p, c and f flags default to 1
     * (offered) and the other flags to 0 when an extra is missing.
     */
    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("mId", 0)
        lock_id = intent.getIntExtra("id", 0)
        p = intent.getIntExtra("p", 1)
        c = intent.getIntExtra("c", 1)
        f = intent.getIntExtra("f", 1)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
        LogUtil.i("api", "isLadder == $isLadder")
        mobile_password_power = intent.getIntExtra("mobile_password_power",0)
    }

    override fun initView() {
        // Every presenter is attached before getUserInfo runs, so each response has a view to
        // report to.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        EventBus.getDefault().register(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The member load drives the rest of the screen: showUserInfo fills the fields and then
        // requests the device and floor lists.
        presenter.getUserInfo(uid!!, manage_id!!)
        extendView(naviView)
        tv_tittle.text = getString(R.string.authority_set)
        iv_back.setOnClickListener {
            finish()
        }
        // The tab labels are assigned here rather than taken from the layout; tv_tl, labelled with
        // time_limit_forever, selects mode 1, and tv_forever, labelled with time_limit_tl, selects
        // mode 2.
        tv_tl.text = getString(R.string.time_limit_forever)
        tv_forever.text = getString(R.string.time_limit_tl)
        tv_custom.text = getString(R.string.cycler)
        tv_tl.setOnClickListener {
            if (type != 1)
                setFView()
        }
        tv_forever.setOnClickListener {
            if (type != 2)
                setTView()
        }
        tv_single.setOnClickListener {
            if (type != 3)
                setSView()
        }
        tv_custom.setOnClickListener {
            if (type != 4)
                setCycleView()
        }

        // Builds the hour labels before any cycle picker can open; for example, index 8 becomes
        // "8:00".
        for (i in 0..23) {
            inList!!.add("$i:00")
            outList!!.add("$i:00")
        }
        tv_mon.setOnClickListener {
            mon = setWeekDayView(tv_mon, mon)
        }
        tv_tue.setOnClickListener {
            tue = setWeekDayView(tv_tue, tue)
        }
        tv_wed.setOnClickListener {
            wed = setWeekDayView(tv_wed, wed)
        }
        tv_thu.setOnClickListener {
            thu = setWeekDayView(tv_thu, thu)
        }
        tv_fri.setOnClickListener {
            fri = setWeekDayView(tv_fri, fri)
        }
        tv_sat.setOnClickListener {
            sat = setWeekDayView(tv_sat, sat)
        }
        tv_sun.setOnClickListener {
            sun = setWeekDayView(tv_sun, sun)
        }
        // Turning the admin switch on hides the per-credential block and the floor grid. Turning
        // it off shows them again and rebinds the switches through showSwitch.
        // isForeverAdminSelect follows the switch so the choice survives tab changes.
        switch1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                is_admin = 1
                isForeverAdminSelect = 1
                ll_no_admin.visibility = View.GONE
                hideLadder()
            } else {
                is_admin = 0
                isForeverAdminSelect = 0
                ll_no_admin.visibility = View.VISIBLE
                showSwitch()
                if (isLadder == 1) {
                    showLadder()
                }
            }
        }
        tv_finish.setOnClickListener {
            // Requested before any of the checks below, so it is sent even when a validation toast
            // stops the save.
            presenter3.update(uid!!, lock_id!!, 1)
            note = et_note.text.toString()
            closeKeyBord(et_note, this)
            big_lock_ids = ""
            // Joins the lock ids of checked devices and then drops the trailing comma; for
            // example, checked devices 5 and 8 give "5,8", and none checked gives "".
            for (device in aList!!) {
                if (device.isChecked == "1") {
                    big_lock_ids += device.lock_id.toString() + ","
                }
            }
            if (!Util.isEmpty(big_lock_ids)) {
                big_lock_ids = big_lock_ids.substring(0, big_lock_ids.length - 1)
            }

            // Week days map to digits in Monday-first order with Sunday as "0"; for example,
            // Monday, Wednesday and Sunday give "130" before Util.insertMark is applied.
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
            var floor = ""
            // Floors are gathered only when the lock has the elevator module; otherwise floor
            // stays "" in every save call.
            if (isLadder == 1) {
                val fStr = StringBuffer()
                for (holder in ladderList!!) {
                    if (holder.isChoose) {
                        fStr.append(holder.number).append(",")
                    }
                }
                floor = fStr.toString()
                if (floor.isNotEmpty()) {
                    floor = floor.substring(0, floor.length - 1) //楼层信息里的逗号分隔
                }
            }
            s = tv_from.text.toString()
            e = tv_to.text.toString()

            // Cycle mode needs at least one day, and an end hour strictly greater than the start
            // hour; only the hour before ":" is compared, so "9:00" to "9:00" is rejected and
            // "9:00" to "10:00" passes.
            if (type == 4) {
                if (Util.isEmpty(week_days)) {
                    Toast.makeText(this, "请至少选择一周的某一天作为循环条件", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                } else {
                    if (e!!.split(":")[0].toInt() <= s!!.split(":")[0].toInt()) {
                        Toast.makeText(this, "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
            }

            if (is_admin != 1) {
                s = tv_from.text.toString()
                e = tv_to.text.toString()
                var user_start_time = 0
                var user_end_time = 0
                // Start and end times are converted only in temporary mode (type 2); every other
                // mode sends 0 for both.
                if (!Util.isEmpty(s) && type == 2) {
                    user_start_time = Util.String2Integer(s!!, 9)
                }
                if (!Util.isEmpty(e) && type == 2) {
                    user_end_time = Util.String2Integer(e!!, 9)
                }
                // Modes 1 to 3 use the short update call. Cycle mode uses the longer call, which
                // also carries week_days and the raw tv_from and tv_to hour texts.
                if (type != 4) {
                    presenter.updateUserInfo(
                        uid!!,
                        manage_id!!,
                        user_start_time,
                        user_end_time,
                        is_face!!,
                        lock_id!!,
                        card!!,
                        finger!!,
                        password!!,
                        mobile_password_power!!,
                        type!!,
                        note!!,
                        big_lock_ids,
                        floor
                    )
                } else {
                    presenter.updateUserInfo(
                        uid!!,
                        manage_id!!,
                        user_start_time,
                        user_end_time,
                        is_face!!,
                        lock_id!!,
                        card!!,
                        finger!!,
                        password!!,
                        mobile_password_power!!,
                        type!!,
                        note!!,
                        week_days,
                        tv_from.text.toString(),
                        tv_to.text.toString(),
                        big_lock_ids,
                        floor
                    )
                }
            } else {
                // When the admin switch is on, a member who was already an admin is updated with
                // mode 0, zero times and no device ids. Anyone else is promoted through
                // addSecondaryAdmin, which uses the member's mobile instead of the permission
                // fields.
                if (isAdmin == 1) {//已是二级管理员
                    presenter.updateUserInfo(
                        uid!!,
                        manage_id!!,
                        0,
                        0,
                        is_face!!,
                        lock_id!!,
                        card!!,
                        finger!!,
                        password!!,
                        mobile_password_power!!,
                        0,
                        note!!,
                        "",
                        floor
                    )
                } else { //设为二级管理员
                    presenter.addSecondaryAdmin(uid!!, mobile!!, lock_id!!, note!!)
                }
            }
        }
        tv_title_delete.visibility = View.VISIBLE
        // Removing the member uses the member-delete call; a progress dialog is shown first.
        tv_title_delete.setOnClickListener {
            showProgressDialog("")
            //解绑动作，解绑通过删除成员接口解决
            presenter2.deleteManager(uid!!, manage_id!!.toString(), lock_id!!)
        }
    }

    /**
     * Flips one week-day chip and returns the new state, which the caller must store back into its
     * flag; an unselected chip turns white on the main shape, and a selected one turns grey.
     */
    private fun setWeekDayView(tv_day: TextView, mark: Boolean): Boolean {
        if (!mark) {
            tv_day.textColorResource = R.color.white
            tv_day.backgroundResource = R.drawable.shape_corner4_main
        } else {
            tv_day.textColor = Color.parseColor("#CCCCCC")
            tv_day.setBackgroundResource(R.drawable.shape_corner4_grey)
        }
        return !mark
    }

    /**
     * 刷新用户信息
     */
    override fun refreshUserInfo(info: UserInfo) {

    }

    /**
     * Copies the server permissions into the shared fields, then draws the matching mode. When
     * is_admin is not 0, switch1 is checked and its listener hides the non-admin block. Otherwise
     * showSwitch binds the credential switches before the mode tab is chosen.
     */
    override fun showUserInfo(info: UserBean) {
        password = info.power_password
        card = info.card_power
        finger = info.fingerprint_power
        name = if (Util.isEmpty(info.nickname)) getString(R.string.no_id_user) else info.nickname
        mobile = info.mobile
        is_admin = info.is_admin
        isAdmin = is_admin!!
        isForeverAdminSelect = isAdmin
        start = info.start_time
        end = info.end_time
        head = info.avatar
        type = info.type
        note = info.note
        alock_idList!!.clear()
        // big_lock_ids is either a single id or a comma list, for example "12" or "12,15"; each
        // part must parse as Int.
        if (!Util.isEmpty(info.big_lock_ids)) {
            if (!info.big_lock_ids!!.contains(",")) {
                alock_idList!!.add(info.big_lock_ids!!.toInt())
            } else {
                info.big_lock_ids!!.split(",").mapTo(alock_idList!!) { it.toInt() }
            }

        }

        et_note.setText(note, TextView.BufferType.EDITABLE)
        if (!Util.isEmpty(head)) {
            Util.loadServiceRoundImg(iv_head, head!!, R.mipmap.welcome_icon)
        }
        tv_name.text = name
        tv_mobile.text = mobile
        if (is_admin != 0) {
            switch1.isChecked = true
        } else {
            showSwitch()
            // An unknown mode value falls back to the temporary view.
            when (type) {
                //长期有效
                1 -> setFView()
                //临时
                2 -> {
                    setTView()
                    if (start != "0") { tv_from.text = s; tv_to.text = e } // the user's own window, not setTView's default
                }
                //单次
                3 -> setSView()
                //循环有效
                4 -> {
                    setCycleView()
                    // Each digit found in week_days selects its chip once; this relies on the
                    // flags being false and on setWeekDayView flipping them.
                    if (info.week_days.contains("1")) {
                        mon = setWeekDayView(tv_mon, mon)
                    }
                    if (info.week_days.contains("2")) {
                        tue = setWeekDayView(tv_tue, tue)
                    }
                    if (info.week_days.contains("3")) {
                        wed = setWeekDayView(tv_wed, wed)
                    }
                    if (info.week_days.contains("4")) {
                        thu = setWeekDayView(tv_thu, thu)
                    }
                    if (info.week_days.contains("5")) {
                        fri = setWeekDayView(tv_fri, fri)
                    }
                    if (info.week_days.contains("6")) {
                        sat = setWeekDayView(tv_sat, sat)
                    }
                    if (info.week_days.contains("0")) {
                        sun = setWeekDayView(tv_sun, sun)
                    }
                    tv_from.text = info.day_start_time
                    tv_to.text = info.day_end_time
                    // Only the hour part is kept; "8:00" gives index 8, which setCycleView has
                    // already used in its labels before this assignment and the pickers will start
                    // from.
                    in_time = info.day_start_time.split(":")[0].toInt()
                    out_time = info.day_end_time.split(":")[0].toInt()
                }
                else -> setTView()
            }
        }

        // Devices and floors are requested only after alock_idList is filled above, so their
        // callbacks can mark the member's existing choices.
        if (isAccessControl == 0) {
            presenter4.getAccessControlList2(uid!!, 1, 100)
        }
        if (isLadder == 1) {
            if (info.is_admin == 0) {
                showLadder()
            }
            presenter5.getLadderList(uid!!, lock_id!!)
        }
        // showLadderList compares floors against auFloor, so this value must be in place before
        // that list is handled.
        if (info.floor != null) {
            auFloor = info.floor!!
        }
    }

    /**
     * The presenter success callback closes the screen.
     */
    override fun showSuccess(msg: String) {
        finish()
    }

    override fun setUpdateSuccess() {
        // the lock is marked for a user sync; the save itself answers through showPay/showSuccess
    }

    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun deleteSuccess(data: String) {
    }

    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    override fun resetSucceed() {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun showUserList(list: BaseList<UserBean>) {
    }

    /**
     * Besides the base handling, the message is also shown as a toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds aList from the response. Each device starts unchecked as "0" and becomes "1" when
     * its lock_id is in alock_idList. The grid is revealed only when at least one device came
     * back.
     */
    override fun showDeviceList(deviceList: BaseList<Device>) {
        aList!!.clear()
        for (item: Device in deviceList.data) {
            item.isChecked = "0"
            for (id in alock_idList!!) {
                LogUtil.i("api", "id====$id" + " ---- " + item.lock_id)
                if (item.lock_id == id) {
                    item.isChecked = "1"
                    break
                }
            }
            aList!!.add(item)
        }
        if (aList!!.isNotEmpty()) {
            tv_lable.visibility = View.VISIBLE
            recycler.visibility = View.VISIBLE
        }
        // The adapter is created once over aList, so later responses only need
        // notifyDataSetChanged; its callbacks use key as an index into aList.
        if (adapter == null) {
            adapter = AccessControlAdapter(this, aList!!)
            adapter!!.listener = (object : AccessControlAdapter.CheckBoxListener {
                override fun onClose(position: Int, key: Int) {
                    aList!![key].isChecked = "0"
                }

                override fun onCheck(position: Int, key: Int) {
                    aList!![key].isChecked = "1"
                }

            })
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(this, 4)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * needPay equal to 1 opens the payment dialog; any other value means the save is done and the
     * screen closes.
     */
    override fun showPay(bean: WXPayBean) {
        //显示微信支付对话框
        if (bean.needPay == 1) {
            showPayDialog(bean)
        } else {
            finish()
        }
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    /**
     * Rebuilds ladderList from the floors returned. A floor counts as available when its status is
     * not "0". It is chosen when its number matches an entry of auFloor; for example, auFloor "3,
     * 5" preselects floors 3 and 5.
     */
    override fun showLadderList(list: List<LadderBean>) {
        ladderList!!.clear()
        for (item in list) {
            // A floor is preselected when its number is one of the comma-separated entries of
            // the auFloor text.
            val choose = auFloor.split(",").any { it.trim() == item.number.toString() }
            ladderList!!.add(
                LadderControlHolder(
                    item.text,
                    item.status != "0",
                    choose,
                    item.number
                )
            )
        }
        notifyLadderAdapter()
    }

    /**
     * Creates the 8-column floor grid on the first call and only refreshes it afterwards. Tap and
     * long press both toggle isChoose, and each toggle is checked against the list bounds.
     */
    private fun notifyLadderAdapter() {
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter(this, ladderList!!)
            ladderAdapter!!.setListener(object : LadderControlAdapter.LadderChooseListener {
                override fun onChoose(position: Int) {
                    if (position >= 0 && position < ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }

                override fun onLongClick(position: Int) {
                    if (position >= 0 && position < ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }
            })
            rv_ladder.adapter = ladderAdapter
            rv_ladder.layoutManager = GridLayoutManager(this, 8)
        } else {
            ladderAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Payment completion arrives on the main thread through EventBus; a toast reports success and
     * the screen closes. Registration happens in initView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Shows the amount from bean.payMoney. Pay builds a WeChat PayReq from bean.payData, sends it
     * and dismisses the dialog; the outcome comes back later as a PayEvent.
     */
    private fun showPayDialog(bean: WXPayBean) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val dialog_view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_pay, null)
        val cancle = dialog_view.findViewById<TextView>(R.id.tv_cancel)
        val pay = dialog_view.findViewById<TextView>(R.id.tv_pay)
        val tv_money = dialog_view.findViewById<TextView>(R.id.tv_pay1)
        cancle.setOnClickListener {
            dialog.dismiss()
        }
        pay.setOnClickListener {
            val request = PayReq()
            val msgApi = WXAPIFactory.createWXAPI(this, bean.payData.appId)
            request.partnerId = "YOUR_PARTNER_ID" //商户号
            request.prepayId = bean.payData.package_name.substring(10)
            request.appId = bean.payData.appId
            request.packageValue = "Sign=WXPay"
            request.nonceStr = bean.payData.nonceStr
            request.timeStamp = bean.payData.timeStamp
            request.signType = bean.payData.signType
            request.sign = bean.payData.paySign
            msgApi.sendReq(request)
            dialog.dismiss()
        }
        tv_money.text = bean.payMoney.toString()
        dialog.setView(dialog_view)
        dialog.show()
    }

    fun setFlPwdShow() {
        if (isPwdCanShow) {
            fl_pwd.visibility = View.VISIBLE
        }
    }

    fun setFlPwdHide() {
        fl_pwd.visibility = View.GONE
    }

    /**
     * Shows the face row when Util.isChinese is true, and shows the card and password rows when
     * their feature flags are 1. Each shown switch is bound to the member's current value and
     * writes 1 or 0 back when toggled. When start is not "0", the time rows show the formatted
     * start and end, and pickers open on them.
     */
    fun showSwitch() {
        //人脸开关
        if (Util.isChinese(this)) {
            fl_fa.visibility = View.VISIBLE
        }
        //卡权限
        if (c == 1) {
            fl_c.visibility = View.VISIBLE
            switch4.isChecked = card == 1
            switch4.setOnCheckedChangeListener { _, isChecked -> card = if (isChecked) 1 else 0 }
        }
        //密码开关
        if (p == 1) {
            fl_p.visibility = View.VISIBLE
            if (Util.isChinese(this)) {
                isPwdCanShow = true
                setFlPwdShow()
            }
            switch5.isChecked = password == 1
            switch6.isChecked = mobile_password_power == 1
            switch5.setOnCheckedChangeListener { _, isChecked -> password = if (isChecked) 1 else 0 }
            switch6.setOnCheckedChangeListener { _, isChecked -> mobile_password_power = if (isChecked) 1 else 0 }
        }
        if (start != "0") {
            fl_from.visibility = View.VISIBLE
            fl_to.visibility = View.VISIBLE
            s = Util.Integer2String(start!!.toInt(), 9)
            e = Util.Integer2String(end!!.toInt(), 9)
            tv_from.text = s
            tv_to.text = e
            fl_from.setOnClickListener {
                Util.onHourMimuteTimePicker(this, tv_from, s!!)
            }
            fl_to.setOnClickListener {
                Util.onHourMimuteTimePicker(this, tv_to, e!!)
            }
        }
    }


    /**
     * Selecting the long-term tab restores the remembered admin choice. It either hides the
     * credential block and floors, or shows them and rebinds the switches. Setting switch1 here
     * may also run its listener.
     */
    private fun showTL() {
        is_admin = isForeverAdminSelect
        switch1.isChecked = isForeverAdminSelect == 1
        if (isForeverAdminSelect == 1) {
            ll_no_admin.visibility = View.GONE
            hideLadder()
        } else {
            ll_no_admin.visibility = View.VISIBLE
            showSwitch()
            if (isLadder == 1) {
                showLadder()
            }
        }
        tv_tl.textSize = 16f
        tv_tl.typeface = Typeface.DEFAULT_BOLD
        v_tl.visibility = View.VISIBLE
        fl_admin.visibility = View.VISIBLE
    }

    private fun hideLadder() {
        tv_lable_ladder.visibility = View.GONE
        rv_ladder.visibility = View.GONE
    }

    private fun showLadder() {
        tv_lable_ladder.visibility = View.VISIBLE
        rv_ladder.visibility = View.VISIBLE
    }

    /**
     * Every non-long-term mode clears is_admin, so those modes always save through the non-admin
     * branch; the floor grid comes back when the lock has the module.
     */
    private fun hideTL() {
        is_admin  = 0
        if (isLadder == 1) showLadder()
        tv_tl.textSize = 14f
        tv_tl.typeface = Typeface.DEFAULT
        v_tl.visibility = View.INVISIBLE
        fl_admin.visibility = View.GONE
    }

    private fun showF() {
        tv_forever.textSize = 16f
        tv_forever.typeface = Typeface.DEFAULT_BOLD
        v_forever.visibility = View.VISIBLE
    }

    private fun hideF() {
        tv_forever.textSize = 14f
        tv_forever.typeface = Typeface.DEFAULT
        v_forever.visibility = View.INVISIBLE
    }

    /**
     * Single-use mode hides the card and password rows; hideS shows them again for the feature
     * flags that are not 0.
     */
    private fun showS() {
        tv_single.textSize = 16f
        tv_single.typeface = Typeface.DEFAULT_BOLD
        v_single.visibility = View.VISIBLE

        fl_c.visibility = View.GONE
        fl_p.visibility = View.GONE
    }

    private fun hideS() {
        tv_single.textSize = 14f
        tv_single.typeface = Typeface.DEFAULT
        v_single.visibility = View.INVISIBLE

        if (c != 0) {
            fl_c.visibility = View.VISIBLE
        }

        if (p != 0) {
            fl_p.visibility = View.VISIBLE
        }
    }

    private fun hideC() {
        tv_custom.textSize = 14f
        tv_custom.typeface = Typeface.DEFAULT
        v_custom.visibility = View.INVISIBLE

        ll_week1.visibility = View.GONE
        ll_week2.visibility = View.GONE
    }

    private fun showC() {
        tv_custom.textSize = 16f
        tv_custom.typeface = Typeface.DEFAULT_BOLD
        v_custom.visibility = View.VISIBLE

        ll_week1.visibility = View.VISIBLE
        ll_week2.visibility = View.VISIBLE
    }

    /**
     * Each set*View assigns type and then styles the four tabs, highlighting one and resetting the
     * rest.
     */
    private fun setFView() {
        type = 1
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        hideF()
        showTL()
        hideS()
        hideC()
    }

    /**
     * Temporary mode starts from now to now plus 24 * 60 * 60 * 1000 = 86,400,000 ms, both
     * formatted by Util.getFormatDate. showUserInfo may overwrite these with the member's own
     * times afterwards.
     */
    private fun setTView() {
        type = 2
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        var start = Util.getFormatDate(Date(), 8)
        var end = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        tv_from.text = start
        tv_to.text = end
        // The picker reads the current label each time it opens, so it starts from the last chosen
        // value.
        fl_from.setOnClickListener {
            start = tv_from.text.toString()
            Util.onHourMimuteTimePicker(this, tv_from, start)
        }
        fl_to.setOnClickListener {
            end = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this, tv_to, end)
        }
        showF()
        hideTL()
        hideS()
        hideC()
    }

    private fun setSView() {
        type = 3
        ll_no_admin.visibility = View.VISIBLE
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        hideF()
        hideTL()
        showS()
        hideC()
    }

    /**
     * Cycle mode shows the week-day rows and labels the times from the hour lists at in_time and
     * out_time, for example "8:00" for index 8.
     */
    private fun setCycleView() {
        type = 4
        ll_no_admin.visibility = View.VISIBLE
        hideF()
        hideTL()
        hideS()
        showC()
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        tv_from.text = inList!![in_time]
        tv_to.text = outList!![out_time]
        fl_from.setOnClickListener {
            showTimePicker(inList!!, tv_from, in_time)
        }
        fl_to.setOnClickListener {
            showTimePicker(outList!!, tv_to, out_time)
        }
    }

    /**
     * Bottom-sheet hour picker over list, with the wheel starting at time. Confirm writes
     * list[selectTime] into tv, and cancel leaves tv unchanged. The chosen index is not stored
     * back into in_time or out_time, so reopening starts at the original index.
     */
    private fun showTimePicker(list: MutableList<String>, tv: TextView, time: Int) {
        var selectTime = time
        val dialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog).create()
        val attributes = dialog.window!!.attributes
        attributes.gravity = Gravity.BOTTOM
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.horizontalMargin = 0f
        dialog.window!!.attributes = attributes
        dialog.window!!.decorView.setPadding(0, 0, 0, 0)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_wheel_picker_time, null)

        val wh_cancel = dialogView.findViewById<TextView>(R.id.wh_cancel)
        val wh_sure = dialogView.findViewById<TextView>(R.id.wh_sure)
        val wheelPicker = dialogView.findViewById<WheelView>(R.id.wheel_picker)
        wheelPicker.apply {
            setDividerColor(resources.getColor(R.color.text_color5_f2))
            setVisibleItemCount(7)
            setCycleDisable(true)
            setItems(list, time)
            setTextColor(resources.getColor(R.color.text_color5_f2), resources.getColor(R.color.black))
            setTextSize(18f)
            setLineSpaceMultiplier(2.5f)
            setUseWeight(true)
            setOnItemSelectListener { selectTime = it }
        }
        wh_cancel.setOnClickListener {
            dialog.dismiss()
        }
        wh_sure.setOnClickListener {
            tv.text = list[selectTime]
            dialog.dismiss()
        }
        dialog.setView(dialogView)
        dialog.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_authority_manage
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Unregistering happens only if registration took place, so onEvent receives no events once
     * the screen is destroyed.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    override fun getTime(info: LockInfo) {

    }

    override fun resetLock(list: List<LockInfo>) {

    }

    override fun syncTime(info: LockInfo) {
    }


}
