/*
 * Sends Wi-Fi credentials to a Bluetooth gateway, then registers that gateway with the server. The
 * start button turns the SSID and password into a hex-encoded AT join command and asks the
 * app-wide helper to connect to the device by MAC. It raises the MTU to 128 before writing the
 * command. Progress comes back as Notify events on the main thread through EventBus, where
 * acceptEvent runs scanning, connecting, writing and reading the device's reply. On a matching
 * reply it restores the MTU to 23 and calls GatewayPresenter.addGateway, while tv_hint1 collects a
 * running log of every step.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.AddGatewayJson
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GatewayPresenter
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import kotlinx.android.synthetic.main.activity_wifi.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the view for GatewayPresenter; its showSuccess and showError callbacks end the flow
 * after addGateway.
 */
class WifiActivity2 : BaseActivity(), GatewayView.View {

    /**
     * Reset on each start press and incremented on every BLE_NOTIFY_DATA event; nothing in this
     * class reads it.
     */
    var count = 0
    /**
     * Holds the hex of the latest notification only, because it is cleared before each packet is
     * added.
     */
    var result: String = ""
    /**
     * Device name from the "blue" extra; a "GTW" prefix decides whether the command gets "0D0A"
     * appended, and it is force-unwrapped when uploading.
     */
    var bluetooth: String? = ""
    /**
     * Target device address from the "mac" extra, used for connecting, scanning and the upload; it
     * is force-unwrapped there.
     */
    var mac: String? = ""
    /**
     * Hex-encoded join command; it stays empty until the first valid start press, and acceptEvent
     * uses that emptiness to drop events tagged by other screens.
     */
    var v_str = ""
    /**
     * Set true only when the device's reply matches; a disconnect while it is false is reported as
     * a failure.
     */
    var isSetSuccess = false
    var now_wifi_name = ""
    /**
     * Created on first use and attached to this view in initView.
     */
    val presenter: GatewayPresenter by lazy {
        GatewayPresenter()
    }
    /**
     * Read from preferences with 0 as the default when no user id is stored.
     */
    var uid: Int = 0

