/*
 * Edits one text value chosen by the integer "type" extra and prefilled from the "data" extra.
 * Most types send the typed text back to the caller as the "notice" result. Type 9 sends it as a
 * message through MessagePresenter. Type 8 runs a longer chain: UpdateDeviceInfoPresenter receives
 * the entered admin password, its setPassword callback connects to the lock over Bluetooth through
 * MyApp, and Notify events in acceptEvent carry scan, connect and write until the final write step
 * succeeds. EventBus registration is added on the type 8 confirm tap or on restart and removed in
 * onStop, and the Bluetooth link is dropped in onDestroy.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.MessageBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MessagePresenter
import com.soltevel.coslock.mvp.presenter.UpdateDeviceInfoPresenter
import com.soltevel.coslock.mvp.view.MessageView
import com.soltevel.coslock.mvp.view.PassView
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.Util

import kotlinx.android.synthetic.main.activity_notice_set.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NoticeSetActivity : BaseActivity(), UpdateDeviceInfoView.View, PassView.View, MessageView.View {
    /**
     * Set to true when a scanned device is handed to connectBle and cleared on any connect
     * success, failure or disconnect event.
     */
    var coonecting: Boolean = false
    var isCoonect: Boolean = false
    val presenter: UpdateDeviceInfoPresenter by lazy { UpdateDeviceInfoPresenter() }
    val presenter2: MessagePresenter by lazy { MessagePresenter() }

    var uid: Int? = 0
    var type = -1
    /**
     * Lock entries returned by the server in setPassword, kept here so BLE_CONNECT_SUC can write
     * them once a delayed connection completes.
     */
    var infos: ArrayList<LockInfo>? = ArrayList()
    var mac_id: String? = ""
    var bluetooth: String? = ""
    var oldPwd: String = ""
    /**
     * Address used for the Bluetooth connection; for names containing "COS" it is the reversed
     * form of mac_id, while the server call still receives mac_id unchanged.
     */
    var mac: String = ""
    var lock_id: Int? = 0


    override fun getLayoutId(): Int {
        return R.layout.activity_notice_set
    }


    /**
     * A missing "id" extra leaves lock_id at 0, which is what type 9 then sends the message
     * against.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        extendView(naviView)
        type = intent.getIntExtra("type", 0)
        val stringExtra = intent.getStringExtra("data")
        // The "data" extra is required; if it is absent, the !! throws before any view is set up.
        oldPwd = stringExtra!!
        // Each branch sets the title and hint, then prefills the field only when the incoming text
        // is non-empty; unknown type values leave the layout's defaults.
        when (type) {
            0 -> {
                tv_tittle.text = getString(R.string.bulletin)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_inser_notice)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            1 -> {
                iv_finish2.visibility = View.GONE
                iv_finish.text = getString(R.string.complete)
                tv_tittle.text = getString(R.string.room_desc)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_room_desc)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            2 -> {
                tv_tittle.text = getString(R.string.desc)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_desc)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            3 -> {
                tv_tittle.text = getString(R.string.breakfast_statement)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_breakfast_desc)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            4 -> {
                // Types 4, 5 and 7 shrink the input to a single line and a 30dp box.
                lowerBg()
                tv_tittle.text = resources.getString(R.string.device_info_lock_name)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_door_name)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            5 -> {
                lowerBg()
                tv_tittle.text = getString(R.string.store_name)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_store_name)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            6 -> {
                tv_tittle.text = getString(R.string.address)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_address)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            7 -> {
                lowerBg()
                tv_tittle.text = getString(R.string.tel)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.touch_to_input_tel)
                if (!Util.isEmpty(stringExtra)) {
                    et_notice.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            8 -> {
                tv_tittle.text = getString(R.string.admin_pwd)
                // Type 8 swaps the multi-line notice box for the et_note field, so confirm reads
                // et_note instead of et_notice.
                ll_low.visibility = View.VISIBLE
                fl_back.visibility = View.GONE
                et_note.setText("", TextView.BufferType.EDITABLE)
                et_note.hint = getString(R.string.touch_to_input_admin_pwd)
                if (!Util.isEmpty(stringExtra)) {
                    et_note.setText(stringExtra, TextView.BufferType.EDITABLE)
                }
            }
            9 -> {
                // Types 1, 9 and 10 hide the second confirm button, so only iv_finish can finish
                // them.
                iv_finish2.visibility = View.GONE
                iv_finish.text = getString(R.string.complete)
                tv_tittle.text = getString(R.string.message)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.plz_enter_message)
            }
            10 -> {
                tv_tittle.text=getString(R.string.gateway_name)
                iv_finish2.visibility = View.GONE
                iv_finish.text = getString(R.string.complete)
                et_notice.setText("", TextView.BufferType.EDITABLE)
                et_notice.hint = getString(R.string.enter_gateway_name)
            }
        }
        rl_back.setOnClickListener {
            finish()
        }

        iv_finish2.setOnClickListener {
            val noticeText = et_notice.text.toString()
            closeKeyBord(et_notice, this)
            if (Util.isEmpty(noticeText)) {
                Toast.makeText(this, getString(R.string.no_inut_hint), Toast.LENGTH_SHORT).show()
            } else {
                // This button prefixes "1", whereas iv_finish prefixes "0" for type 0; for the
                // input "Hi", the caller receives "1Hi" here or "0Hi" from iv_finish.
                intent.putExtra("notice", "1$noticeText")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        iv_finish.setOnClickListener {
            val noticeText = et_notice.text.toString()
            val noteText = et_note.text.toString()
            closeKeyBord(et_notice, this)
            // The check passes if either field has text, so a type 8 tap with an empty et_note but
            // leftover et_notice text still goes on to the password call.
            if (Util.isEmpty(noticeText) && Util.isEmpty(noteText)) {
                Toast.makeText(this, getString(R.string.no_inut_hint), Toast.LENGTH_SHORT).show()
            } else if(type== 8){
                // Registration happens here, before the network call, so the Bluetooth events that
                // follow setPassword reach acceptEvent.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
                val version = intent.getIntExtra("version", 0)
                mac_id = intent.getStringExtra("mac_id")
                // Every "FALSE" substring in the extra is replaced with "00" before the address is
                // used; a missing "mac_id" or "bluetooth" extra throws at the !!.
                mac = mac_id!!.replace("FALSE", "00")
                bluetooth = intent.getStringExtra("bluetooth")
                // COS devices use the MAC with its byte order reversed
                if (bluetooth!!.contains("COS")) {
                    val macs = mac.split(":")
                    val sb = StringBuffer()
                    for (i in macs.reversed()) {
                        sb.append(i).append(":")
                    }
                    mac = sb.toString()
                    // This drops the trailing separator left by the loop, for example "AA:BB:CC"
                    // becomes "CC:BB:AA:" and then "CC:BB:AA".
                    mac = mac.substring(0, mac.length - 1)
                }
                // The result arrives asynchronously in setPassword, which starts the Bluetooth
                // write.
                presenter.setPassWord(uid!!,  mac_id!!, version.toString(), "1", noteText)
            }else if(type== 9){
                // The screen stays open until showSuccess confirms the send.
                presenter2.sendMessage(uid!!,lock_id!!,noticeText)
            }else {
                // Types 1 to 7 and 10 return the text unchanged; only type 0 gets the "0" marker.
                val finalText = if (type == 0) {
                    "0$noticeText"
                } else {
                    noticeText
                }
                intent.putExtra("notice", finalText)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun lowerBg() {
        et_notice.maxLines = 1
        // The cast assumes fl_back sits inside a LinearLayout; a different parent would throw
        // ClassCastException.
        val linearParams = fl_back.layoutParams as (LinearLayout.LayoutParams)
        linearParams.height = AndroidSizeUtil.dp2px(this, 30F).toInt()
        fl_back.layoutParams = linearParams
    }

    /**
     * The list is copied into infos before connecting, so the later BLE_CONNECT_SUC branch can
     * write the same entries.
     */
    override fun setPassword(list: List<LockInfo>) {
        infos!!.clear()
        infos!!.addAll(list)
        // When globalConnect returns true, the write starts at once; otherwise only a progress
        // dialog appears, and the scan and connect events handled in acceptEvent finish the job.
        if (MyApp.instance!!.globalConnect(mac, this.localClassName)) {
            if (infos!!.isNotEmpty()) {
                // An empty list from the server writes nothing and shows no dialog.
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL)
                showProgressDialog("连接成功，开始设置管理员密码,请不要离开当前页面")
            }
        } else {
            showProgressDialog("开始连接")
        }
    }

    override fun setSuccess() {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // Only message sending (type 9) reacts to success; the toast shows the presenter's text,
        // and then the screen closes.
        if (type== 9){
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // The shared Bluetooth connection is dropped whenever this screen is destroyed, including
        // after a successful password write.
        MyApp.instance!!.disConnectBle()
    }

    override fun onStop() {
        super.onStop()
        // Unregistering when the screen is no longer visible means Bluetooth events that arrive
        // while it is stopped are not delivered to acceptEvent.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
    override fun onRestart() {
        super.onRestart()
        // This re-registers on return even if the type 8 confirm was never tapped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun showMessageList(list: BaseList<MessageBean>) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are only logged; events with an empty
        // className, or with this screen's name, are handled.
        if (!Util.isEmpty(notify.className) && notify.className != this.localClassName) {
            Log.i("api", "数据来自上一个界面 , className = ${notify.className}")
        } else {
            when (notify.type) {
                // Bluetooth support starts a scan for the prepared address, and BLE_SCAN_SUCCESS
                // follows if the device is found.
                Constants.BLE_SPPORT -> {
                    MyApp.instance!!.startScanBle(mac, this.localClassName)
                }
                Constants.BLE_UNSPPORTS -> {
                    Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
                    cancelProgressDialog()
                }
                Constants.BLE_SCAN_FAIL -> {
                    Toast.makeText(this, getString(R.string.davice_not_find), Toast.LENGTH_SHORT).show()
                    cancelProgressDialog()
                }
                Constants.BLE_SCAN_SUCCESS -> {
                    // The scan is cancelled before connecting; device is asserted non-null, so a
                    // success event without a device throws.
                    MyApp.instance!!.cancelScanBle()
                    coonecting = true
                    val bleDevice = notify.device!!
                    MyApp.instance!!.connectBle(bleDevice, this.localClassName)
                }
                Constants.BLE_CONNECT_SUC -> {
                    coonecting = false
                    // This repeats the write from setPassword for the case where the connection
                    // was not ready at that time.
                    if (infos!!.isNotEmpty()) {
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL)
                        showProgressDialog("连接成功，开始设置管理员密码,请不要离开当前页面")
                    }
                }
                Constants.BLE_CONNECT_FAIL -> {
                    coonecting = false
                    cancelProgressDialog()
                }
                Constants.BLE_CONNECT_DISCON -> {
                    coonecting = false
                    cancelProgressDialog()
                }
                Constants.BLE_ADD_PSWD_SUC -> {
                    // Each write step reports progress, and the result is returned only when
                    // currentPro equals totalPro; the caller receives the plain et_note text with
                    // no prefix.
                    if (notify.currentPro==notify.totalPro){
                        val notice = et_note.text.toString()
                        intent.putExtra("notice", notice)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                        cancelProgressDialog()
                    }
                }
                Constants.BLE_ADD_PSWD_FAIL -> {
                    // A failed write only closes the dialog, so the screen stays open for another
                    // try.
                    cancelProgressDialog()
                }
                Constants.BLE_NOTIFY_DATA -> {
                }
            }
        }
    }
}
