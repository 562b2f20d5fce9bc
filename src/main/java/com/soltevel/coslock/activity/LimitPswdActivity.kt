/*
 * Creates lock PINs of four kinds, chosen by the `type` field: a time-limited PIN, a permanent PIN
 * and a single-use PIN, each requested from `LimitPswdPresenter` and shown in a copy/share dialog,
 * and a custom 6-digit PIN sent through `AddPinPresenter`. After a custom PIN is stored,
 * `showSuccess` picks a delivery route from the base class's `syncWay`: a gateway sync, a
 * Bluetooth sync, or neither. The Bluetooth sync writes the `LockInfo` packets one at a time and
 * advances each time a `Notify` event arrives on EventBus. Separately, `sync()` and
 * `remoteCheck()` start a TCP remote check whose reply code decides whether the screen closes. The
 * tab listeners set `type`, which the create button, the time pickers and `showPswd` later read.
 * The fields `info`, `overLengthList` and `order` carry the Bluetooth write queue from
 * `sync(BaseData)` into `acceptEvent`.
 */
package com.soltevel.coslock.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LimitPswdAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.LimitPswd
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddPinPresenter
import com.soltevel.coslock.mvp.presenter.LimitPswdPresenter
import com.soltevel.coslock.mvp.presenter.PasswordCallbackPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.AddPinView
import com.soltevel.coslock.mvp.view.LimitPswdView
import com.soltevel.coslock.mvp.view.PasswordCallView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util

import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements four MVP view contracts so each presenter can call back into this screen; all four
 * presenters are attached in `initView` before any listener can send a request.
 */
class LimitPswdActivity : BaseActivity(), LimitPswdView.View, AddPinView.View, PasswordCallView.View, SyncView.View {

    /**
     * `getLimitePswd` is called on this presenter for types 1 to 3, with the type, note and time
     * strings.
     */
    val presenter: LimitPswdPresenter by lazy { LimitPswdPresenter() }

