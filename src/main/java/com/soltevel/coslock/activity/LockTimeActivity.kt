/*
 * Reads and sets a lock's clock and shows the reading as a clock that ticks every second. A button
 * tap either asks the presenter or, when lora_id is "0", also registers for EventBus so Bluetooth
 * replies reach acceptEvent. The presenter answers through getTime or syncTime with a LockInfo,
 * which is kept in infos and written to the device by MyApp once globalConnect succeeds; otherwise
 * the BLE_CONNECT_SUC event performs the write chosen by step. A time reply is parsed by
 * dealDataAndShowTime, which starts a Timer that cancelFlag stops. Registration is dropped in
 * onStop and restored in onRestart.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_lock_time.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

class LockTimeActivity : BaseActivity(), LockSettingView.View {

    /**
     * step picks the write that the BLE_CONNECT_SUC branch sends: STEP_GET requests data, STEP_SET
     * sends the clock reset.
     */
    private val STEP_GET = 0
    private val STEP_SET = 1
    private var step = STEP_GET
    private var mac: String? = ""


    /**
     * Holds only the LockInfo from the latest getTime or syncTime callback; acceptEvent drops
     * events from another screen only while this list is empty.
     */
    private var infos: ArrayList<LockInfo> = ArrayList()
    private var isLadder = 0
    /**
     * "0" selects the EventBus and Bluetooth path in both buttons; any other value, including a
     * null extra, uses the presenter's Lora calls.
     */
    private var lora_id: String? = "0"


    @SuppressLint("SetTextI18n")
    override fun initView() {
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_tittle.text = getString(R.string.lock_clock)
        if (isLadder == 1) {
            tv_tittle.text = "电梯时钟"
            tv_get.text = "读取时钟"
        }
        extendView(naviView)
        rl_back.setOnClickListener { finish() }
        // Setting cancelFlag stops any running clock timer at its next tick before a new reading
        // is requested.
        tv_get.setOnClickListener {
            cancelFlag = true
            if (lora_id == "0") {
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
                showProgressDialog("")
                presenter.getLockTime(uid)
            } else {
                showProgressDialog("")
                presenter.getTimeLora(uid, mac!!)
            }
        }
        tv_set.setOnClickListener {
            cancelFlag = true
            if (lora_id == "0") {
                showProgressDialog("")
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
                presenter.syncTime(uid, mac!!)
            } else {
                showProgressDialog("")
                // On the Lora path a read of the time is scheduled 10 * 1000 ms after the sync
                // request is sent.
                tv_set.postDelayed({
                    presenter.getTimeLora(uid, mac!!)
                }, 10 * 1000)
                presenter.syncTimeLora(uid, mac!!)
            }
        }
    }

    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        isLadder = intent.getIntExtra("ladder", 0)
        lora_id = intent.getStringExtra("lora")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_time
    }

    override fun resetLock(list: List<LockInfo>) {

    }

    override fun resetSucceed() {

    }

    override fun showSuccess(msg: String) {

    }

    /**
     * While true, the running clock timer cancels itself on its next tick; dealDataAndShowTime
     * clears it when a valid reading arrives.
     */
    var cancelFlag = false

    /**
     * Kept so that each new reading cancels the previous timer before starting its own.
     */
    private var clockTimer: Timer? = null


    /**
     * Unregistered while stopped. onRestart registers again; the buttons register only if needed.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Also stops the ticking clock while the screen is not visible.
        cancelFlag = true
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // After returning, the grey placeholder stands in until a fresh reading is taken.
        tv_time.text = "----/--/-- --:--:--"
        tv_time.textColor = Color.parseColor("#BBBBBB")
    }

    val presenter: LockSettingPresenter by lazy { LockSettingPresenter() }
    var uid = 0

    override fun syncTime(info: LockInfo) {
        //同步锁的时间
        infos.clear()
        infos.add(info)
        step = STEP_SET
        // When globalConnect returns true, the reset is written here after a 300 ms pause;
        // otherwise the write happens in acceptEvent on BLE_CONNECT_SUC, using the same infos and
        // step.
        if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
            Thread.sleep(300)
            MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice,
                infos,
                Constants.BLE_RESETTIME_SUC,
                Constants.BLE_RESETTIME_FAIL
            )
        }
    }

    override fun getTime(info: LockInfo) {
        //获取锁时间
        infos.clear()
        infos.add(info)
        step = STEP_GET
        if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
            // Notifications are turned on before the request, because the device's answer is
            // handled as BLE_NOTIFY_DATA in acceptEvent.
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            Thread.sleep(300)
            MyApp.instance!!.writeIntoDevice(
                MyApp.globalLock!!.bledevice,
                infos,
                Constants.BLE_REQUEST_DATA_SUC,
                Constants.BLE_REQUEST_DATA_FAIL
            )
        }
    }

    override fun showDataTime(timeData: String) {
        dealDataAndShowTime(timeData)
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }


    /**
     * 处理接受到的EventBus事件
     * Notify类中存放着蓝牙连接/通知信息等
     * 包含可以加入activity里面的字段
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are ignored only when no LockInfo is
        // pending; events with an empty class name always pass.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName){
                if (infos.isEmpty()) {
                    cancelProgressDialog()
                    LogUtil.i(
                        "api",
                        "数据来自上一个界面" + " , className = " + notify.className + " notify == " + GsonUtils.toJson(notify)
                    )
                    return
                }
            }
        }
        // Status codes drive the connection: support starts a scan for mac, a found device stops
        // the scan, and every failure or disconnect closes the progress dialog.
        if (notify.type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac!!, localClassName)
        } else if (notify.type == Constants.BLE_UNSPPORTS) {
            Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                .show()
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {
            Toast.makeText(this, getString(R.string.davice_not_find), Toast.LENGTH_SHORT).show()
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {
            // The connection can succeed after getTime or syncTime has already run, so the pending
            // write is chosen here from step.
            if (step == STEP_GET) {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_REQUEST_DATA_SUC,
                    Constants.BLE_REQUEST_DATA_FAIL
                )
            } else {
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infos,
                    Constants.BLE_RESETTIME_SUC,
                    Constants.BLE_RESETTIME_FAIL
                )
            }
        } else if (notify.type == Constants.BLE_REQUEST_DATA_SUC) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_REQUEST_DATA_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {
            MyApp.instance!!.removeNotify(MyApp.globalLock!!.bledevice)
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_RESETTIME_SUC) {
            // After a successful reset the pending info is dropped and the time is requested again
            // through the presenter.
            infos.clear()
            cancelProgressDialog()
            presenter.getLockTime(uid)
        } else if (notify.type == Constants.BLE_RESETTIME_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_NOTIFY_DATA) {
            val data = notify.byteData
            LogUtil.i("api", "data === " + ByteTool.bytesToHex(data!!))
            // The raw bytes are turned into a hex string, the same form showDataTime receives from
            // the presenter.
            dealDataAndShowTime(ByteTool.bytesToHex(data))
        } else if (notify.type == Constants.BLE_NOTIFY_SUC) {
            // result and datalength are reset each time notifications are enabled.
            result = ""
            datalength = 0
            LogUtil.i("api", "notify---success -----")
        }
    }

    var result = ""
    var datalength = 0
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
    }

    private fun dealDataAndShowTime(info: String) {
        cancelProgressDialog()
        var nowTimeStamp = 0
        val hasMap = ProtocalUtils.parse16ToObject(info)
        // The time is the value under key "2a"; if it is missing or empty, only the progress
        // dialog is closed and the shown time stays unchanged.
        var timeData = hasMap.mapStr!!.get("2a")
        if (!Util.isEmpty(timeData)) {
            // Clearing the flag lets the new timer tick. A later tap or onStop sets it again; a
            // new reading cancels this timer.
            cancelFlag = false
            //开始处理时间数据---反转拼接字符串
            timeData = reverseHighAndLow(timeData!!)
            //16进制 -- 转10进制时间戳
            nowTimeStamp = Integer.parseInt(timeData, 16)
            //转化为时间
            tv_time.text = Util.Integer2String(nowTimeStamp, 8)
            tv_time.textColorResource = R.color.main_color3
            clockTimer?.cancel()
            val timer = Timer()
            clockTimer = timer
            // Ticks start at once and repeat every 1000 ms, adding one second to the shared
            // nowTimeStamp; the view update is posted to the UI thread because TimerTask runs on
            // the timer's own thread.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (cancelFlag) {
                        timer.cancel()
                    }
                    nowTimeStamp++
                    runOnUiThread { tv_time.text = Util.Integer2String(nowTimeStamp, 8) }
                }
            }, 0, 1000)
        }
    }

    /**
     * Reverses the order of two-character pairs recursively, taking the last pair first:
     * "78563412" gives "12" + "34" + "56" + "78" = "12345678". An empty string ends the recursion.
     */
    private fun reverseHighAndLow(data: String): String {
        if (data.isEmpty()) {
            return ""
        }
        return data.substring(data.length - 2, data.length) + reverseHighAndLow(
            data.substring(
                0,
                data.length - 2
            )
        )
    }
}
