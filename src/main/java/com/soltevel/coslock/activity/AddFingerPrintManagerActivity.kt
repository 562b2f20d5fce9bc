/*
 * Runs the screen that enrols a fingerprint on a lock over Bluetooth LE. initIntentData builds the
 * lock address, and initView either sends the request at once (isAdmin 0) or waits for tv_next
 * with a remark and an optional time window. The presenter's answer arrives in addFingerprint,
 * which stores the LockInfo list and writes it to the lock once connected. EventBus Notify events
 * then drive scanning, connecting, writing, enabling notifications and rebuilding notify frames
 * into result. The parsed payload goes back to the presenter, and its reply reaches
 * dealCallbackInfo, which updates the finger image and reports each step.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Toast
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddFingerprintPresenter
import com.soltevel.coslock.mvp.view.AddFingerprintView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_add_finger_print_manager.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class AddFingerPrintManagerActivity : BaseActivity(), AddFingerprintView.View {
    var uid: Int? = 0
    var mac_id: String? = "0"
    var manage_id: Int? = 0
    var bluetooth: String? = ""
    val presenter: AddFingerprintPresenter by lazy { AddFingerprintPresenter() }
    /**
     * Holds the command packets to write to the lock; both addFingerprint and the BLE_CONNECT_SUC
     * branch of acceptEvent read it.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf()
    /**
     * starTime and endTime stay 0 when no time window is chosen, and tv_next sends them that way.
     */
    var starTime: Int = 0
    var endTime: Int = 0
    var start = ""
    var end = ""
    var isNotify = false
    var isAdmin: Int? = 0
    /**
     * Collects the hex text of notify frames until a complete message has arrived; it is emptied
     * after parsing or when the header check fails.
     */
    var result: String = ""
    var mac = ""
    /**
     * Hex length of the last full-size notify frame; a frame shorter than this marks the end of a
     * message, and 0 means no message is in progress.
     */
    var dataLength: Int = 0
    var fingerprint_id = 0
    var isTime = false

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
        // The Bluetooth address is mac, with "FALSE" replaced by "00"; mac_id itself is still what
        // goes to the presenter.
        mac = mac_id!!.replace("FALSE", "00")
        bluetooth = intent.getStringExtra("bluetooth")
        Log.i("device", "mac = " + mac)
        // For device names containing "COS" the octet order is reversed. For example "AA:BB:CC"
        // splits into [AA, BB, CC], is appended reversed as "CC:BB:AA:", and the trailing colon is
        // cut off to give "CC:BB:AA".
        if (bluetooth!!.contains("COS")) {
            val split = mac.split(":")
            val sb = java.lang.StringBuffer()
            for (it in split.reversed()) {
                sb.append(it).append(":")
            }
            val str = sb.toString()
            val substring = str.substring(0, str.length - 1)
            mac = substring

        }
        manage_id = intent.getIntExtra("manage_id", 0)
        isAdmin = intent.getIntExtra("isAdmin", 0)


    }

    override fun initView() {
        extendView(naviView)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.add_finger_print)
        rl_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        //0 - 普通用户
        if (isAdmin != null && isAdmin == 0) {
            setNormalView()
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            presenter.addFingerprint(uid!!, mac_id!!, 0, 0, manage_id!!, "")
        }
        // Turning the switch on shows the from/to pickers, defaulting to now and now plus
        // 86,400,000 ms (one day), both formatted with style 8.
        switch1.setOnCheckedChangeListener { _, p1 ->
            if (p1) {
                isTime = true
                fl_from.visibility = View.VISIBLE
                fl_to.visibility = View.VISIBLE
                start = Util.getFormatDate(Date(), 8)
                end = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
                tv_from.text = start
                tv_to.text = end
                // These picker listeners are set again each time the switch turns on; each pick
                // overwrites the previous value.
                fl_from.setOnClickListener { _ ->
                    Util.onHourMimuteTimePickerWithListener(this, tv_from, start, object : Util.CallbackListener {
                        override fun onPick(p0: Int) {
                            starTime = p0
                            start = tv_from.text.toString()
                        }
                    })
                }
                fl_to.setOnClickListener { _ ->
                    Util.onHourMimuteTimePickerWithListener(this, tv_to, end, object : Util.CallbackListener {
                        override fun onPick(p0: Int) {
                            endTime = p0
                            end = tv_to.text.toString()
                        }
                    })
                }

            } else {
                isTime = false
                fl_from.visibility = View.GONE
                fl_to.visibility = View.GONE

            }
        }
        tv_next.setOnClickListener {
            // The time window is read from the displayed text rather than from the picker
            // callbacks, so starTime and endTime always match what is on screen.
            if (isTime) {
                start = tv_from.text.toString()
                end = tv_to.text.toString()
                starTime = Util.String2Integer(start, 8)
                endTime = Util.String2Integer(end, 8)
            } else {
                starTime = 0
                endTime = 0
            }
            // Resets the progress counter so dealCallbackInfo starts the finger images again from
            // the first step.
            fingerAddStep = 0
            val pwd = et_pwd.text.toString()
            // A remark is required, and the toast asks for it before any request is sent.
            if (Util.isEmpty(pwd)) {
                val toast = Toast.makeText(this, "请先输入备注", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            LogUtil.i("api", "s==" + starTime + "  e == " + endTime)
            showProgressMessage("")
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            presenter.addFingerprint(uid!!, mac_id!!, starTime, endTime, manage_id!!, pwd)
        }

    }

    fun setNormalView() {
        ll_first.visibility = View.GONE
        rl_second.visibility = View.VISIBLE
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()

    }

    var fingerAddStep = 0
    var fingerCount = 0

    /**
     * Lock infos from a previous call are replaced. If globalConnect returns false, the write is sent later
     * by the BLE_CONNECT_SUC branch of acceptEvent.
     */
    override fun addFingerprint(list: List<LockInfo>, fingerprint_id: Int) {
        infos!!.clear()
        infos!!.addAll(list)
        this.fingerprint_id = fingerprint_id
        // If globalConnect returns true the link is treated as ready, and the packets are written
        // after a 200 ms pause on the calling thread.
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (infos!!.isNotEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_ADD_FIN_SUC,
                    Constants.BLE_ADD_FIN_FAIL
                )
            }
        }
    }

    override fun dealCallbackInfo(info: String) {
        // The status code is the fifth byte of the hex string, at characters 8–9; for example
        // "4C001A0203" gives "03".
        val code = info.substring(8, 10)
//        00	指纹添加成功
//        FF	添加失败-超时
//        FE	添加失败-失败
        LogUtil.i("finger", "code = " + code)
        when (code) {
            "00" -> {
                tv_status.text = getString(R.string.add_finger_success)
                iv_finger.setImageResource(R.drawable.right)
                // On "00" the code is parsed as decimal 0, which is reported before the screen
                // closes.
                presenter.addFingerCallBack(uid!!, fingerprint_id.toString(), "add", code.toInt())
                finish()
            }
            "FF" -> {
                tv_status.text = getString(R.string.add_finger_over_time)
                iv_finger.setImageResource(R.drawable.tab1_denied)
            }

            "FE" -> {
                tv_status.text = getString(R.string.add_finger_fali)
                iv_finger.setImageResource(R.drawable.tab1_denied)
            }
            else -> {
                fingerAddStep++
                showFingerView(fingerAddStep)
                presenter.addFingerCallBack(uid!!, fingerprint_id.toString(), "add", code.toInt(16))
            }
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_finger_print_manager
    }


    /**
     * Counts 0–3 have their own image, and any higher count shows finger4.
     */
    private fun showFingerView(fingerCount: Int) {
        tv_status.text = "请刷手指（${fingerCount}）"
        when (fingerCount) {
            0 -> iv_finger.setImageResource(R.mipmap.finger0)
            1 -> iv_finger.setImageResource(R.mipmap.finger1)
            2 -> iv_finger.setImageResource(R.mipmap.finger2)
            3 -> iv_finger.setImageResource(R.mipmap.finger3)
            else -> iv_finger.setImageResource(R.mipmap.finger4)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the screen always drops the BLE link and the EventBus subscription.
        MyApp.instance!!.disConnectBle()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events addressed to another class are ignored, while events with an empty className are
        // handled.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            return
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                //支持蓝牙 开始扫描
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {
                //扫描成功 连接设备
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!, localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                // This is the delayed write for when globalConnect was not yet connected; nothing
                // is sent if the presenter has not yet supplied packets.
                if (infos!!.isNotEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL)
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_ADD_FIN_SUC -> {
                // Only after the final packet is written does the code enable notifications on the
                // device and show the second panel.
                if (notify.currentPro == notify.totalPro) {
                    cancelProgressDialog()
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                    ll_first.visibility = View.GONE
                    rl_second.visibility = View.VISIBLE
                    Thread.sleep(200)

                }
            }
            Constants.BLE_ADD_FIN_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                showBleWorngDialog2(false)
            }
            Constants.BLE_NOTIFY_SUC -> {
                isNotify = true
            }
            Constants.BLE_NOTIFY_DATA -> {
                val value = notify.byteData
                val str = ByteTool.bytesToHex(value!!)
                // A frame shorter than the previous full-size frame completes the message. For
                // example, two 40-character frames followed by a 12-character one give a
                // 92-character result, whose "17" entry goes to the presenter. A message that fits
                // in one short frame is still held until another, shorter frame arrives.
                if (str.length < dataLength) {
                    result += ByteTool.bytesToHex(value)
                    LogUtil.i("finger", "resut = " + result)
                    val mapStr = ProtocalUtils.parse16ToObject(result).mapStr
                    val s = mapStr?.get("17")
                    presenter.getLockCallbackInfo(uid!!, mac_id!!, s!!)
                    result = ""
                    dataLength = 0
                } else {
                    // While frames are full-size they keep being appended, and dataLength follows
                    // the latest frame length.
                    dataLength = str.length
                    result += ByteTool.bytesToHex(value)
                    // 数据不以该帧头开头时丢弃
                    if (result.startsWith("4c001a020a011217")) {
                    } else {
                        dataLength = 0
                        result = ""
                    }
                }
            }
        }

    }


}