    /**
     * Stores custom PINs through `addPwd` or `addPwdInAccessControl`, depending on the lora, Wi-Fi
     * and `syncWay` checks.
     */
    val presenter3: AddPinPresenter by lazy { AddPinPresenter() }
    /**
     * Called only from the `addPwd` callback, to report the added PIN with the action "add".
     */
    val presenter1: PasswordCallbackPresenter by lazy { PasswordCallbackPresenter() }
    /**
     * Runs the follow-up syncs: `syncPwdAndCard` for the gateway route, `syncManager` for
     * Bluetooth, and `syncNotify` once the last Bluetooth packet is acknowledged.
     */
    val presenter2: SyncPresenter by lazy { SyncPresenter() }
    private var adapter: LimitPswdAdapter? = null
    private var page = 1
    private var pageSize = 15
    private var paswdInfoList: MutableList<LimitPswd>? = ArrayList()
    /**
     * Selected tab: 1 gets a start-end validity in `showPswd`, 2 and 3 get the forever and single
     * labels (with "0" times for 2), and 4 is the custom-PIN tab. It starts at 1 to match the
     * default 24-hour window set in `initView`.
     */
    private var type = 1
    private var uid = 0
    private var lock_id = 0
    /**
     * Lock name shown in the PIN message; when it is empty, `bluetooth` is shown instead.
     */
    private var name: String? = ""
    private var startTime = ""
    /**
     * Device name from the intent; a name containing "COS" makes `initView` reverse the MAC byte
     * order.
     */
    var bluetooth: String? = ""
    private var endTime = ""
    var notice: String? = ""
    var group: String? = ""
    /**
     * A value other than "0" sends custom PINs straight to `addPwdInAccessControl` and makes
     * `remoteConnect` use the "5_" prefix. A missing extra leaves null, which also counts as not
     * "0".
     */
    var lora_id: String? = ""
    private var delete_id = 0
    private var mClipData: ClipData? = null
    var note: String? = ""
    /**
     * Raw MAC from the intent, sent unchanged to the server calls; the Bluetooth calls use the
     * derived `mac` instead.
     */
    var mac_id: String? = ""
    /**
     * MAC used for `globalConnect` and `startScanBle`: `mac_id` with "FALSE" replaced by "00",
     * then byte-reversed for COS locks.
     */
    var mac = ""
    private var cm: ClipboardManager? = null
    /**
     * State of the custom tab's switch. When true, the start and end times go with the custom PIN;
     * when false, 0 and 0 are sent.
     */
    var isChecked = false
    /**
     * Created on first use in `remoteCheckByTcp` and reused afterwards. It is released on failure
     * replies, on the 31-second timeout and in `onDestroy`.
     */
    var mTcpClient2: TcpClient2? = null
    /**
     * Cleared before each TCP send and set when a 1001 reply arrives; `remoteFail` reads it 31
     * seconds later to decide whether the attempt timed out.
     */
    var isRemoteSuccess = false
    /**
     * The gateway, access-control and Wi-Fi flags come from intent extras that default to 0.
     * `isWifi == 1` picks the "4_" prefix, sync way 0 and, under `SYNC_DELAY`, the access-control
     * add call.
     */
    var isGateway: Int? = 0
    var isAccessControl: Int? = 0
    var isWifi: Int? = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_limitpswd
    }

    /**
     * Reads only the routing extras. The lock id, name and MAC are read later in `initView`.
     */
    override fun initIntentData(intent: Intent) {
        group = intent.getStringExtra("group")
        notice = intent.getStringExtra("notice")
        bluetooth = intent.getStringExtra("bluetooth")
        lora_id = intent.getStringExtra("lora")
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        isGateway = intent.getIntExtra("gateway", 0)
        isWifi = intent.getIntExtra("isWifi", 0)
    }

    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_tittle).text = resources.getString(R.string.time_limit_pin)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        name = intent.getStringExtra("lock_name")
        mac_id = intent.getStringExtra("mac_id")
        // Example: "AA:BB:FALSE" becomes "AA:BB:00".
        mac = mac_id!!.replace("FALSE","00")
        // COS locks need the MAC bytes in reversed order
        if (bluetooth!!.contains("COS")) {
            // Splits on ':' and appends each part in reverse order followed by ':'; for example
            // "11:22:33" gives "33:22:11:".
            val lockBleName = mac.split(":")
            val sb = StringBuffer()
            for (str in lockBleName.reversed()) {
                sb.append(str)
                sb.append(":")
            }
            mac = sb.toString()
            // Drops the trailing ':' the loop leaves, so "33:22:11:" becomes "33:22:11".
            mac = mac.substring(0, mac.length - 1)
        }

        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter1.attachView(this)

        // The base class's sync listener calls `onChoose`, and this routes it to `addPin`, the
        // path taken after the sync dialog opened at the custom-tab branch of the create button.
        setSyncListener(object : SyncListener {
            override fun onChoose() {
                addPin()
            }
        })

        // Time-limited tab. `showTimeByChecked` turns the time separators into '/', so this tab
        // turns them back into '-' and re-caches both times.
        findViewById<LinearLayout>(R.id.ll_tl).setOnClickListener {
            type = 1
            showTL()
            hideF()
            hideS()
            hideC()
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_startTime).text =
                findViewById<TextView>(R.id.tv_startTime).text.toString().replace("/", "-")
            findViewById<TextView>(R.id.tv_endTime).text =
                findViewById<TextView>(R.id.tv_endTime).text.toString().replace("/", "-")
            startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
            endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        }


        // Permanent tab: hides the time row and clears the cached times. The create button still
        // reads the TextViews and then replaces both times with "0".
        findViewById<LinearLayout>(R.id.ll_forever).setOnClickListener {
            type = 2
            hideTL()
            showF()
            hideS()
            hideC()
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            startTime = ""
            endTime = ""
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE

        }

        // Single-use tab: same time handling as the permanent tab; `showS` also reveals the
        // one-time hint text.
        findViewById<LinearLayout>(R.id.ll_single).setOnClickListener {
            type = 3
            hideTL()
            hideF()
            showS()
            hideC()
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            startTime = ""
            endTime = ""
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE

        }


        // Custom tab: does not set the time row directly, because `showC` shows or hides it
        // according to the switch.
        findViewById<LinearLayout>(R.id.ll_custom).setOnClickListener {
            type = 4
            hideTL()
            hideF()
            hideS()
            showC()

        }

        // Default window runs from now to 24 hours later (86,400,000 ms). Each string has its last
        // five characters cut off and "00:00" appended.
        startTime = Util.getFormatDate(Date(), 1)
        startTime = startTime.substring(0, startTime.length - 5) + "00:00"
        endTime = Util.getFormatDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000L), 1)
        endTime = endTime.substring(0, endTime.length - 5) + "00:00"
        findViewById<TextView>(R.id.tv_startTime).text = startTime
        findViewById<TextView>(R.id.tv_endTime).text = endTime


        // The time-limited tab uses the hour-only picker; the other tabs use the hour-and-minute
        // picker. Both pickers write straight into the TextView and start from the cached string.
        findViewById<FrameLayout>(R.id.rl_startTime).setOnClickListener {
            if (type == 1) {
                Util.onHourTimePicker(this, findViewById<TextView>(R.id.tv_startTime), startTime)
            } else {
                Util.onHourMimuteTimePicker(this, findViewById<TextView>(R.id.tv_startTime), startTime)
            }
        }

        findViewById<FrameLayout>(R.id.rl_endTime).setOnClickListener {
            if (type == 1) {
                Util.onHourTimePicker(this, findViewById<TextView>(R.id.tv_endTime), endTime)
            } else {
                Util.onHourMimuteTimePicker(this, findViewById<TextView>(R.id.tv_endTime), endTime)
            }
        }


        findViewById<Button>(R.id.bnt_create).setOnClickListener {


            // The start time is parsed with format 1 and scaled by 1000 so it can be compared with
            // `currentTimeMillis`. Starts more than 24 hours away in either direction are
            // rejected. Example: a start 30 hours ahead gives |diff| = 108,000,000 > 86,400,000,
            // so a toast is shown and nothing is sent.
            if (type == 1) {
                val a = Util.String2Integer(findViewById<TextView>(R.id.tv_startTime).text.toString(), 1) * 1000L
                val aa = System.currentTimeMillis() - a
                val aaa = Math.abs(aa)
                LogUtil.i("api","a == $a aa === $aa  ss == ${System.currentTimeMillis()} aaa == $aaa")
                if (aaa > (24 * 60 * 60 * 1000L)) {
                    Toast.makeText(this, getString(R.string.over_now_time), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            // Every type needs a non-empty note before anything is sent.
            note = findViewById<EditText>(R.id.et_note).text.toString()
            if (Util.isEmpty(note)) {
                Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            closeKeyBord(findViewById(R.id.et_note), this)
            // The times are read back from the TextViews because the pickers update the views, not
            // the cached fields.
            startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
            endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
            if (Util.isEmpty(startTime) || Util.isEmpty(endTime)) {
                Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (type == 2) {
                startTime = "0"
                endTime = "0"
            }



            // Custom tab. With lora set, the 6-character PIN goes straight to
            // `addPwdInAccessControl` with a trailing 1, and the window (parsed with format 8) is
            // included only when the switch is on. Otherwise the sync dialog opens and `addPin`
            // runs after the user chooses.
            if (type == 4) {
                if (lora_id != "0") {
                    val inputPwd = findViewById<EditText>(R.id.et_pwd).text.toString()

                    if (Util.isEmpty(note)) {
                        note = ""
                    }

                    if (Util.isEmpty(inputPwd) || inputPwd.length != 6) {
                        Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    closeKeyBord(findViewById(R.id.et_pwd), this)
                    closeKeyBord(findViewById(R.id.et_note), this)
                    startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
                    endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
                    showProgressDialog("")
                    if (!Util.isEmpty(startTime) && isChecked) {
                        presenter3.addPwdInAccessControl(uid, mac_id!!, Util.String2Integer(startTime, 8), Util.String2Integer(endTime, 8), inputPwd, note!!, 0, 1)
                    } else {
                        presenter3.addPwdInAccessControl(uid, mac_id!!, 0, 0, inputPwd, note!!, 0, 1)
                    }
                } else {
                    showSyncDialog(SYNC_ADD, isGateway!!, isAccessControl!!, isWifi!!)
                }
            } else {
                // Types 1 to 3 send the time strings as they are; `showPswd` later reads the same
                // `type` to word the result.
                presenter.getLimitePswd(uid, lock_id, type, note!!, startTime, endTime)
            }
        }
    }

    /**
     * Re-reads every input, because this runs from the dialog callback and not from the button.
     * The PIN must be exactly 6 characters. With the switch on, both times must be non-empty or
     * nothing is sent. Wi-Fi locks under `SYNC_DELAY` use `addPwdInAccessControl`; all other cases
     * use `addPwd`.
     */
    private fun addPin() {
        startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
        endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        val inputPwd = findViewById<EditText>(R.id.et_pwd).text.toString()
        var notify = findViewById<EditText>(R.id.et_note).text.toString()
        if (Util.isEmpty(notify)) {
            notify = ""
        }

        if (Util.isEmpty(inputPwd) || inputPwd.length != 6) {
            Toast.makeText(this, getString(R.string.plz_input_pwd_6), Toast.LENGTH_SHORT).show()
            return
        }

        if (!Util.isEmpty(inputPwd)) {
            closeKeyBord(findViewById(R.id.et_pwd), this)
            closeKeyBord(findViewById(R.id.et_note), this)

            if (isChecked) {
                if (!Util.isEmpty(startTime) && !Util.isEmpty(endTime)) {
                    showProgressDialog("")
                    if (isWifi != null && isWifi == 1 && syncWay == SYNC_DELAY) {
                        presenter3.addPwdInAccessControl(
                            uid,
                            mac_id!!,
                            Util.String2Integer(startTime, 8),
                            Util.String2Integer(endTime, 8),
                            inputPwd,
                            notify,
                            0
                        )
                    } else {
                        presenter3.addPwd(
                            uid,
                            mac_id!!,
                            Util.String2Integer(startTime, 8),
                            Util.String2Integer(endTime, 8),
                            inputPwd,
                            notify,
                            0
                        )
                    }
                }
            } else {
                showProgressDialog("")
                if (isWifi != null && isWifi == 1 && syncWay == SYNC_DELAY) {
                    presenter3.addPwdInAccessControl(uid, mac_id!!, 0, 0, inputPwd, notify, 0)
                } else {
                    presenter3.addPwd(uid, mac_id!!, 0, 0, inputPwd, notify, 0)
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.plz_input_lock_pwd), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each show/hide pair styles one tab: selected means bold 16sp with its indicator visible,
     * unselected means regular 14sp with the indicator INVISIBLE, so the layout keeps its space.
     */
    private fun showTL() {
        findViewById<TextView>(R.id.tv_tl).textSize = 16F
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_tl).visibility = View.VISIBLE

    }

    private fun hideTL() {
        findViewById<TextView>(R.id.tv_tl).textSize = 14F
        findViewById<TextView>(R.id.tv_tl).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_tl).visibility = View.INVISIBLE

    }

    private fun showF() {
        findViewById<TextView>(R.id.tv_forever).textSize = 16F
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_forever).visibility = View.VISIBLE

    }

    private fun hideF() {
        findViewById<TextView>(R.id.tv_forever).textSize = 14F
        findViewById<TextView>(R.id.tv_forever).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_forever).visibility = View.INVISIBLE
    }

    /**
     * The single-use tab also toggles the one-time-PIN hint, which `hideS` removes with GONE.
     */
    private fun showS() {
        findViewById<TextView>(R.id.tv_single).textSize = 16F
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_single).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_oneTimePswd).visibility = View.VISIBLE

    }

    private fun hideS() {
        findViewById<TextView>(R.id.tv_single).textSize = 14F
        findViewById<TextView>(R.id.tv_single).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_single).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_oneTimePswd).visibility = View.GONE
    }

    /**
     * Leaving the custom tab also hides the PIN input, the button frame and the bottom divider.
     */
    private fun hideC() {
        findViewById<TextView>(R.id.tv_custom).textSize = 14F
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_custom).visibility = View.INVISIBLE
        findViewById<View>(R.id.v_pwd).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_button).visibility = View.GONE
        findViewById<View>(R.id.v_botton).visibility = View.GONE
        findViewById<EditText>(R.id.et_pwd).visibility = View.GONE
    }

    /**
     * The switch is set from `isChecked` before the listener is attached, so that restore does not
     * trigger it. Each call replaces the previous listener.
     */
    private fun showC() {
        findViewById<TextView>(R.id.tv_custom).textSize = 16F
        findViewById<TextView>(R.id.tv_custom).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_custom).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_pwd).visibility = View.VISIBLE
        findViewById<View>(R.id.v_pwd).visibility = View.VISIBLE
        findViewById<View>(R.id.v_botton).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_button).visibility = View.VISIBLE
        findViewById<Switch>(R.id.switch_limit).isChecked = isChecked
        showTimeByChecked()
        // The lambda's `isChecked` parameter shadows the field, hence the `this@LimitPswdActivity`
        // qualifier.
        findViewById<Switch>(R.id.switch_limit).setOnCheckedChangeListener { buttonView, isChecked ->
            this@LimitPswdActivity.isChecked = isChecked
            showTimeByChecked()
        }
    }

    /**
     * Stops event delivery while the screen is not visible; `sync(BaseData)` registers again when
     * Bluetooth data arrives.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * With the switch on, the time row is shown, '-' is changed to '/', and the cached times are
     * refreshed. The custom path parses these strings with format 8, while the time-limited tab
     * uses '-' and format 1.
     */
    private fun showTimeByChecked() {
        if (isChecked) {
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_startTime).text = findViewById<TextView>(R.id.tv_startTime).text.toString().replace("-", "/")
            findViewById<TextView>(R.id.tv_endTime).text = findViewById<TextView>(R.id.tv_endTime).text.toString().replace("-", "/")
            startTime = findViewById<TextView>(R.id.tv_startTime).text.toString()
            endTime = findViewById<TextView>(R.id.tv_endTime).text.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_time).visibility = View.GONE
        }
    }

    /**
     * Shows the built message with a copy button that puts the text on the clipboard under the
     * label "pin" and then closes the dialog. The SMS button is hidden unless `Util.isChinese` is
     * true.
     */
    fun settingInfo(pswd: String, note: String) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_copypswd, null)
        val btn_sure = view.findViewById<Button>(R.id.btn_sure)
        val tv_pswd = view.findViewById<TextView>(R.id.tv_pswd)
        val btn_sms = view.findViewById<Button>(R.id.btn_sms)
        if (!Util.isChinese(this)) {
            LogUtil.i("api", "---" + Util.isChinese(this) + "-----")
            btn_sms.visibility = View.GONE
        }
        btn_sms.setOnClickListener {
            sendSms(tv_pswd.text.toString())
        }
        tv_pswd.text = pswd

        btn_sure.setOnClickListener {
            cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            mClipData = ClipData.newPlainText("pin", tv_pswd.text.toString())
            cm!!.setPrimaryClip(mClipData!!)
            dialog.dismiss()
        }

        dialog.setView(view)
        dialog.show()
    }

    /**
     * Opens an SMS composer with no recipient, so the user picks one; the text goes in the
     * "sms_body" extra.
     */
    fun sendSms(msg: String) {
        val uri = Uri.parse("smsto:")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", msg)
        startActivity(intent)
    }

    /**
     * Builds "password is" + PIN + separator + validity label. A type-specific validity follows
     * (the time range, forever or single; nothing for type 4), then the group, the lock name or,
     * failing that, the Bluetooth name, and the notice if one is present.
     */
    override fun showPswd(pswd: String) {
        resources.configuration
        val sb = StringBuffer()
        sb.append(getString(R.string.password_is) + pswd + getString(R.string.douhao) + getString(R.string.you_xiao_qi))
        if (type == 1) {
            sb.append("$startTime - $endTime ${getString(R.string.douhao)}")
        } else if (type == 2) {
            sb.append("${getString(R.string.lock_time_type_forever)}${getString(R.string.douhao)}")
        } else if (type == 3) {
            sb.append("${getString(R.string.lock_time_type_single)}${getString(R.string.douhao)}")
        }
        sb.append(group)
        sb.append(getString(R.string.douhao))

        if (!Util.isEmpty(name)) {
            sb.append(name)
        } else {
            sb.append(bluetooth)
        }
        if (!Util.isEmpty(notice)) {
            sb.append(getString(R.string.douhao))
            sb.append(notice)
        }
        settingInfo(sb.toString(), "")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * An empty list does nothing. Otherwise the packets are copied into `info`. If already
     * connected, notifications are enabled, the code waits 300 ms and then writes with the delete
     * result codes. If not connected, a progress dialog is shown and the write happens later in
     * `acceptEvent` on `BLE_CONNECT_SUC`.
     */
    override fun deletePassword(bleDatas: List<LockInfo>) {
        if (!bleDatas.isEmpty()) {
            info!!.clear()
            info!!.addAll(bleDatas)
            LogUtil.i("api", "mac = $mac")
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (!info!!.isEmpty()) {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        info!!,
                        Constants.BLE_DELETE_LIMIT_PSWD_SUC,
                        Constants.BLE_DELETE_LIMIT_PSWD_FAIL
                    )
                    showProgressDialog("连接成功，开始删除限时密码")
                } else {
                    cancelProgressDialog()
                }
            } else {
                showProgressDialog("开始连接")
            }
            LogUtil.i("api", bleDatas.toString())
        }
    }

    override fun notifySuccess() {
        Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Chooses the follow-up by `syncWay`. Under `SYNC_DELAY` the screen closes only when `isWifi`
     * is 0; a Wi-Fi lock stays open here. Any other way counts as done.
     */
    override fun showSuccess(msg: String) {
        val way = syncWay
        if (way == SYNC_BY_GATEWAY) {
            gatewaySync()
        } else if (way == SYNC_BY_BLE) {
            syncByBle()
        } else if (way == SYNC_DELAY) {
            if (isWifi != null && isWifi == 0) {
                Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * The `lock_id` parameter shadows the field, so the server callback reports the id given by
     * the presenter.
     */
    override fun addPwd(pswds: List<LockInfo>, lock_id: Int, isGateWay: Int) {
        presenter1.passwordCallback(uid, mac_id!!, lock_id, "add")
    }


    /**
     * Clearing `isAlive` makes any pending 31-second `remoteFail` skip its toast and release.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        mTcpClient2?.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events whose `className` is set to another screen are dropped; an empty `className` is
     * handled here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className} notify == ${GsonUtils.toJson(notify)}")
            return
        }

        when (notify.type) {
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, localClassName)
            }

            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog(true)
            }

            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(true)
            }

            Constants.BLE_SCAN_SUCCESS -> {
            }

            // Once connected, the packets queued in `info` are written after a 200 ms pause. An
            // empty queue shows the Bluetooth error dialog instead.
            Constants.BLE_CONNECT_SUC -> {
                if (!info!!.isEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                } else {
                    showBleWorngDialog(true)
                }
            }

            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(true)
            }

            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }

            // `order` is the 1-based index of the packet last written. Trace with 3 packets:
            // `sync` writes #1 with `order` = 1. The next acks write #2 (`order` 2) and #3
            // (`order` 3). On the final ack `order` equals the size, so `syncNotify` runs and
            // `order` becomes 4. With 1 packet, the first ack already triggers `syncNotify`.
            Constants.BLE_SYNC_MANAGER_SUC -> {
                showProgressDialog("添加中")
                if (notify.currentPro == notify.totalPro && notify.currentPro == notify.totalPro) {

                    if (order == overLengthList!!.size) {
                        presenter2.syncNotify(uid, lock_id.toString())
                    }
                    if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
                        order += 1
                        info!!.clear()
                        info!!.add(overLengthList!![order - 1])
                        Thread.sleep(1000)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                    } else {
                        order += 1
                    }
                }
            }

            Constants.BLE_SYNC_MANAGER_FAIL -> {
                showBleWorngDialog(true)
            }

            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
        }
    }

    override fun update(updateData: BaseData<LockInfo>) {

    }
    /**
     * Bluetooth write queue: `overLengthList` holds every packet, `info` holds the one packet
     * currently being written, and `order` counts the packets written so far.
     */
    public var order = 0
    public var overLengthList: ArrayList<LockInfo>? = ArrayList()
    public var info: ArrayList<LockInfo>? = ArrayList()
    var dataLength = 0

    /**
     * Registers for Bluetooth events and acts only when `is_update()` is 1. It queues all packets
     * and writes the first one if the lock is already connected. If not, the `BLE_CONNECT_SUC`
     * event later writes it.
     */
    @Throws(InterruptedException::class)
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (updateData.is_update() == 1) {
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)

            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (!info!!.isEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    /**
     * Shows progress before the TCP check; the progress is cancelled by the reply handler or by
     * `remoteFail`.
     */
    override fun sync() {
        showProgressDialog("")
        remoteCheckByTcp()
    }

    override fun showPswdHistoryList(pswdList: BaseList<LimitPswd>) {

    }

    override fun remoteCheck() {
        remoteCheckByTcp()
    }

    /**
     * Sends prefix + lock id: "3_" by default, "4_" for Wi-Fi, and "5_" whenever lora is not "0";
     * for example, Wi-Fi lock 27 sends "4_27". It connects first if needed and schedules a
     * 31-second `remoteFail` on every call.
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == ${mTcpClient2!!.connectStatus}")
        isRemoteSuccess = false
        // the prefix tells the server which kind of device the lock is reached through
        var send = if (isWifi != null && isWifi == 1) "4_" else "3_"
        if (lora_id != "0") {
            send = "5_"
        }
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData("$send${lock_id.toString()}")
        } else {
            mTcpClient2!!.sendData("$send${lock_id.toString()}")
        }

        findViewById<TextView>(R.id.tv_custom).postDelayed({
            remoteFail()
        }, 31000)
    }

    /**
     * The client is built once, with a Handler created on the calling thread, and is reused by
     * later calls. Only message 1001 counts as a reply. Reply "1" closes the screen after 2
     * seconds; every other reply releases the client and shows its own message.
     */
    fun remoteCheckByTcp() {

        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        when (msg.obj) {
                            "1" -> {
                                findViewById<TextView>(R.id.tv_custom).postDelayed({
                                    Toast.makeText(this@LimitPswdActivity, getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                                    finish()
                                    cancelProgressDialog()
                                }, 2000)
                            }

                            "3" -> {
                                releaseAndToast("网关掉线")
                            }

                            "4" -> {
                                releaseAndToast("门锁掉线")
                            }

                            "5" -> {
                                releaseAndToast("通道被占")
                            }

                            else -> {
                                releaseAndToast("操作失败")
                            }
                        }
                    }
                }
            })
            remoteConnect()
        } else {
            remoteConnect()
        }
    }

    /**
     * Acts only if no reply arrived and the screen still exists; a late reply after this point
     * still runs the handler.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shared by the failure replies: closes progress, releases the TCP client and shows the given
     * text.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes way 0 for Wi-Fi locks and 1 otherwise, along with the raw `isWifi` flag.
     */
    fun gatewaySync() {
        showProgressDialog("")
        val way = if (isWifi != null && isWifi == 1) 0 else 1
        presenter2.syncPwdAndCard(uid, lock_id, way, 0, isWifi!!)
    }

    /**
     * The server's answer comes back through `sync(BaseData)`, which starts the Bluetooth write
     * queue.
     */
    fun syncByBle() {
        showProgressDialog("")
        presenter2.syncManager(uid, lock_id.toString())
    }

    /**
     * Cleared in `onDestroy` and read by `remoteFail`.
     */
    var isAlive = true
}
