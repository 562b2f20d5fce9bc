/*
 * Adds the signed-in user as administrator of a Bluetooth lock whose MAC is read from a QR code.
 * initView opens the scanner, and a valid MAC asks MyApp to check Bluetooth. From there, EventBus
 * Notify events move the flow from scan to server registration through the presenter, then
 * connect, enable notifications, write and parse the reply. Presenter callbacks (dealInfo,
 * showSuccess, showError) feed results back into the flow. The fields connetBle, macid, infos and
 * result carry state between these event steps, so each step relies on the earlier ones having
 * stored them.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.GlobalLockBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddLoackPresenter
import com.soltevel.coslock.mvp.view.AddLoackView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.MarvelUtils
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import java.text.DecimalFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 二维码管理员添加
 * */
class LockQrDealActivity : BaseActivity(), AddLoackView.View {

    /**
     * Used with isScanResultGet in onResume: the first resume sets isScanStart, and a later resume
     * without a scan result closes the screen.
     */
    var isScanStart: Boolean = false
    var isScanResultGet: Boolean = false
    val presenter by lazy { AddLoackPresenter() }
    var connetBle: BleDevice? = null
    var macid = ""
    var lockType = ""
    var bluetooth: String? = ""
    /**
     * Read from preferences in initView, 0 when absent; sent with both presenter calls.
     */
    var uid: Int = 0
    /**
     * Raw power value from the advertisement; converted to a two-decimal string before upload.
     */
    var quantity: Int = 0

    /**
     * Formats power with two decimals, e.g. raw 345 becomes 3.45f and then "3.45".
     */
    val df = DecimalFormat("0.00")
    var chooseIndex = -1
    /**
     * Replaced by dealInfo and written to the lock once notifications are enabled.
     */
    var infos: ArrayList<LockInfo>? = ArrayList<LockInfo>()
    var version: Int? = 0
    var manager_id = -1
    /**
     * MAC taken from the QR code; it filters the BLE scan and is handed to SetLockActivity on
     * success.
     */
    var search_mac = ""
    /**
     * Hex text of every notify packet appended in order, so a reply split over several packets is
     * parsed as one frame.
     */
    var result = ""
    var model = ""

