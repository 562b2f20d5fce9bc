/*
 * Sends Wi-Fi credentials to a lock over Bluetooth LE and then saves them on the server through
 * WifiPresenter. Tapping start checks the name and password and builds one LockInfo packet holding
 * the hex of an AT+CWJAP command. It then either writes that packet at once or leaves the write to
 * acceptEvent once the connection event arrives. Progress comes back as Notify events on EventBus:
 * a finished write turns on notifications, and reply packets decide between success and failure.
 * The fields wifi, pwd, dealList, isCodeSuccess and isSetSuccess carry state from the tap to these
 * later events.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.WifiJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.WifiPresenter
import com.soltevel.coslock.mvp.view.WifiView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import kotlinx.android.synthetic.main.activity_wifi.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The presenter is attached in initView before any call to it, and showWifi receives its answer
 * with the saved credentials for this lock.
 */
class WifiActivity : BaseActivity(), WifiView.View {
    override fun showWifiList(list: BaseList<WifiJson>) {

    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Number of notification packets received since the last start tap.
     */
    var count = 0
    /**
     * Set when a reply packet with id "0a" arrives. If the link then drops before a final reply,
     * this alone is enough to save the credentials.
     */
    var isCodeSuccess = false
    /**
     * True once location permission is granted. Only then is the phone's current SSID read to
     * prefill the name.
     */
    var isP = false
    /**
     * Set only by showWifiSuccess and never cleared in this class, so after one success later
     * disconnects show no message.
     */
    var isSetSuccess = false
    var lock_id = 0
    val presenter: WifiPresenter by lazy {
        WifiPresenter()
    }
    var uid: Int? = 0
    var mac_id: String? = ""
    var mac = ""
    var bluetooth: String? = ""
    /**
     * Holds the packet to write. It stays empty until start is tapped, and acceptEvent and
     * onResume use that emptiness to tell whether a send was started on this screen.
     */
    var dealList: java.util.ArrayList<LockInfo>? = java.util.ArrayList<LockInfo>()
    var wifi = ""
    var pwd = ""
    var type: String? = ""
    var now_wifi_name = ""
    var result = ""
    /**
     * Reads the lock address, lock id and type from the intent. The bluetooth extra must be
     * present whenever mac is non-empty, because it is dereferenced with !!.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        lock_id = intent.getIntExtra("lock", 0)
        bluetooth = intent.getStringExtra("bluetooth")
        type = intent.getStringExtra("type")
        if (!Util.isEmpty(mac_id)) {
            mac = mac_id!!.replace("FALSE", "00")
            LogUtil.i("device", "mac1 = $mac")
            // For names containing COS, the colon-separated address is reversed, e.g. "AA:BB:CC"
            // becomes "CC:BB:AA". Each part gets a trailing colon, and the last colon is cut off
            // afterwards.
            if (bluetooth!!.contains("COS")) {
                val list: List<String> = mac.split(":")
                val buffer = StringBuffer()
                for (l in list.reversed()) {
                    buffer.append(l).append(":")
                }
                val string = buffer.toString()
                mac = string.substring(0, string.length - 1)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.wifi)
        iv_back.setOnClickListener {
            finish()
        }
        iv_wifi2.setOnClickListener {
            startActivityForResult(Intent(this, WifiHistoryActivity::class.java), Constants.REQUEST_STRING)
        }
        iv_wifi.setOnClickListener {
            startActivityForResult(Intent(this, SsidActivity::class.java), Constants.REQUEST_STRING2)
        }
        presenter.attachView(this)
        // Each tap resets count and isCodeSuccess, while isSetSuccess keeps its value.
        tv_start.setOnClickListener {
            count = 0
            isCodeSuccess = false
            closeKeyBord(ed_pwd, this)
            closeKeyBord(ed_name, this)
            val name = ed_name.text.toString()
            val pwd = ed_pwd.text.toString()
            if (!Util.isEmpty(name) && !Util.isEmpty(pwd)) {
                // Both fields must pass Util.isOnlyLetterNum, since they are placed inside quotes
                // in the command text.
                if (Util.isOnlyLetterNum(name) && Util.isOnlyLetterNum(pwd)) {
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this)
                    }
                    val buffer = StringBuffer()
                    // Types "02", "2", "05" and "5" get the plain AT+CWJAP form. Every other type,
                    // including null, gets the AT+CWJAP_DEF form.
                    val wifiCMD = if (type == "02" || type == "2" || type == "05" || type == "5") {
                        "AT+CWJAP=\"$name\",\"$pwd\""
                    } else {
                        "AT+CWJAP_DEF=\"$name\",\"$pwd\""
                    }
                    for (i in com.soltevel.coslock.utils.ByteTool.asciiToHexString(wifiCMD)) {
                        buffer.append(i)
                    }
                    // The packet is the hex text of the command followed by 0D0A, the hex of a
                    // carriage return and line feed.
                    buffer.append("0D0A")
                    // The third LockInfo argument is half the hex length plus 2. With two hex
                    // digits per character, "AT" gives "41540D0A", which is 8 digits, so 4 + 2 =
                    // "6".
                    val json = LockInfo("80", buffer.toString(), ((buffer.toString().length / 2) + 2).toString())

                    this.wifi = name
                    this.pwd = pwd
                    // Clearing first keeps exactly one packet in the list, so a repeated tap does
                    // not send the old command again.
                    dealList!!.clear()
                    dealList!!.add(json)
                    showProgressDialog("")
                    val instance = MyApp.instance!!
                    // If globalConnect returns true, the packet is written now. Otherwise nothing
                    // is written here, and the BLE_CONNECT_SUC branch of acceptEvent writes it.
                    val globalConnect = instance.globalConnect(mac, localClassName)
                    if (globalConnect) {
                        val globalLock = MyApp.globalLock!!
                        instance.writeIntoDevice(globalLock.bledevice, dealList!!, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
                    }

                } else {
                    Toast.makeText(this, getString(R.string.wifi_hint), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show()
            }
        }
        // The user id and the lock id from the intent drive the server lookup, and its answer
        // arrives in showWifi.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        chekPermission()
        presenter.getWifi(uid!!, lock_id)
    }

    /**
     * Saved credentials from the server take priority. Without them, and only with location
     * permission, the current SSID is filled in if it is a real name.
     */
    override fun showWifi(info: WifiJson?) {
        LogUtil.i("api", info.toString())
        if (info != null) {
            LogUtil.i("api", "11111")
            ed_name.setText(info.name, TextView.BufferType.EDITABLE)
            ed_pwd.setText(info.password, TextView.BufferType.EDITABLE)
        } else {
            LogUtil.i("api", "22222")
            if (isP) {
                val wifissid = getWIFISSID(this)
                if (isKnownSsid(wifissid))
                    ed_name.setText(wifissid, TextView.BufferType.EDITABLE)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.i("api", "re === $requestCode  re == $resultCode  data === ${data == null}")
        if (requestCode == Constants.REQUEST_STRING) {
            if (data == null) {
                return
            }
            val name = data.getStringExtra("name")
            val pwd = data.getStringExtra("pwd")
            if (!Util.isEmpty(name)) {
                ed_name.setText(name, TextView.BufferType.EDITABLE)
                // A name from the history screen clears the password first, so a stale password is
                // not kept when the chosen entry has none.
                ed_pwd.setText("", TextView.BufferType.EDITABLE)
            }
            if (!Util.isEmpty(pwd)) {
                ed_pwd.setText(pwd, TextView.BufferType.EDITABLE)
            }
        } else if (requestCode == Constants.REQUEST_STRING2) {
            if (data == null) {
                return
            }
            val name = data.getStringExtra("name")
            if (!Util.isEmpty(name)) {
                ed_name.setText(name, TextView.BufferType.EDITABLE)
            }
        }
    }

    /**
     * Asks for fine location before the SSID is read. LOC3 is set to 1 after the first answer
     * either way, so the explanation dialog appears at most once and later visits without
     * permission only show a toast.
     */
    private fun chekPermission() {
        if (!AndPermission.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (UserPreference.getInt(UserPreference.LOC3, 0) == 1) {
                Toast.makeText(this, "定位权限获取失败，请手动填写WiFi数据", Toast.LENGTH_SHORT).show()
            } else {
                showLocDialog2(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@WifiActivity)
                                .requestCode(222)
                                .callback(this@WifiActivity)
                                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                                .start()
                    }
                })
            }

        } else {
            isP = true
            if (Util.isEmpty(ed_name.text.toString())) {
                now_wifi_name = getWIFISSID(this)
                if (isKnownSsid(now_wifi_name)) {
                    ed_name.setText(now_wifi_name, TextView.BufferType.EDITABLE)
                }
            }
        }
    }