    /**
     * Either extra may be null; later steps unwrap mac with !! and test bluetooth for null.
     */
    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        bluetooth = intent.getStringExtra("blue")
    }

    /**
     * Wires the back, history, SSID-picker and start buttons, registers for EventBus and ends with
     * the location-permission check that may prefill the SSID.
     */
    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)

        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_title.text = getString(R.string.wifi)
        tv_hint1.text = ""
        tv_hint4.visibility = View.INVISIBLE
        iv_back.setOnClickListener { v -> finish() }
        // The history screen can return both "name" and "pwd", handled under REQUEST_STRING in
        // onActivityResult.
        iv_wifi2.setOnClickListener { v ->
            startActivityForResult(
                Intent(this, WifiHistoryActivity::class.java),
                Constants.REQUEST_STRING
            )
        }
        // The SSID picker returns only "name", handled under REQUEST_STRING2.
        iv_wifi.setOnClickListener { v ->
            startActivityForResult(
                Intent(this, SsidActivity::class.java),
                Constants.REQUEST_STRING2
            )
        }
        // Registered here; onPause unregisters and onResume/onRestart re-register, so Notify
        // events posted while paused are not delivered to this screen.
        EventBus.getDefault().register(this)
        // Each press clears the previous attempt's count and success flag before anything is sent.
        tv_start.setOnClickListener { v ->
            count = 0
            isSetSuccess = false
            closeKeyBord(ed_pwd, this)
            closeKeyBord(ed_name, this)

            val name = ed_name.text.toString()
            val pwd = ed_pwd.text.toString()
            // Both the SSID and the password must be non-empty before any Bluetooth work starts.
            if (Util.isEmpty(name) || Util.isEmpty(pwd)) {
                Toast.makeText(
                    this,
                    getString(R.string.content_is_empty),
                    Toast.LENGTH_SHORT
                )
                    .show()
                return@setOnClickListener
            }
            // Either value failing Util.isOnlyLetterNum stops the attempt with the wifi_hint
            // message.
            if (!Util.isOnlyLetterNum(name) || !Util.isOnlyLetterNum(pwd)) {
                val str = getString(R.string.wifi_hint)
                Toast.makeText(this, str, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            Log.i("api", "name == $name")
            val sb = StringBuffer()
            // Both values are wrapped in quotes inside the command, e.g. name abc and password
            // 1234 give AT+CWJAP_DEF="abc","1234" before hex encoding.
            val s1 = "AT+CWJAP_DEF=\"$name\",\"$pwd\""
            val data = ByteTool.asciiToHexString(s1)
            for (b in data) {
                sb.append(b)
            }
            val blue = bluetooth
            // Only names beginning with "GTW" get the "0D0A" suffix; a null name skips it.
            if (blue != null && blue.startsWith("GTW")) {
                sb.append("0D0A")
            }

            v_str = String(sb)
            // The logged command replaces the password with asterisks.
            LogUtil.i("api", "指令为AT+CWJAP_DEF=\"$name\",\"***\"")
            showProgressDialog("")
            tv_hint1.text = ""
            // Starts a fresh log in tv_hint1 for this attempt.
            tv_hint1.text = "点击配网"

            // A false result is treated as not yet connected; the sequence then continues in
            // acceptEvent once BLE_CONNECT_SUC arrives. A true result goes straight to the MTU
            // step below.
            if (!MyApp.instance!!.globalConnect(mac!!, localClassName)) {
                tv_hint1.text = tv_hint1.text.toString() + "....设备未连接，进入连接流程"
            } else {
                tv_hint1.text = tv_hint1.text.toString() + "....设备已连接，尝试设置MTU"
                // Asks for an MTU of 128; only after onMtuChanged is the command written, so the
                // larger packets are not used before the link accepts them.
                BleManager.getInstance().setMtu(
                    MyApp.globalLock!!.bledevice,
                    128,
                    object : BleMtuChangedCallback() {
                        override fun onSetMTUFailure(exception: BleException) {
                            LogUtil.i("api", "exc -- == --- $exception")
                            tv_hint1.text =
                                tv_hint1.text.toString() + "....设置mtu失败，错误原因：" + exception
                            showWifiFail()
                        }

                        override fun onMtuChanged(mtu: Int) {
                            tv_hint1.text = tv_hint1.text.toString() + "....设置mtu成功，开始发送配网数据}"
                            // Chunk size 125 stays under the 128 MTU; writeIntoGateway reports
                            // each chunk as BLE_SET_SUC or a failure as BLE_SET_FAIL through
                            // Notify events.
                            BleManager.getInstance().splitWriteNum = 125
                            MyApp.instance!!.writeIntoGateway(
                                MyApp.globalLock!!.bledevice,
                                v_str,
                                Constants.BLE_SET_SUC,
                                Constants.BLE_SET_FAIL
                            )
                        }
                    })
            }

        }

        chekPermission()
    }

    /**
     * Routes picker results by request code; a null data intent is ignored for both codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.i(
            "api",
            "re === " + requestCode + "  re == " + resultCode + "  data === " + (data == null)
        )
        if (requestCode == Constants.REQUEST_STRING) {
            if (data == null) return
            val name = data.getStringExtra("name")
            val pwd = data.getStringExtra("pwd")
            // Picking a history entry clears the password first, then fills it only if one came
            // back, so the previous network's password is not kept.
            if (!Util.isEmpty(name)) {
                ed_name.setText(name, TextView.BufferType.EDITABLE)
                ed_pwd.setText("", TextView.BufferType.EDITABLE)
            }
            if (!Util.isEmpty(pwd))
                ed_pwd.setText(pwd, TextView.BufferType.EDITABLE)
        } else if (requestCode == Constants.REQUEST_STRING2) {
            if (data == null) return
            val ssid = data.getStringExtra("name")
            if (!Util.isEmpty(ssid))
                ed_name.setText(ssid, TextView.BufferType.EDITABLE)
        }

    }

    /**
     * Without fine location it either gives up with a toast, if LOC3 is already 1, or shows
     * showLocDialog2 and requests the permission with code 222. With the permission it prefills an
     * empty SSID field from the current network.
     */
    private fun chekPermission() {
        if (!AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            //没开启定位直接申请权限，并弹窗提示
            if (UserPreference.getInt(UserPreference.LOC3, 0) == 1) {
                Toast.makeText(
                    this,
                    "定位权限获取失败，请手动填写WiFi数据",
                    Toast.LENGTH_SHORT
                )
                    .show()
                return
            }
            showLocDialog2(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@WifiActivity2)
                        .requestCode(222)
                        .callback(this@WifiActivity2)
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .start()
                }
            })

        } else if (Util.isEmpty(ed_name.text.toString())) {
            //同意可以定位了
            //获取当前wifi
            now_wifi_name = getWIFISSID(this)
            // Skips this method's "unknown id" default and the platform's "<unknown ssid>"
            // placeholder.
            if (!Util.isEmpty(now_wifi_name) && now_wifi_name != "unknown id" && now_wifi_name != "<unknown ssid>")
                ed_name.setText(now_wifi_name, TextView.BufferType.EDITABLE)
        }
    }

    /**
     * Handles denial of request 222; storing LOC3 = 1 makes chekPermission stop asking on later
     * visits.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.LOC3, 1)
        LogUtil.i("api", "11111111111111")
    }

    /**
     * Handles a grant of request 222; it prefills the SSID only if the field is still empty, then
     * stores LOC3 = 1.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222")
        if (Util.isEmpty(ed_name.text.toString())) {
            now_wifi_name = getWIFISSID(this)
            if (!Util.isEmpty(now_wifi_name) && now_wifi_name != "unknown id" && now_wifi_name != "<unknown ssid>")
                ed_name.setText(
                    now_wifi_name,
                    TextView.BufferType.EDITABLE
                )
        }

        UserPreference.putInt(UserPreference.LOC3, 1)
    }

    /**
     * API levels up to O and from P read WifiManager.connectionInfo; O_MR1 uses the active Wi-Fi
     * network's extra info. Quotes are stripped except below KITKAT, and "unknown id" comes back
     * when neither path yields a name.
     */
    fun getWIFISSID(activity: Activity): String {
        var ssid = "unknown id"
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val mWifiManager =
                activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = mWifiManager.connectionInfo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return info.ssid
            else {
                ssid = info.ssid.replace("\"", "")
                return ssid
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            val connManager =
                activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.getActiveNetworkInfo()
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.getExtraInfo() != null) {
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        return ssid;
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi
    }

    override fun showGateList(list: BaseList<GateBean>) {
        TODO("Not yet implemented")
    }

    override fun showInfo(info: GateBean) {
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess(isWifi: Int) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun upgradeSetSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Called after the server accepts the gateway; closes the dialog and finishes the screen.
     */
    override fun showSuccess(msg: String) {
        //显示成功隐藏Dialog，并返回
        Toast.makeText(this@WifiActivity2, getString(R.string.add_success), Toast.LENGTH_SHORT)
            .show()
        cancelProgressDialog()
        finish()
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * onResume and onRestart both check isRegistered first, since EventBus throws if the same
     * subscriber registers twice.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Runs on the main thread, so it can update tv_hint1 and call BleManager callbacks directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are dropped only while v_str is empty.
        // For example, className "X" with v_str "" is logged and ignored. Once a command exists,
        // such events are handled like this screen's own.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName && Util.isEmpty(
                v_str
            )
        ) {
            LogUtil.i(
                "api",
                "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(
                    notify
                )
            )
            tv_hint1.text = tv_hint1.text.toString() + "....出现上一个界面的蓝牙逻辑，可能导致中断"
            return
        }
        val type = notify.type

        when (type) {
            // Scans for the gateway by MAC unless a scan is already running.
            Constants.BLE_SPPORT -> {
                if (BleManager.getInstance().scanSate != BleScanState.STATE_SCANNING) {
                    MyApp.instance!!.startScanGateway(mac!!, localClassName)
                }
                tv_hint1.text = tv_hint1.text.toString() + "....设备支持蓝牙，开始扫描设备"
            }
            Constants.BLE_UNSPPORTS -> {
                cancelProgressDialog()
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                    .show()
                tv_hint1.text = tv_hint1.text.toString() + "....设备不支持蓝牙"
            }
            // A failed scan closes every Bluetooth connection and reports the failure.
            Constants.BLE_SCAN_FAIL -> {
                cancelProgressDialog()
                showWifiFail()
                BleManager.getInstance().disconnectAllDevice()
                tv_hint1.text = tv_hint1.text.toString() + "....设备扫描失败"
            }
            Constants.BLE_SCAN_SUCCESS -> {

            }
            // Repeats the start button's MTU-then-write sequence for the case where the connection
            // had to be made first.
            Constants.BLE_CONNECT_SUC -> {
                tv_hint1.text = tv_hint1.text.toString() + "....设备扫描成功并且连接成功，开始设置mtu"
                BleManager.getInstance().setMtu(
                    MyApp.globalLock!!.bledevice,
                    128,
                    object : BleMtuChangedCallback() {
                        override fun onSetMTUFailure(exception: BleException) {
                            LogUtil.i("api", "exc -- == --- $exception")
                            tv_hint1.text =
                                tv_hint1.text.toString() + "....设置mtu失败，错误原因：" + exception
                            showWifiFail()
                        }

                        override fun onMtuChanged(mtu: Int) {
                            tv_hint1.text = tv_hint1.text.toString() + "....设置mtu成功，开始发送配网数据"
                            BleManager.getInstance().splitWriteNum = 125
                            MyApp.instance!!.writeIntoGateway(
                                MyApp.globalLock!!.bledevice,
                                v_str,
                                Constants.BLE_SET_SUC,
                                Constants.BLE_SET_FAIL
                            )
                        }
                    })
            }
            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
                tv_hint1.text = tv_hint1.text.toString() + "..连接设备失败"
            }
            // A disconnect before a matching reply is shown as a failure; after success it is only
            // logged.
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
                tv_hint1.text = tv_hint1.text.toString() + "..设备断开连接"

                if (!isSetSuccess) {
                    tv_hint1.text = tv_hint1.text.toString() + "..设备提前断开连接，可能是超时"
                    showWifiFail()
                    isSetSuccess=false
                }


            }
            // Fires once per written chunk; the device is asked for its reply only when currentPro
            // reaches totalPro. With totalPro 3, events at 1 and 2 just wait and 3 triggers
            // notifyData.
            Constants.BLE_SET_SUC -> {

                if (notify.currentPro >= notify.totalPro) {
                    tv_hint1.text = tv_hint1.text.toString() + "..数据发送完成，请求设备返回结果"
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                }
            }
            Constants.BLE_SET_FAIL -> {

                cancelProgressDialog()
                tv_hint1.text = tv_hint1.text.toString() + "..数据发送失败"
                showWifiFail()
            }
            Constants.BLE_REQUEST_DATA_FAIL -> {

            }

            Constants.BLE_NOTIFY_FAIL -> {
                tv_hint1.text = tv_hint1.text.toString() + "..设备返回数据失败"
                cancelProgressDialog()
            }
            // Each packet replaces result, so the check below sees only this packet's hex.
            Constants.BLE_NOTIFY_DATA -> {
                count++
                result = ""
                val bytes = notify.byteData!!
                ByteTool.bytesToHex(bytes)
                val chars = ByteTool.bytesToHex(bytes)
                result += chars
                LogUtil.i("api", "re ==== $result")
                tv_hint1.text = tv_hint1.text.toString() + "..获取到数据，结果为" + result

                // Two replies are accepted: the longer one is the shorter followed by "0d0a", the
                // same suffix appended to GTW commands. Any other packet shows the failure
                // message.
                if ("4f4b0d0a" == result || "4f4b" == result) {

                    tv_hint1.text = tv_hint1.text.toString() + "..结果匹配成功，开始还原mtu"

                    isSetSuccess = true
                    // The MTU is put back to 23 before the server upload. The upload starts once
                    // the restore finishes, whether or not it succeeds.
                    BleManager.getInstance().setMtu(
                        MyApp.globalLock!!.bledevice,
                        23,
                        object : BleMtuChangedCallback() {
                            override fun onSetMTUFailure(exception: BleException) {
                                LogUtil.i("api", "exc -- == --- $exception")
                                tv_hint1.text =
                                    tv_hint1.text.toString() + "..mtu还原失败，原因：" + exception
                                // The server upload still happens when restoring the MTU fails.
                                presenter.addGateway(uid, 0, bluetooth!!, "", mac!!, "")
                            }

                            override fun onMtuChanged(mtu: Int) {
                                tv_hint1.text =
                                    tv_hint1.text.toString() + "..mtu还原成功，开始上传设备参数到服务器，参数：" + GsonUtils.toJson(
                                        AddGatewayJson(uid, 0, bluetooth!!, "", mac!!, "")
                                    )
                                // Chunk size goes back to 20 for later writes at the default MTU.
                                BleManager.getInstance().splitWriteNum = 20
                                presenter.addGateway(uid, 0, bluetooth!!, "", mac!!, "")
                            }
                        })
                } else {
                    showWifiFail()
                }
            }
            // A successful notify subscription clears any earlier reply before new data arrives.
            Constants.BLE_NOTIFY_SUC -> {
                result = ""

            }
        }
    }

    /**
     * Closes the dialog and shows the generic Wi-Fi failure toast; the connection and v_str are
     * left as they are.
     */
    fun showWifiFail() {
        cancelProgressDialog()
        Toast.makeText(this, getString(R.string.wifi_hint4), Toast.LENGTH_SHORT)
            .show()


    }

    /**
     * Reached when addGateway fails; the server message goes both to the log line and to a toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        tv_hint1.text = tv_hint1.text.toString() + "..上传服务器失败，服务器返回结果" + msg
        Toast.makeText(this@WifiActivity2, msg, Toast.LENGTH_SHORT)
            .show()
    }
}