    /**
     * 连接远程设备类型
     * */
    var connectType: Int = 0
    var bigLockType: Int = 0
    var isClickAble = true

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_qr_deal
    }

    override fun initIntentData(intent: Intent) {

    }

    /**
     * EventBus is registered before the scanner starts, so Notify events sent after checkBle reach
     * acceptEvent.
     */
    override fun initView() {
        val top = findViewById<View>(R.id.naviView)
        extendView(top)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        EventBus.getDefault().register(this)

        val tv_title = findViewById<TextView>(R.id.tv_title)

        tv_title.text = if (Util.isChinese(this)) "搜索设备" else getString(R.string.search)
        val ivb = findViewById<ImageView>(R.id.iv_back)
        ivb.setOnClickListener { finish() }
        /**
         * 获取二维码
         */
        goGetScan()

    }

    private fun goGetScan() {
        val i_scan = Intent(this, QrScanActivity::class.java)
        // The request code 49374 must match the check in onActivityResult, or the scan result is
        // ignored.
        startActivityForResult(i_scan, 49374)
    }

    /**
     * Android calls onActivityResult before onResume, so a returned scan has already set
     * isScanResultGet. If the user backs out of the scanner, this resume sees isScanStart true and
     * the flag false, and it finishes the activity.
     */
    override fun onResume() {
        super.onResume()
        LogUtil.i("api", "-----" + isScanStart + "----" + isScanResultGet + "----")
        if (isScanStart) {
            if (!isScanResultGet) {
                finish()
            }
        } else {
            isScanStart = true
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with data is handled; a cancelled scan falls through to onResume's
        // finish.
        if (requestCode == 49374 && data != null && resultCode == Activity.RESULT_OK) {
            isScanResultGet = true
            val bundle = data.extras!!
            val mac = bundle.getString("SCAN_RESULT")
            LogUtil.i("api", "mac == " + mac)
            // A string that is empty or fails Util.isMac shows a toast and closes the screen after
            // a delay.
            if (!Util.isEmpty(mac) && Util.isMac(mac!!)) {
                search_mac = mac
                // Passing localClassName tags the events that result, so acceptEvent can drop
                // events meant for other screens.
                MyApp.instance!!.checkBle(localClassName)
            } else {
                val toast = Toast.makeText(this, "外部设备", Toast.LENGTH_SHORT)
                toast.show()
                delayAndBackToScan()
            }
        }
    }

    private fun delayAndBackToScan() {
        val tv_title = findViewById<TextView>(R.id.tv_title)

        // Finishes after 1000 ms so the toast stays visible. Clearing the flag first keeps the
        // finish path the same as a missing result.
        tv_title.postDelayed({
            isScanResultGet = false
            finish()
        }, 1000)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events with no className are accepted. Only events tagged with a different class name
        // are ignored.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className)
            return
        }
        LogUtil.i("api", "type ==== " + notify.type)
        when (notify.type) {
            // Bluetooth is available, so scan for the device with the MAC from the QR code without
            // connecting.
            Constants.BLE_SPPORT -> MyApp.instance!!.scanBleNotConnect(search_mac, localClassName)
            Constants.BLE_UNSPPORTS -> {
            }
            Constants.BLE_SCAN_FAIL -> {
                val loading = findViewById<ImageView>(R.id.iv_loading)
                loading.clearAnimation()

                val msg = getString(R.string.davice_not_find)
                val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                toast.show()
            }
            Constants.BLE_CONNECT_FAIL -> cancelProgressDialog()
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
                val loading = findViewById<ImageView>(R.id.iv_loading)

                loading.clearAnimation()
            }
            Constants.BLE_ADD_ADMIN_FAIL -> {
                cancelProgressDialog()
                val loading = findViewById<ImageView>(R.id.iv_loading)

                loading.clearAnimation()
            }
            Constants.BLE_NOTIFY_FAIL -> cancelProgressDialog()
            Constants.BLE_SCAN_SUCCESS -> {
                // Scanning stops as soon as a match arrives. If MarvelUtils cannot parse the
                // advertisement, the event is dropped.
                BleManager.getInstance().cancelScan()
                if (notify.ble != null && notify.ble!!.ble != null && notify.ble!!.ble!!.name != null) {
                    val deviceData = MarvelUtils().getDevice(notify.ble!!.ble!!.scanRecord, notify.ble!!.ble!!.name!!, notify.ble!!.ble!!.mac!!)
                            ?: return
                    /**
                     * 设备已存在管理员，不能添加
                     * */
                    if (notify.ble!!.ble!!.scanRecord[8].toInt() == 1) {
                        val toast = Toast.makeText(this, "设备已存在管理员", Toast.LENGTH_SHORT)
                        toast.show()
                        delayAndBackToScan()
                        val loading = findViewById<ImageView>(R.id.iv_loading)
                        loading.clearAnimation()
                    } else {
                        // Keeps the device and its parsed fields, then asks the server to register
                        // the admin. The server reply arrives in dealInfo, which starts the
                        // connection.
                        connetBle = notify.ble!!.ble
                        macid = notify.ble!!.mac_id!!
                        bluetooth = connetBle!!.name
                        quantity = deviceData.devicePower.toInt()
                        lockType = deviceData.deviceType
                        bigLockType = deviceData.deviceBigType.toInt()
                        model = deviceData.model
                        version = deviceData.deviceVersion.toInt()
                        val quantity2 = (quantity / 100f).toFloat()
                        val quantityStr = df.format(quantity2)
                        presenter.addAdmin(uid, macid, bluetooth!!, quantityStr, lockType, bigLockType, version!!, 1, 0, 0, model)
                        MyApp.instance!!.cancelScanBle()
                    }
                }
            }
            // Once connected, the device is stored as the global lock and notifications are
            // enabled. BLE_NOTIFY_SUC then performs the write.
            Constants.BLE_CONNECT_SUC -> {
                showProgressMessage("设备连接成功,正在添加管理员...")
                val loading = findViewById<ImageView>(R.id.iv_loading)
                loading.clearAnimation()
                Log.i("device", "22222")
                MyApp.globalLock = GlobalLockBean(macid, connetBle!!)
                MyApp.instance!!.notifyData(connetBle!!)
            }
            Constants.BLE_ADD_ADMIN_SUC -> {
                notify.currentPro
                notify.totalPro
            }
            // Sends the infos from the server to the lock, with the event codes it should report
            // for a write that succeeds or fails.
            Constants.BLE_NOTIFY_SUC -> {
                //相应notify
                MyApp.instance!!.writeIntoDevice(connetBle!!, infos!!, Constants.BLE_ADD_ADMIN_SUC, Constants.BLE_ADD_ADMIN_FAIL)
            }
            Constants.BLE_NOTIFY_DATA -> {
                //是否返回管理员添加成功的字符
                resultCount++
                result += ByteTool.bytesToHex(notify.byteData!!)
                // The whole accumulated text is parsed again on every packet. Nothing happens
                // until the parser reports the frame end. A "02" entry equal to "00" reports
                // success to the server; any other outcome shows a failure toast. Both branches
                // clear the global lock.
                val analy = ProtocalUtils.parse16ToObject(result)
                LogUtil.i("api", "count == " + resultCount + "  result = " + result + "  isEnd == " + analy.isBleEnd)
                if (analy.isBleEnd) {
                    if (analy.mapStr!!.containsKey("02") && analy.mapStr!!.get("02") == "00") {
                        MyApp.globalLock = null

                        presenter.addSuccess(uid, macid, 1)
                    } else {
                        MyApp.globalLock = null
                        val toast = Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    /**
     * Counts notify packets; used only in the log line.
     */
    var resultCount = 0
    /**
     * Drops the connection, if one was made, and any running scan before the activity goes away.
     */
    override fun onDestroy() {
        if (connetBle != null) {
            MyApp.instance!!.disConnectBle(connetBle!!)
        }
        MyApp.instance!!.cancelScanBle()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Events sent while this screen is stopped are lost; onRestart registers again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Restores the EventBus subscription removed in onStop and restarts the loading spinner.
     */
    override fun onRestart() {
        super.onRestart()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val loading = findViewById<ImageView>(R.id.iv_loading)

        loading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
    }


    /**
     * The server accepted the admin request, so connect to the device found in the scan. The infos
     * list is replaced with the returned entries for the later write.
     */
    override fun dealInfo(info: List<LockInfo>) {
        connectType = 0
        MyApp.instance!!.connectBle(connetBle!!, localClassName, Integer.MAX_VALUE)
        Log.i("device", "1111")
        infos!!.clear()
        infos!!.addAll(info)
    }

    /**
     * Re-enables clicks and closes the progress dialog so the user can retry after a server error.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        isClickAble = true
        cancelProgressDialog()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }


    override fun showAdmin(phone: String?, manage_id: Int) {

    }

    override fun showSuccess(msg: String) {
        // The message is parsed as the new manager id; a non-numeric message makes toInt throw.
        manager_id = msg.toInt()
        MyApp.globalLock = null
        /**
         *  添加成功则跳转
         * */
        val bundle = Bundle()
        bundle.putString("mac", search_mac)
        bundle.putInt("id", manager_id)
        // Finishes this screen and opens SetLockActivity with the scanned MAC and the manager id.
        finish()
        goPage(SetLockActivity::class.java, bundle)
    }

}