    /**
     * Rejects empty values and both placeholders: "unknown id" from getWIFISSID and "<unknown
     * ssid>", which WifiManager can return when the SSID is not available.
     */
    private fun isKnownSsid(ssid: String): Boolean {
        return !Util.isEmpty(ssid) && ssid != "unknown id" && ssid != "<unknown ssid>"
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.LOC3, 1)
        isP = false
        LogUtil.i("api", "11111111111111")
    }

    /**
     * Does the same prefill as the granted branch of chekPermission, and a name already in the
     * field is not overwritten.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222")
        isP = true
        if (Util.isEmpty(ed_name.text.toString())) {
            now_wifi_name = getWIFISSID(this)
            if (isKnownSsid(now_wifi_name)) {
                ed_name.setText(now_wifi_name, TextView.BufferType.EDITABLE)
            }
        }
        UserPreference.putInt(UserPreference.LOC3, 1)
    }

    /**
     * On API 27 the SSID comes from the active network's extraInfo. On all other levels it comes
     * from WifiManager. "unknown id" is returned only when the API 27 path finds no connected
     * Wi-Fi network or no extraInfo.
     */
    fun getWIFISSID(activity: Activity): String { //这个方法可以得到SSID
        var ssid = "unknown id"
        // Every API level except 27 uses WifiManager. Below KITKAT the SSID is returned with its
        // surrounding quotes kept.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val mWifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return mWifiManager.connectionInfo.getSSID()
            } else {
                return mWifiManager.connectionInfo.getSSID().replace("\"", "")
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {  // android 8.1  api=27
            val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo //获取活动网络连接信息
            if (activeNetwork != null && activeNetwork.isConnected && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {   //判断网络是否已连接
                if (activeNetwork.extraInfo != null) {
                    ssid = activeNetwork.extraInfo
                    if (ssid != null) {
                        return ssid.replace("\"", "") //删除前后的引号
                    }
                }
            }
        }
        return ssid
    }

    /**
     * Registration removed in onPause is restored here, and in onResume once start has been tapped.
     * On first launch, registration only happens when start is tapped.
     */
    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!dealList!!.isEmpty() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * While unregistered, events posted during the pause are not delivered to this screen.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        LogUtil.i("api", notify.className + " ====  " + dealList!!.isEmpty() + " ==== " + notify.type)
        // Events stamped with another class name are ignored only while dealList is empty, that is
        // before start is tapped here. After that they are handled like this screen's own events.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            if (dealList!!.isEmpty()) {
                LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className} notify == ${GsonUtils.toJson(notify)}")
                return
            }
        }
        when (notify.type) {
            // Bluetooth is available, so scanning for this lock's address begins. The address must
            // already be in the form built by initIntentData.
            Constants.BLE_SPPORT -> {
                val instance = MyApp.instance!!
                instance.startScanBle(mac, localClassName)
            }

            Constants.BLE_UNSPPORTS -> {
                cancelProgressDialog()
                Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
            }

            Constants.BLE_SCAN_FAIL -> {
                cancelProgressDialog()
                showWifiFail()
                BleManager.getInstance().disconnectAllDevice()
            }

            Constants.BLE_SCAN_SUCCESS -> {
            }

            Constants.BLE_CONNECT_SUC -> {
                if (!dealList!!.isEmpty()) {
                    // Waits 300 ms after the connection before writing the packet.
                    Thread.sleep(300)
                    val instance = MyApp.instance!!
                    val globalLock = MyApp.globalLock!!
                    instance.writeIntoDevice(globalLock.bledevice, dealList!!, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL)
                }
            }

            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
                showWifiFail()
            }

            // Runs on disconnect unless success was already shown. An earlier "0a" reply still
            // saves the credentials with a warning toast; without one, the send counts as failed.
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
                if (!isSetSuccess) {
                    if (isCodeSuccess) {
                        presenter.setWifi(uid!!, lock_id, wifi, pwd)
                        Toast.makeText(this, getString(R.string.wifi_hint2), Toast.LENGTH_SHORT).show()
                    } else {
                        showWifiFail()
                    }
                }
                LogUtil.i("api", "disssssssssss")

            }

            Constants.BLE_SET_SUC -> {
                // Notifications are turned on only after the last part of the write, when
                // currentPro equals totalPro. For example, part 2 of 3 does nothing.
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("api", "111111susususus")
                    val instance = MyApp.instance!!
                    instance.notifyData(MyApp.globalLock!!.bledevice)
                }

            }

            Constants.BLE_SET_FAIL -> {
                cancelProgressDialog()
                showWifiFail()
            }

            Constants.BLE_REQUEST_DATA_FAIL -> {

            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_NOTIFY_DATA -> {
                count += 1
                // result is cleared first, so it holds only this packet's hex, and replies split
                // over several packets are parsed one packet at a time.
                result = ""
                val byteData = notify.byteData!!
                ByteTool.bytesToHex(byteData).apply {
                    result += ByteTool.bytesToHex(byteData)
                }
                val data = ProtocalUtils.parse16ToObject(result)
                if (data.id == "0a")
                    isCodeSuccess = true
                data.mapStr!!.entries.forEach {
                    // Only id "00" decides the outcome: a value of "00" means success and saves
                    // the credentials, and any other value shows wifi_hint2. The check runs once
                    // per map entry, so a map with several entries can show several toasts.
                    if (data.id == "00") {
                        if (it.value == "00") {
                            showWifiSuccess()
                            cancelProgressDialog()
                            presenter.setWifi(uid!!, lock_id, wifi, pwd)
                        } else {
                            cancelProgressDialog()
                            Toast.makeText(this, getString(R.string.wifi_hint2), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            Constants.BLE_NOTIFY_SUC -> {
                result = ""
            }
        }
    }

    /**
     * Also marks success, so a later BLE_CONNECT_DISCON shows nothing.
     */
    fun showWifiSuccess() {
        cancelProgressDialog()
        isSetSuccess = true
        Toast.makeText(this, getString(R.string.wifi_hint3), Toast.LENGTH_SHORT).show()
    }

    fun showWifiFail() {
        Toast.makeText(this, getString(R.string.wifi_hint4), Toast.LENGTH_SHORT).show()
    }
}
