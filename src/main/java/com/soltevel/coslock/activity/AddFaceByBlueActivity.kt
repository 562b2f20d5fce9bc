/*
 * Enrolls a face on a lock over Bluetooth and reports each capture step with text, images and
 * speech. The user enters a remark and an optional daily time window, and tv_next sends them
 * through FacePresenter.addFaceByBlue. The presenter calls back into addFace with LockInfo
 * commands, which are stored in infos while MyApp connects to the lock. EventBus Notify events
 * then drive the steps: scan, connect, enable notifications, write infos, and switch to the
 * capture panel. Incoming notification bytes are buffered in result until a frame carries key
 * "25". That token goes to the presenter for decryption, and showDecryptResult turns the reply
 * into a prompt.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.FacePresenter
import com.soltevel.coslock.mvp.view.FaceView
import com.soltevel.coslock.utils.AdvancedWatchDog
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util

import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddFaceByBlueActivity : BaseActivity(), FaceView.View {

    /**
     * Created on the first addFace and restarted on later calls. BLE progress events feed it, and
     * showError and onDestroy stop it. If 15 seconds pass without a feed, it finishes the
     * activity.
     */
    var addFaceTimeOutWatchDog: AdvancedWatchDog? = null
    /**
     * Set together with starTime from the tv_to/tv_from labels on submit. Both are 0 when the time
     * switch is off, and that pair is what addFaceByBlue receives.
     */
    var endTime: Int = 0
    /**
     * A nonzero value from the "version" extra makes initView show iv_send and wire it to
     * FaceSetActivity.
     */
    var feature_version: Int = 0
    var fingerAddStep: Int = 0
    /**
     * Set only by the TTS init callback; while true, ttsSpeak stays silent.
     */
    var initFail: Boolean = false
    var isGatewayType: Int = 0
    var isNotify: Boolean = false
    /**
     * Mirrors switch1 and decides on submit whether the labels are parsed or both times are sent
     * as 0.
     */
    var isTime: Boolean = false
    var starTime: Int = 0
    var tts: TextToSpeech? = null
    var uid: Int? = 0
    /**
     * The raw "mac" extra, which is what the presenter receives; mac holds the normalized form
     * used for BLE scanning and connecting.
     */
    var mac_id: String? = "0"
    var manage_id: Int? = 0
    var bluetooth: String? = ""
    val presenter: FacePresenter by lazy { FacePresenter() }
    /**
     * Commands to write once notifications are on. addFace replaces the contents, and the
     * BLE_NOTIFY_SUC branch clears them after writing so a repeated event writes nothing.
     */
    var infos: ArrayList<LockInfo>? = ArrayList()
    var start: String = ""
    var end: String = ""
    var isAdmin: Int? = 0
    /**
     * Threshold on a chunk's hex length: chunks of 40 hex characters (20 bytes) or more are only
     * appended, and a shorter chunk ends the frame and triggers parsing.
     */
    var dataLength: Int = 40
    /**
     * Hex text of the frame being assembled across BLE_NOTIFY_DATA events; reset only when a frame
     * is skipped or yields a token.
     */
    var result: String = ""
    var mac: String = ""
    var lora_id: String? = ""
    var lock_id: Int? = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_add_face_by_blue
    }

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        // The "mac" and "bluetooth" extras are dereferenced with !!, so launching without them
        // throws here or on the next check.
        mac = mac_id!!.replace("FALSE", "00")
        bluetooth = intent.getStringExtra("bluetooth")
        Log.i("device", "mac = $mac")
        // For device names containing "COS", the colon-separated octets are reversed. For example,
        // "AA:BB:CC" builds "CC:BB:AA:", and the trailing colon is then cut off.
        if (bluetooth!!.contains("COS")) {
            val list = mac.split(":")
            val buffer = StringBuffer()
            for (i in list.reversed()) {
                buffer.append(i).append(":")
            }
            val substring = buffer.toString()
            mac = substring.substring(0, substring.length - 1)
        }
        manage_id = intent.getIntExtra("manage_id", 0)
        feature_version = intent.getIntExtra("version", 0)
        lock_id = intent.getIntExtra("id", 0)
        lora_id = intent.getStringExtra("lora")
        isGatewayType = intent.getIntExtra("isGate", 0)
    }

    override fun initView() {
        val navigationBar: View = findViewById(R.id.naviView)
        extendView(navigationBar)

        val root = findViewById<LinearLayout>(R.id.root)
        root.setBackgroundColor(Color.parseColor("#00000000"))

        // Registration here is matched by onPause/onResume, so Notify events reach this screen
        // only while it is in the foreground.
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_tittle).text = if (Util.isChinese(this)) "添加人脸" else getString(
                R.string.add)

        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        if (feature_version != 0) {
            findViewById<ImageView>(R.id.iv_send).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_send).setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("id", lock_id!!)
                bundle.putInt("version", feature_version)
                bundle.putString("lora", lora_id)
                bundle.putInt("isGate", isGatewayType)
                bundle.putString("mac", mac)
                val intent = Intent(this@AddFaceByBlueActivity, FaceSetActivity::class.java)
                intent.putExtras(bundle)
                // FaceSetActivity receives the same lock parameters plus the normalized mac;
                // onActivityResult closes this screen when it returns 1001.
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }
        }


        findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                isTime = true
                findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
                // Defaults the window from now to now plus 86,400,000 ms (one day), using the same
                // format argument 8 that String2Integer parses on submit.
                start = Util.getFormatDate(Date(), 8)
                end = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000,
                        8)
                findViewById<TextView>(R.id.tv_from).text = start
                findViewById<TextView>(R.id.tv_to).text = end

                // These click listeners are attached again each time the switch is turned on; the
                // picker writes into the label, and the callback copies its time and text.
                findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
                    val tv = findViewById<TextView>(R.id.tv_from)
                    Util.onHourMimuteTimePickerWithListener(this, tv, start,
                            object : Util.CallbackListener {
                                override fun onPick(time: Int) {
                                    starTime = time
                                    start = findViewById<TextView>(R.id.tv_from).text.toString()
                                }

                            })
                }
                findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
                    val tv = findViewById<TextView>(R.id.tv_to)

                    Util.onHourMimuteTimePickerWithListener(this, tv, end,
                            object : Util.CallbackListener {
                                override fun onPick(time: Int) {
                                    endTime = time
                                    end = findViewById<TextView>(R.id.tv_to).text.toString()
                                }
                            })
                }
            } else {
                isTime = false
                findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
                findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.tv_next).setOnClickListener {

            // Times are re-read from the labels here, so the displayed text decides what is sent,
            // whatever the picker callbacks stored.
            if (isTime) {
                start = findViewById<TextView>(R.id.tv_from).text.toString()
                end = findViewById<TextView>(R.id.tv_to).text.toString()
                starTime = Util.String2Integer(start, 8)
                endTime = Util.String2Integer(end, 8)
            } else {
                starTime = 0
                endTime = 0
            }
            fingerAddStep = 0
            val pwd = findViewById<EditText>(R.id.et_pwd).text.toString()
            // An empty remark stops the submit before any request or TTS setup.
            if (Util.isEmpty(pwd)) {
                val toast = Toast.makeText(this, "请输入人脸备注", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            LogUtil.i("api", "s==$starTime" + "  e == $endTime")
            closeKeyBord(findViewById<EditText>(R.id.et_pwd), this@AddFaceByBlueActivity)
            // TTS is set up once, on the first submit that gets past the remark check, so it is
            // ready before capture prompts arrive.
            if (tts == null)
                initTTS()
            // The progress dialog stays up until the final BLE_ADD_FIN_SUC step or a disconnect
            // event hides it.
            showProgressMessage("")
            presenter.addFaceByBlue(uid!!, mac_id!!, manage_id!!, starTime, endTime, pwd)
        }
    }

    /**
     * Swaps the entry form (ll_first) for the capture panel (rl_second) and hides the send button,
     * so the options cannot be reached mid-capture.
     */
    fun setNormalView() {
        findViewById<TextView>(R.id.tv_tittle).text = "录入人脸"
        findViewById<ImageView>(R.id.iv_send).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_first).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.rl_second).visibility = View.VISIBLE
    }

    override fun showFaceList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_STRING && resultCode == 1001)
            finish()
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: List<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    /**
     * Restarts the timeout and makes sure events are received before the connection starts. When
     * globalConnect returns true, notifications are requested right away; otherwise the
     * scan/connect events in acceptEvent lead to notifyData.
     */
    override fun addFace(list: List<LockInfo>) {
        if (addFaceTimeOutWatchDog == null) {
            addFaceTimeOutWatchDog =
                    AdvancedWatchDog(15, TimeUnit.SECONDS, Runnable { finish() })
            addFaceTimeOutWatchDog!!.start()
        } else {
            addFaceTimeOutWatchDog!!.start()
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        infos!!.clear()
        infos!!.addAll(list)
        if (MyApp.instance!!.globalConnect(mac, localClassName))
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)

    }

    override fun notifySuccess() {
        TODO("Not yet implemented")
    }

    private fun initTTS() {
        // Initialization is asynchronous. A missing or unsupported Chinese language is only logged
        // and leaves initFail false, so speech is still attempted.
        tts = TextToSpeech(this) {
            LogUtil.i("api", "init_status--->$it")
            if (it == TextToSpeech.SUCCESS) { // 如果装载TTS引擎成功
                tts!!.setSpeechRate(1.5f) // 设置语速
                val result: Int =
                        tts!!.setLanguage(Locale.SIMPLIFIED_CHINESE) // 支持中文，设置播放语言为简体中文
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) LogUtil.i(
                        "api",
                        "setFail") else LogUtil.i("api", "setSuccess")
                initFail = false
            } else {
                initFail = true
            }
        }
    }

    private fun ttsSpeak(info: String) {
        // QUEUE_ADD lets consecutive prompts play in order instead of cutting each other off.
        if (!initFail) tts?.speak(info, TextToSpeech.QUEUE_ADD, null)
    }

    override fun showDecryptResult(result: String) {

        // Reads characters 8–9 of the decrypted hex, the fifth byte, so a string shorter than 10
        // characters throws. "00" closes the screen, FF and FE report timeout and failure, and
        // 01–04 give head directions. Any other value shows the "look down" prompt; for example,
        // "AABBCCDD02…" selects "02", turn left.
        when (result.substring(8, 10)) {
            "00" -> {
                finish()
            }
            "FF" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.drawable.tab1_denied)
                findViewById<TextView>(R.id.tv_status).text = "添加超时"
                ttsSpeak("添加超时")
            }
            "FE" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.drawable.tab1_denied)
                findViewById<TextView>(R.id.tv_status).text = "添加失败"
                ttsSpeak("添加失败")
            }
            "01" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.mipmap.face_front)
                findViewById<TextView>(R.id.tv_status).text = "请正视摄像头"
                ttsSpeak("请正视摄像头")
            }
            "02" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.mipmap.face_left)
                findViewById<TextView>(R.id.tv_status).text = "左偏头"
                ttsSpeak("左偏头")
            }
            "03" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.mipmap.face_right)
                findViewById<TextView>(R.id.tv_status).text = "右偏头"
                ttsSpeak("右偏头")
            }
            "04" -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.mipmap.face_up)
                findViewById<TextView>(R.id.tv_status).text = "抬头"
                ttsSpeak("抬头")
            }
            else -> {
                findViewById<ImageView>(R.id.iv_face).setImageResource(R.mipmap.face_down)
                findViewById<TextView>(R.id.tv_status).text = "低头"
                ttsSpeak("低头")
            }
        }
    }

    override fun addOrDeletePwd(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun showAddFaceId(i: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Together with onResume, this keeps EventBus registration tied to the foreground state.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Stopping the watchdog keeps a failed attempt on screen with its toast instead of closing
        // it 15 seconds later.
        addFaceTimeOutWatchDog?.stop()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {}

    override fun onDestroy() {
        super.onDestroy()
        // Drops the BLE link, stops the timeout and releases the TTS engine when the screen goes
        // away.
        MyApp.instance!!.disConnectBle()

        addFaceTimeOutWatchDog?.stop()
        tts?.shutdown()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events addressed to another class are ignored; an empty className is handled as
        // addressed to every screen.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) return
        // BLE available leads to a scan for the normalized mac, and a scan hit cancels scanning
        // and connects to the reported device.
        if (notify.type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac, localClassName)
        } else if (notify.type == Constants.BLE_UNSPPORTS) {
            showBleWorngDialog2(true)
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {
            showBleWorngDialog2(true)
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()
            MyApp.instance!!.connectBle((notify.device)!!, localClassName)
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {
            // On connect, the timeout is fed and notifications are requested; BLE_NOTIFY_SUC or
            // BLE_NOTIFY_FAIL follows.
            addFaceTimeOutWatchDog!!.feed()

            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)

        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {

            showBleWorngDialog2(true)


        } else if (notify.type == Constants.BLE_ADD_FIN_SUC) {
            // Only the last write step, where currentPro equals totalPro, ends the progress dialog
            // and shows the capture panel.
            if (notify.currentPro == notify.totalPro) {
                cancelProgressDialog()

                setNormalView()

                ttsSpeak("请正视摄像头")
                addFaceTimeOutWatchDog!!.feed()

            }
        } else if (notify.type == Constants.BLE_ADD_FIN_FAIL) {
            showBleWorngDialog2(true)

        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {
            // A disconnect at any stage closes the screen.
            cancelProgressDialog()

            finish()

        } else if (notify.type == Constants.BLE_NOTIFY_FAIL) {
            showBleWorngDialog2(true)


        } else if (notify.type == Constants.BLE_NOTIFY_SUC) {

            //开通知成功之后 接着开始像加密狗发送命令
            isNotify = true
            addFaceTimeOutWatchDog!!.feed()

            if (infos!!.isNotEmpty()) {
                // Waits 200 ms before writing. This subscriber runs on the main thread, so the UI
                // is blocked for that time.
                Thread.sleep(200)

                // The write reports its outcome as BLE_ADD_FIN_SUC or BLE_ADD_FIN_FAIL, which the
                // branches above handle.
                MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice, infos,
                        Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL
                )

                infos!!.clear()
            }
        } else if (notify.type == Constants.BLE_NOTIFY_DATA) {
            addFaceTimeOutWatchDog!!.feed()

            val str = ByteTool.bytesToHex(notify.byteData!!)

            // A 20-byte chunk gives 40 hex characters and is only appended; an 11-byte chunk gives
            // 22, is appended, and the whole buffer is parsed.
            if (str.length < dataLength) {
                result += ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("api", "resut = $result")
                // This exact frame is dropped and the buffer reset without parsing.
                if (result == "4c000b020a0103020067a9") {
                    result = ""
                    return
                }
                val decodeBle = ProtocalUtils.parse16ToObject(result)
                decodeBle.mapStr!!.forEach {
                    LogUtil.i("api", "key == ${it.key}")
                    LogUtil.i("api", "key == ${it.value}")
                }
                // The token sits under key "25". With no token, result is kept and the next frame
                // is appended to it.
                val token: String? = decodeBle.mapStr?.get("25")
                LogUtil.i("api", "str == $token")
                if (!Util.isEmpty(token)) {
                    result = ""
                    // The buffer is cleared before decryption; the presenter's reply arrives in
                    // showDecryptResult.
                    presenter.decryptFaceStr(uid!!, mac_id!!, token!!)
                }
            } else {
                result += str
            }
        }

    }

}
