/*
 * Runs the screen for one Bluetooth lock passed in the intent, with open, function and record tabs
 * that take turns in one container. Server replies come in through the presenter view callbacks,
 * and Bluetooth scan, connect, write and notify results come in as Notify events from MyApp on the
 * main thread. An open runs through openLock, then lockOpen with the command list and history id,
 * then a write over the connection, then notify frames and an openNotify report. showOpenResult
 * then starts manager sync and open-log upload. Shared flags such as isOpenEnd, historyId,
 * isLeaveAccess and outFlag carry state between these steps, and the lifecycle methods rebuild the
 * feature lists and reconnect.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.bean.ItemBean
import com.soltevel.coslock.bean.LimitPswd
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.ParentStatus
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.fragment.BluetoothFragment
import com.soltevel.coslock.fragment.FunctionFragment
import com.soltevel.coslock.fragment.RecordFragment
import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.GetOpenParamerPresenter
import com.soltevel.coslock.mvp.presenter.LimitPswdPresenter
import com.soltevel.coslock.mvp.presenter.MangerPresenter2
import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.mvp.view.GetOpenParamerView
import com.soltevel.coslock.mvp.view.LimitPswdView
import com.soltevel.coslock.mvp.view.ManagerView2
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.services.VoicePlayService
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat

import me.jessyan.autosize.utils.ScreenUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements six presenter view contracts. Each presenter is attached in initView and calls back
 * into the matching override further down.
 */
class BluetoothActivity : BaseActivity(), GetOpenParamerView.View, DeviceInfoView.View,
        OpenLockListView.View, SyncView.View, LimitPswdView.View, ManagerView2.View {

    /**
     * The presenters are created lazily on first use. initView attaches all six to this activity
     * before any request is sent, because their replies land in this class's overrides.
     */
    private val presenter5 by lazy {
        MangerPresenter2()
    }

    private val presenter4 by lazy {
        LimitPswdPresenter()
    }

    private val presenter by lazy {
        GetOpenParamerPresenter()
    }

    private val presenter1 by lazy {
        DeviceInfoPresenter()
    }
    private val presenter2 by lazy {
        OpenLockListPresenter()
    }

    private val presenter3 by lazy {
        SyncPresenter()
    }

    /**
     * Last reply from showDeviceInfo, null until the first one arrives. openLock, the page
     * launchers and getOpenLog dereference it, so they count on that reply having arrived.
     */
    var deviceInfo: DeviceInfo? = null
    /**
     * These three start at 0. showDeviceInfo sets each to 1 for the password, card and fingerprint
     * lock-type groups in turn, and addClick, manageClick and recordClick pass them on as extras.
     */
    var p: Int? = 0
    var c: Int? = 0
    var f: Int? = 0
    /**
     * Copied from device info. getItem and getItem2 give itemList to 0 and adminList to any other
     * value, while the feature groups in showDeviceInfo treat only 1 and 2 as admin.
     */
    var is_admin: Int = 0
    /**
     * Intent extra. The value 1001 makes initView open the record tab instead of the open tab.
     */
    var type = 0
    var quan = 0f
    /**
     * Battery text sent with the openNotify reports. df formats it from byte 7 of the scan record
     * when commands are written. It starts as an empty string, so the non-null assertions in the
     * failure reports hold before any connection.
     */
    var quantity: String? = ""
    /**
     * User id read from preferences in initView and sent with every presenter request.
     */
    var uid = 0
    var isPassAloowd = false
    var device: Device? = null
    /**
     * Starts at 1 and drops to 0 when the lock type falls outside the password group. setClick
     * forwards it as the pass extra to the lock settings page.
     */
    var noPassword: Int = 1
    /**
     * showStatue sets this when the parent status is not 1. While it is true, the function tab and
     * every dealAct action show a toast instead of running.
     */
    private var isFrozen: Boolean = false
    /**
     * Index of the tab on show: 0 open, 1 function, 2 record. Most bFragment updates in the event
     * handlers run only while it is 0.
     */
    var selectTab = 0
    /**
     * Position, counted from 1, of the manager-sync item last written. sync sets it to 1, and the
     * BLE_SYNC_MANAGER_SUC branch advances it.
     */
    var order = 0
    /**
     * All three are reassigned from getInstance on every selectTab call, so they point at whatever
     * those factories returned last.
     */
    var bFragment: BluetoothFragment? = null
    var fFragment: FunctionFragment? = null
    var rFragment: RecordFragment? = null
    /**
     * Counts open commands whose last packet was written. Once it exceeds 1, getInfo only
     * refreshes the record tab and does not write log requests to the lock again.
     */
    var openCount: Int = 0
    var intentFilter: IntentFilter? = null


    private var isScaning = false

    var result: String = ""//操作记录
    /**
     * result collects the hex of open-log chunks until a whole frame can be parsed. dataLength
     * holds the length of the last full-size chunk, and BLE_NOTIFY_SUC resets it to 40.
     */
    var dataLength: Int = 0
    /**
     * Bluetooth address from the intent after initIntentData normalises it. Every scan and connect
     * call through MyApp uses it.
     */
    var mac: String = ""


    /**
     * Both are copied from device info and only forwarded to sub-pages as extras. The lora one is
     * passed as a string.
     */
    var isGatewayType: Int = 0
    var isLoraType: Int = 0
    /**
     * True when device info reports is_update other than 0. It shows the refresh control on the
     * open tab, and notifySuccess hides that control again.
     */
    var isRefresh = false
    var fullList: ArrayList<ItemBean>? = ArrayList<ItemBean>()
    /**
     * Feature tiles shown when is_admin is 0. dealAct routes each ItemBean id. showDeviceInfo only
     * appends to the lists, and only onRestart and getNewBat empty them, each just before fetching
     * device info again.
     */
    var itemList: ArrayList<ItemBean>? = ArrayList<ItemBean>()
    /**
     * Feature tiles shown for any is_admin other than 0. The set helpers fill it from
     * showDeviceInfo.
     */
    var adminList: ArrayList<ItemBean>? = ArrayList<ItemBean>()
    /**
     * When true, onStop cancels scanning and disconnects. dealAct and the page launchers set it to
     * false so the connection survives a visit to a sub-page, and onRestart sets it back to true.
     */
    var isNeed: Boolean = true
    /**
     * First guard in openLock. The event handlers reset it to false after each scan, connect or
     * open outcome.
     */
    var click: Boolean = false

    /**
     * False until globalConnect first runs. That first call only starts MyApp.checkBle, and later
     * calls try to connect.
     */
    var isQuantityGet = false
    var isFirst: Boolean = true
    /**
     * Two-decimal formatter for the battery value, which is a scan-record byte divided by 100. For
     * example, byte 87 gives "0.87".
     */
    val df = DecimalFormat("0.00")
    /**
     * Set when the open-success frame arrives, so the delayed failure check armed in
     * BLE_NOTIFY_SUC does nothing. showOpenResult clears it for the next open.
     */
    var isOpenSuccess = false
    /**
     * Set to 1 after the last manager-sync item has been written, just before the open logs are
     * fetched.
     */
    var isAdminSync = 0
    /**
     * getNewBat sets this so that the next showDeviceInfo pushes the refreshed battery value to
     * the open tab one time and then clears it.
     */
    var isBleFragNeedRefreshBat = false
    /**
     * Wait in milliseconds after notifications are enabled before an open with no success frame is
     * reported as failed.
     */
    var failDelayTime = 2000L
    /**
     * Administrator phone number from showStatue. It is appended to the freeze toast when is_admin
     * is 1.
     */
    var admin_mobile = ""
    /**
     * Besides the remote callbacks, sync and getInfo also read it and return early while it is
     * true.
     */
    var outFlag = false
    /**
     * True while the first checkBle scan is still open. globalConnect returns early while it is
     * set, and the scan, connect, open and notify handlers in acceptEvent clear it.
     */
    var isFirstScanning = true
    /**
     * Both stay -1 until showDeviceInfo fills them. The renew page receives them.
     */
    var manage_id = -1
    var lock_id = -1

    /**
     * Image and notice text are kept from device info only when the reply's values are not empty.
     * They are handed to the open tab through getInfo and showDeviceInfo.
     */
    var img = ""
    override fun getLayoutId() = R.layout.activity_bluetooth2

    var notice = ""
    var model = ""

    /**
     * Stays -1 until a connection is made. It then holds byte 8 of the lock's scan record, or 1
     * after an open-success frame. openLock sends it to the server, and a value of -1 makes
     * openLock connect first.
     */
    var isHasAdmi = -1
    /**
     * Set to 1 when big_lock_type is "02" or "2". isLadder works the same way for "05" or "5".
     * Both decide branches in showOpenResult and are passed to sub-pages.
     */
    var isAccessControl = 0
    var isAccessControlOnline = 0
    var isLadder = 0
    /**
     * Second guard in openLock. It starts as true and nothing shown here changes it.
     */
    var enablaClick = true
    /**
     * Floor chosen for a ladder command, or -1 when there is none. Every ladder outcome passes it
     * to updateLadder with success or failure and then resets it to -1.
     */
    var chooseLadder = -1
    /**
     * The 30-second check in remoteConnect calls remoteFail only while this is false.
     * remoteSuccess and remoteFail set it to true.
     */
    var isRemoteAble = true
    /**
     * Created on the first accepted floor request and kept. release is called after each remote
     * result, but the field still holds the instance, so later requests go through remoteConnect
     * with the same object.
     */
    var tcpClient: TcpClient2? = null
    var adNativeLoader: TTAdNative? = null

    /**
     * Reads the Device extra and derives the lock-kind flags and the normalised address from it.
     * The cast and the later non-null assertions assume the extra is present.
     */
    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", 0)
        device = intent.getSerializableExtra("device") as Device


        isAccessControlOnline = device!!.accessControlOnline

        // Both the zero-padded and the short type code count, so "02" and "2" each give 1. Any
        // other value gives 0.
        isAccessControl = if (device!!.big_lock_type == "02") {
            1
        } else if (device!!.big_lock_type == "2") {
            1
        } else {
            0
        }

        isLadder = if (device!!.big_lock_type == "05") {
            1
        } else if (device!!.big_lock_type == "5") {
            1
        } else {
            0
        }

        // mac is only set when mac_id is not empty. Otherwise it keeps its initial value.
        if (!Util.isEmpty(device!!.mac_id)) {
            // Literal FALSE segments inside the address are replaced with 00 before any further
            // use.
            mac = device!!.mac_id!!.replace(
                    "FALSE", "00"
            )
            LogUtil.i("device", "mac1 = $mac")
            // For Bluetooth names containing COS, the colon-separated groups are reversed. For
            // example, "11:22:33" builds "33:22:11:", and the last character is dropped to give
            // "33:22:11".
            if (device!!.bluetooth.contains("COS")) {
                var sb = StringBuffer()
                val ss: List<String> = mac.split(":")
                for (str in ss.reversed()) {
                    sb.append(str)
                    sb.append(":")
                }
                val s = sb.toString()
                mac = s.substring(0, s.length - 1)

            }
        }
    }


    /**
     * Wires up the presenters and EventBus and runs the permission check that leads to the first
     * connect. It selects the start tab before requesting device info, because showDeviceInfo
     * dereferences bFragment.
     */
    override fun initView() {

        extendView(findViewById<View>(R.id.naviView))

        // Attaching happens before any presenter call, including getDeviceInfo below.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)

        // acceptEvent receives the Bluetooth Notify events. onPause unregisters, and onResume and
        // onRestart register again only if not already registered, which keeps the registration
        // single.
        EventBus.getDefault().register(this)

        // Android 12 (API 31) and later need the Bluetooth scan and connect runtime permissions.
        // Earlier releases use fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chekPermission2()
        } else {
            chekPermission()
        }

        // A user id of 0 is the default when preferences hold none.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // The rest of the setup needs the device extra. initIntentData has already dereferenced
        // it.
        if (intent.getSerializableExtra("device") != null) {
            if (!Util.isEmpty(device!!.note)) {
                findViewById<TextView>(R.id.tv_title).text = device!!.note
            } else {
                findViewById<TextView>(R.id.tv_title).text = device!!.bluetooth
            }
            // The progress dialog is closed by showDeviceInfo or showError.
            showProgressDialog("")
            // Chinese locales get the identity-registration tile first. Its id 0 is routed by
            // dealAct.
            if (Util.isChinese(this)) {
                itemList!!.add(ItemBean("身份登记", R.mipmap.fuction_id, 0))
            }

            // Type 1001 from the intent starts on the record tab, and every other type starts on
            // the open tab.
            if (type == 1001) {
                chooseRecord()
                selectTab(2)
            } else {
                chooseOpen()
                selectTab(0)
            }


            // The reply arrives in showDeviceInfo, which builds the tile lists and pushes them to
            // the open tab.
            presenter1.getDeviceInfo(uid, device?.manage_id!!)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Leaving is blocked while open-log data is being written to the lock, that is, while
            // isLeaveAccess is false.
            if (!isLeaveAccess) {
                val toast = Toast.makeText(this, getString(R.string.sync_hint), Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            finish()
        }

        findViewById<LinearLayout>(R.id.fl_open).setOnClickListener {
            chooseOpen()
            selectTab(0)
        }

        findViewById<FrameLayout>(R.id.fl_function).setOnClickListener {
            // A frozen account gets a toast instead of the function tab. When is_admin is 1, the
            // toast also includes the administrator's phone number.
            if (isFrozen) {
                if (is_admin != 1) {
                    val toast =
                            Toast.makeText(this, getString(R.string.freeze1), Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    val toast = Toast.makeText(
                            this,
                            getString(R.string.freeze2) + " " + admin_mobile,
                            Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
                return@setOnClickListener
            }

            chooseFunction()
            selectTab(1)
        }

        findViewById<FrameLayout>(R.id.fl_record).setOnClickListener {
            chooseRecord()
            selectTab(2)
        }

    }

    /**
     * Gives the function tab the list for the current role. It assumes fFragment has already been
     * set by selectTab.
     */
    fun getItem() {
        if (is_admin == 0) {
            fFragment!!.setItem(itemList!!)
        } else {
            fFragment!!.setItem(adminList!!)
        }
    }

    /**
     * Does the same for the open tab. For ladder locks it then asks that tab for user info when
     * is_admin is 0, or for the ladder floors otherwise.
     */
    fun getItem2() {
        if (is_admin == 0) {
            bFragment!!.setItem(itemList!!)
        } else {
            bFragment!!.setItem(adminList!!)
        }
        // Ladder locks are those where initIntentData set isLadder from big_lock_type "05" or "5".
        if (isLadder == 1) {
            if (is_admin == 0) {
                bFragment?.getAdmin0UserInfo()
            } else {
                bFragment?.getLadder()
            }
        }
    }

    /**
     * Refreshes the open tab's image, notice and battery. Battery and type come from the intent
     * Device, not from deviceInfo.
     */
    fun getInfo() {
        LogUtil.i("api", "img1  $img  no1   $notice")

        bFragment!!.getShowInfo(img, notice, device!!.quantity.toFloat(), device!!.big_lock_type, device!!.accessControlOnline)
    }

    /**
     * Gets instances from the three factories and puts the chosen one into the container. A tab
     * value outside 0 to 2 commits a transaction with no replacement.
     */
    private fun selectTab(tab: Int) {
        selectTab = tab
        val tb = supportFragmentManager.beginTransaction()
        fFragment = FunctionFragment.getInstance()
        bFragment = BluetoothFragment.getInstance()
        rFragment = RecordFragment.getInstance()
        when (tab) {
            0 -> {
                tb.replace(R.id.frameLayout2, bFragment as Fragment)
            }
            1 -> {

                tb.replace(R.id.frameLayout2, fFragment as Fragment)
            }
            2 -> {
                tb.replace(R.id.frameLayout2, rFragment as Fragment)
            }
        }
        // commitAllowingStateLoss lets the switch go through even when called after the activity
        // state has been saved.
        tb.commitAllowingStateLoss()
    }

    /**
     * Android 12 and later path. It asks for Bluetooth scan and connect, or, when they are already
     * granted, makes sure GPS is on and then calls globalConnect.
     */
    fun chekPermission2() {
        if (!AndPermission.hasPermission(
                        this,
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT"
                )
        ) {
            // Once a denial has set LOC2, the request is not shown again. The type 0 dialog sends
            // the user to the app settings instead.
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                showPriDialog(0)
            } else {
                // An explanation dialog comes first. The request uses code 222, so the
                // @PermissionYes and @PermissionNo handlers below receive the result.
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@BluetoothActivity)
                                .requestCode(222)
                                .callback(this@BluetoothActivity)

                                .permission(
                                        "android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT"
                                )
                                .start()
                    }
                })
            }
        } else {
            // With GPS off, the user is sent to location settings with request code 1, and
            // onActivityResult reconnects on RESULT_OK.
            if (!checkGPSIsOpen()) {
                //没有打开则弹出对话框
                val builder = android.app.AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.hint))
                        .setMessage(getString(R.string.need_bluetooth_and_address))
                        .setNegativeButton(getString(R.string.cancel),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                        .setPositiveButton(getString(R.string.go_to_set),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        val intent = Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                        )
                                        startActivityForResult(
                                                intent,
                                                1
                                        )
                                    }
                                })
                        .setCancelable(false)
                        .show()
            } else {
                globalConnect()
            }
        }
    }

    /**
     * Only the GPS provider is checked, so location that runs on the network provider alone counts
     * as off.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    }

    /**
     * Grant handler for request 222, used by both permission paths. It records LOC and then
     * follows the same GPS check as chekPermission.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222")
        // Only LOC is written here. LOC2, which chekPermission2 reads, is set only by the deny
        // handler.
        UserPreference.putInt(UserPreference.LOC, 1)
        if (!checkGPSIsOpen()) {
            LogUtil.i("api", "3333333333333333")

            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                    .setPositiveButton(getString(R.string.go_to_set),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {

                                    dialog.dismiss()
                                    val intent = Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                    )
                                    startActivityForResult(
                                            intent,
                                            1
                                    )
                                }
                            })
                    .setCancelable(false)
                    .show()
        } else {
            LogUtil.i("api", "44444444444444444444")
            globalConnect()
        }
    }

    /**
     * Entry point for connecting. With no adapter it shows a toast, and with the adapter off it
     * shows the type 2 dialog. The first call only starts MyApp.checkBle, and later calls return
     * while that first scan is unresolved. Otherwise it tries MyApp.globalConnect and, on true,
     * reads the admin byte and sends any pending open.
     */
    fun globalConnect() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter == null) {
            LogUtil.i("api", "1111111111bbbbbb")
            val toast = Toast.makeText(
                    this,
                    getString(R.string.bluetooth_not_support),
                    Toast.LENGTH_SHORT
            )
            toast.show()

        } else if (bluetoothAdapter.state == BluetoothAdapter.STATE_OFF) {
            LogUtil.i("api", "2222222222222222bbbbbb")
            showPriDialog(2)
        } else {
            // isFirstScanning is cleared later by the scan, connect, open or notify events in
            // acceptEvent.
            if (!isQuantityGet) {
                isQuantityGet = true
                isFirstScanning = true
                MyApp.instance!!.checkBle(localClassName)
            } else {
                // Returning here means a tap made during the first scan only leaves isOpenClicked
                // set. The later connect event sends that open.
                if (isFirstScanning) {
                    return
                }
                // A true result is what lets the scan-record bytes of MyApp.globalLock be read
                // below.
                if (MyApp.instance!!.globalConnect(
                                mac,
                                localClassName
                        )
                ) {
                    // Byte 8 of the lock's advertised scan record becomes isHasAdmi, which is sent
                    // with the open request.
                    isHasAdmi = MyApp.globalLock!!.bledevice.scanRecord[8].toInt()
                    if (selectTab == 0) {
                        bFragment!!.showBluetooth(true)
                    }
                    // An open tapped before the connection existed is sent now. The flag is
                    // cleared so the open is not sent a second time.
                    if (isOpenClicked) {
                        isOpenClicked = false
                        presenter.openLock(
                                uid,
                                device!!.mac_id,
                                device!!.manage_id,
                                isHasAdmi,
                                deviceInfo!!.version
                        )
                    }
                }
            }
        }
    }

    /**
     * Deny handler for request 222. It sets both LOC and LOC2, so either permission path shows the
     * settings dialog next time instead of asking again.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.LOC, 1)
        UserPreference.putInt(UserPreference.LOC2, 1)
        LogUtil.i("api", "11111111111111")
    }

    /**
     * Request code 1 is shared by the location-settings and Bluetooth-enable intents. On RESULT_OK
     * the lock is connected directly through MyApp, not through globalConnect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                MyApp.instance!!.globalConnect(mac, localClassName)
            }
        }
    }

    /**
     * Variant of chekPermission2 for Android versions before 12. It uses fine location and the LOC
     * flag.
     */
    fun chekPermission() {
        if (!AndPermission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            // LOC is set by both the grant and deny handlers. So once any answer has been given
            // and the permission is still missing, the settings dialog replaces the request.
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                showPriDialog(0)
            } else {
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@BluetoothActivity)
                                .requestCode(222)
                                .callback(this@BluetoothActivity)
                                .permission("android.permission.ACCESS_FINE_LOCATION")
                                .start()
                    }
                })
            }
        } else {
            if (!checkGPSIsOpen()) {
                //没有打开则弹出对话框
                val builder = android.app.AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.hint))
                        .setMessage(getString(R.string.need_bluetooth_and_address))
                        .setNegativeButton(getString(R.string.cancel),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                        .setPositiveButton(getString(R.string.go_to_set),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        val intent = Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                        )
                                        startActivityForResult(
                                                intent,
                                                1
                                        )
                                    }
                                })
                        .setCancelable(false)
                        .show()
            } else {
                globalConnect()
            }
        }
    }


    /**
     * Builds state and both tile lists from the server's device info. It only appends, so callers
     * must clear the lists first or tiles repeat. Feature groups are chosen by the last character
     * of lock_type, in lower case.
     */
    override fun showDeviceInfo(info: DeviceInfo) {
        cancelProgressDialog()
        model = info.model
        isGatewayType = info.isGatewayType
        isLoraType = info.isLoraType

        is_admin = info.is_admin
        bFragment!!.showGateway()


        // Any is_update other than 0 shows the refresh control.
        isRefresh = info.is_update != 0
        if (selectTab == 0) {
            bFragment!!.showRefresh(isRefresh)
        }
        LogUtil.i("api", "1111")
        // For example, a lock_type ending in "A" gives "a", which falls in the password, card, and
        // face-and-hand groups.
        val type = info.lock_type.substring(info.lock_type.length - 1)
        val s = type.toLowerCase()
        deviceInfo = info
        lock_id = info.lock_id
        // The status reply arrives in showStatue, which sets isFrozen and admin_mobile.
        presenter5.getUserInfoByLockId(uid, lock_id)
        manage_id = deviceInfo!!.manage_id
        quan = info.quantity
        // The renew tile, id 2, is added only when both isShowRenew and is_renew are 1.
        if (info.isShowRenew == 1 && info.is_renew == 1) {
            itemList!!.add(ItemBean("续费", R.drawable.money, 2))
        }


        LogUtil.i("api", "1111")

        if (!Util.isEmpty(info.img)) {
            img = info.img
        }
        // Admin roles 1 and 2 get the authority tile (11) and the manage tile (16) at the head of
        // adminList.
        setAdd(info.is_admin == 1 || info.is_admin == 2)

        setManage(info.is_admin == 1 || info.is_admin == 2)


        // Password group. Admins get time-limited (13) and PIN (15) in adminList. Non-admins with
        // power_password 1 get time-limited (13) and PIN (5) in itemList. The
        // setTimelimited(false) and setPin(false) calls add nothing.
        when (s) {
            "2", "3", "4", "5", "9", "a" -> {

                p = 1

                if (info.is_admin == 1 || info.is_admin == 2) {
                    isPassAloowd = true
                    setTimelimited(true)
                    setPin(true)
                } else {
                    // For non-admins, power_password gates both the password tiles and, further
                    // down, the fingerprint tiles.
                    if (info.power_password == 1) {
                        var str = getString(R.string.time_limit_pin)

                        itemList!!.add(ItemBean(str, R.mipmap.fuction_timelimited, 13))


                        isPassAloowd = true
                        str = getString(R.string.pin)
                        itemList!!.add(ItemBean(str, R.mipmap.fuction_pin, 5))
                        setTimelimited(false)
                        setPin(false)
                    } else {
                        setTimelimited(false)
                        setPin(false)
                    }
                }
            }
            else -> {
                // A lock type outside this group sets noPassword to 0, which lock settings
                // receives as the pass extra.
                noPassword = 0
                setTimelimited(false)
                setPin(false)

            }
        }


        // Card group. Admins get card tile 14 in adminList. Non-admins with card_power 1 get tile
        // 14 in adminList and room-card tile 4 in itemList.
        when (s) {
            "4", "5", "6", "8", "9", "a" -> {
                c = 1
                if (info.is_admin == 1 || info.is_admin == 2) {
                    setCard(true)
                } else {
                    // card_power is read only for non-admins.
                    if (info.card_power == 1) {
                        setCard(true)
                        var room_card = getString(R.string.room_card)
                        itemList!!.add(
                                ItemBean(
                                        room_card,
                                        R.mipmap.fuction_card,
                                        4
                                )
                        )
                    } else {
                        setCard(false)
                    }

                }
            }
            else -> {
                setCard(false)
            }
        }

        // Fingerprint group. Admins get tile 12 in adminList. Non-admins with power_password 1 get
        // tile 12 in both lists.
        when (s) {
            "3", "5", "7", "8", "9" -> {
                f = 1
                if (info.is_admin == 1 || info.is_admin == 2) {
                    setFingerprint(true)
                } else {
                    if (info.power_password == 1) {
                        setFingerprint(true)
                        var room_card = getString(R.string.finger_manage)
                        itemList!!.add(
                                ItemBean(
                                        room_card,
                                        R.mipmap.fuction_fingerprint,
                                        12
                                )
                        )
                    } else {
                        setFingerprint(false)
                    }

                }
            }
            else -> {
                setFingerprint(false)
            }
        }



        // Types "a" and "9" add face (23) and hand (24) to adminList for every role.
        when (s) {
            "a", "9" -> {
                var room_card = getString(R.string.face_manage)
                adminList!!.add(
                    ItemBean(
                        room_card,
                        R.mipmap.scan_face,
                        23
                    )
                )
                room_card = getString(R.string.hand_manage)
                adminList!!.add(
                    ItemBean(
                        room_card,
                        R.mipmap.f_hand,
                        24
                    )
                )
            }
        }

        // An empty notice in the reply keeps the previous value.
        if (!Util.isEmpty(info.notice)) {
            notice = info.notice
        }


        // Record (17) and settings (18) close adminList, and itemList gets settings 18, record 6
        // and message 9. For example, a type ending in 5 with is_admin 1 gives adminList 11, 16,
        // 13, 15, 14, 12, 17, 18 and sets p, c and f to 1.
        setRecord(true)
        setSet(true)


        var pin_record = getString(R.string.pin_record)
        itemList!!.add(ItemBean(pin_record, R.mipmap.fuction_record, 6))
        var message = getString(R.string.message)
        itemList!!.add(ItemBean(message, R.mipmap.function_message2, 9))



        LogUtil.i("api", "admin=============-----------============" + info.is_admin)
        if (selectTab == 0) {
            LogUtil.i("api", "img12  " + img + "  no1   " + notice)
            // The values here come from the intent Device, not from the reply just stored.
            bFragment!!.getShowInfo(img, notice, device!!.quantity.toFloat(), device!!.big_lock_type, device!!.accessControlOnline)
        }
        LogUtil.i("api", "st === $selectTab")

        // The lists are complete at this point, so they are pushed to the open tab, and ladder
        // locks load their floor or user data.
        getItem2()


        // Runs only after getNewBat. It pushes the fresh battery value to the open tab once.
        if (isBleFragNeedRefreshBat) {
            isBleFragNeedRefreshBat = false
            if (bFragment != null) {
                val quantity = deviceInfo!!.quantity
                bFragment!!.showElc(quantity, device!!.big_lock_type, device!!.accessControlOnline)
            }
        }
    }

    /**
     * Adds settings tile 18 to both lists. dealAct routes it to setClick.
     */
    private fun setSet(clickAble: Boolean) {
        if (clickAble) {
            var lock_set = getString(R.string.lock_set)
            adminList!!.add(ItemBean(lock_set, R.mipmap.fuction_set, 18))
            lock_set = getString(R.string.lock_set)
            itemList!!.add(ItemBean(lock_set, R.mipmap.fuction_set, 18))
        }
    }

    /**
     * Opens lock settings with the device fields. Setting isNeed to false keeps the connection
     * alive through onStop.
     */
    private fun setClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putString("mac_id", device!!.mac_id)
        bundle.putString("pwd", deviceInfo!!.password)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("pass", noPassword)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        if (!Util.isEmpty(deviceInfo!!.note)) {
            bundle.putString("note", deviceInfo!!.note)
        }
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("img", deviceInfo!!.img)
        bundle.putString("room_category_name", deviceInfo!!.room_category_name)
        bundle.putString("mobile", deviceInfo!!.mobile)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("cover", deviceInfo!!.cover)
        bundle.putString("desc", deviceInfo!!.room_desc)
        bundle.putString("version", deviceInfo!!.firmware_version)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("islora", isLoraType.toString())
        bundle.putString("lora", deviceInfo!!.lora_id)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("isLadder", isLadder)
        bundle.putString("model", device!!.firmware_model)

        goPage(LockSettingActivity::class.java, bundle)
    }

    /**
     * Authority tile 11, admin list only.
     */
    fun setAdd(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.authority)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_add, 11))
        }
    }

    /**
     * Opens phone authority with the lock id and the p, c and f values. These are non-null because
     * they start at 0.
     */
    private fun addClick() {
        val bundle = Bundle()
        bundle.putInt("id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("isLadder", isLadder)
        goPage(PhoneAuthorityActivity::class.java, bundle)
    }

    /**
     * Manage tile 16, admin list only.
     */
    fun setManage(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.authority_manage)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_manage, 16))
        }
    }

    /**
     * Opens user management with the same feature values plus the current is_admin.
     */
    private fun manageClick() {
        val bundle = Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)
        bundle.putInt("admin", is_admin)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("isLadder", isLadder)
        goPage(UserManageActivity::class.java, bundle)
    }

    /**
     * Fingerprint tile 12 in adminList. Non-admins get a second tile 12 in itemList from
     * showDeviceInfo.
     */
    private fun setFingerprint(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.finger_print)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_fingerprint, 12))
        }
    }

    /**
     * Opens fingerprint management, which ids 3 and 12 both reach.
     */
    private fun fingerprintClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putInt("isAdmin", deviceInfo!!.is_admin)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(FingerPrintManageActivity::class.java, bundle)
    }

    /**
     * Card tile 14 in adminList. Id 4 in itemList reaches the same launcher.
     */
    fun setCard(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.room_card)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_card, 14))
        }
    }

    /**
     * Opens card management with the ids and every lock-kind flag. The gateway and online flags go
     * in as ints.
     */
    private fun cardClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("manage_uid", deviceInfo!!.manage_uid)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("isGate", isGatewayType)
        bundle.putInt("isWifi", isAccessControlOnline)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("isLadder", isLadder)
        goPage(CardManagerActivity::class.java, bundle)
    }

    /**
     * PIN tile 15 in adminList. Id 5 in itemList reaches the same launcher.
     */
    fun setPin(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.pin)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_pin, 15))
        }
    }

    /**
     * Passes the whole Device as a serializable, plus the ids and the lock-kind flags.
     */
    private fun pinClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putSerializable("device", device)
        bundle.putInt("id", device!!.manage_id)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway", isGatewayType)
        bundle.putInt("isWifi", isAccessControlOnline)
        bundle.putInt("isAccessControl", isAccessControl)
        LogUtil.i("api", "gggg ==== " + isGatewayType)
        goPage(PinManageActivity::class.java, bundle)
    }

    /**
     * Record tile 17 in adminList. Id 6 in itemList reaches the same launcher.
     */
    fun setRecord(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.pin_record)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_record, 17))
        }
    }

    /**
     * Opens the lock record page with the ids and the p, f and c values. isLadder is passed under
     * the key isLdder.
     */
    private fun recordClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        bundle.putInt("p", p!!)
        bundle.putInt("f", f!!)
        bundle.putInt("c", c!!)
        bundle.putInt("admin", deviceInfo!!.is_admin)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("isLdder", isLadder)
        goPage(LockRecordActivity::class.java, bundle)
    }

    /**
     * Time-limited tile 13 in adminList. Non-admins with power_password 1 get a tile 13 in
     * itemList.
     */
    fun setTimelimited(clickAble: Boolean) {
        if (clickAble) {
            var str = getString(R.string.time_limit_pin)
            adminList!!.add(ItemBean(str, R.mipmap.fuction_timelimited, 13))
        }
    }

    /**
     * Opens the time-limited password page with the lock's name, group and notice from deviceInfo.
     */
    private fun timelimitedClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("isAdmin", is_admin)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway", isGatewayType)
        bundle.putInt("isWifi", isAccessControlOnline)
        bundle.putInt("isAccessControl", isAccessControl)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lock_name", deviceInfo!!.note)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("group", deviceInfo!!.room_category_name)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(LimitPswdActivity::class.java, bundle)
    }


    /**
     * Lock id from the intent Device, not from deviceInfo.
     */
    fun getLockId(): Int {
        return device!!.lock_id
    }

    /**
     * Clears outFlag, registers again for the events that onPause dropped, and loads a new banner
     * ad.
     */
    override fun onResume() {
        super.onResume()
        outFlag = false
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        showAd()
    }


    /**
     * Runs when coming back from a sub-page. It restores isNeed, empties the tile lists before the
     * device info reload, unblocks leaving and resets the open-tab hint.
     */
    override fun onRestart() {
        super.onRestart()

        isNeed = true
        // Clearing the lists here is needed because showDeviceInfo only appends to them.
        itemList!!.clear()
        adminList!!.clear()
        fullList!!.clear()
        outFlag = false
        isLeaveAccess = true
        bFragment?.setHint(getString(R.string.touch_to_open))
        getInfo()

        // A floor choice still pending when the sub-page opened is marked failed.
        if (chooseLadder != -1) {
            bFragment?.updateLadder(chooseLadder, false)
            chooseLadder = -1
        }

        if (Util.isChinese(this)) {
            itemList!!.add(ItemBean("身份登记", R.mipmap.fuction_id, 0))
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }


        // With Bluetooth on, a false connect result shows the disconnected state on the open tab.
        if (BleManager.getInstance().isBlueEnable()) {
            if (!MyApp.instance!!.globalConnect(mac, localClassName)) if (selectTab == 0) {
                bFragment!!.showBluetooth(false)
            }
        }
        // The reply rebuilds the lists through showDeviceInfo. The progress dialog stays up until
        // that reply or an error arrives.
        presenter1.getDeviceInfo(uid, device?.manage_id!!)
        showProgressDialog("")
    }

    /**
     * Reloads device info with cleared lists and marks the battery for refresh when the reply
     * arrives.
     */
    fun getNewBat() {
        itemList!!.clear()
        adminList!!.clear()
        fullList!!.clear()
        isBleFragNeedRefreshBat = true
        if (Util.isChinese(this)) {
            itemList!!.add(ItemBean("身份登记", R.mipmap.fuction_id, 0))
        }

        presenter1.getDeviceInfo(uid, device?.manage_id!!)
    }

    /**
     * Disconnects only when no sub-page was opened through dealAct or a launcher. Those clear
     * isNeed so the connection stays up for the sub-page.
     */
    override fun onStop() {
        super.onStop()
        LogUtil.i("api", "code =  ----------  $isNeed")
        if (isNeed) {
            MyApp.instance!!.cancelScanBle()
            MyApp.instance!!.disConnectBle()
        }
    }

    /**
     * Also stops the voice playback service and unregisters from EventBus. Notify events posted
     * while paused are therefore not handled here.
     */
    override fun onPause() {
        super.onPause()
        // Makes late server and TCP callbacks return early until onResume clears the flag.
        outFlag = true
        stopService(Intent(this, VoicePlayService::class.java))
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    /**
     * Highlights the open tab and dims the other two. chooseFunction and chooseRecord do the same
     * for their own tabs.
     */
    fun chooseOpen() {
        findViewById<TextView>(R.id.tv_open).setTextColor(resources.getColor(R.color.main_color3))
        findViewById<ImageView>(R.id.iv_open1).setImageResource(R.drawable.tab11)


        findViewById<TextView>(R.id.tv_function).setTextColor(
                resources.getColor(
                        R.color.line_color_bb
                )
        )
        findViewById<ImageView>(R.id.iv_function).setImageResource(R.drawable.tab22_p)


        findViewById<TextView>(R.id.tv_record).setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<ImageView>(R.id.iv_record).setImageResource(R.drawable.tab33_g)
    }

    fun chooseFunction() {
        findViewById<TextView>(R.id.tv_open).setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<ImageView>(R.id.iv_open1).setImageResource(R.drawable.tab11_p)


        findViewById<TextView>(R.id.tv_function).setTextColor(resources.getColor(R.color.main_color3))
        findViewById<ImageView>(R.id.iv_function).setImageResource(R.drawable.tab22)


        findViewById<TextView>(R.id.tv_record).setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<ImageView>(R.id.iv_record).setImageResource(R.drawable.tab33_g)
    }

    fun chooseRecord() {
        findViewById<TextView>(R.id.tv_open).setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<ImageView>(R.id.iv_open1).setImageResource(R.drawable.tab11_p)


        findViewById<TextView>(R.id.tv_function).setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<ImageView>(R.id.iv_function).setImageResource(R.drawable.tab22_p)


        findViewById<TextView>(R.id.tv_record).setTextColor(resources.getColor(R.color.main_color3))
        findViewById<ImageView>(R.id.iv_record).setImageResource(R.drawable.tab33)
    }


    /**
     * Tap handler from the open tab. With isHasAdmi known, the server is asked for the open
     * commands at once. Otherwise the open is remembered and a connection started, and
     * globalConnect or BLE_CONNECT_SUC sends the request later.
     */
    fun openLock() {
        LogUtil.i("api", "c==" + click + " e===" + enablaClick + "  s === " + selectTab + "  is === " + isHasAdmi)
        if (!click) {
            if (enablaClick) {
                if (selectTab == 0) {
                    bFragment!!.showOpen()
                }
                // isHasAdmi leaves -1 only after a connection has read the scan record or a
                // success frame has set it.
                if (isHasAdmi != -1) {
                    presenter.openLock(
                            uid,
                            device!!.mac_id,
                            device!!.manage_id,
                            isHasAdmi,
                            deviceInfo!!.version
                    )
                } else {
                    isOpenClicked = true
                    globalConnect()
                }

            }
        }
    }

    /**
     * Floor request for ladder locks. It passes 1 in the admin-flag position and adds the floor
     * string to the usual open parameters.
     */
    fun openLockFloor2(floor:String) {
        presenter.openLockFloor(
            uid,
            device!!.mac_id,
            device!!.manage_id,
            1,
            deviceInfo!!.version,
            floor
        )
    }


    /**
     * Marks an open as pending, so the next connection through globalConnect or BLE_CONNECT_SUC
     * sends it.
     */
    fun setOpen() {
        isOpenClicked = true
    }

    /**
     * Handles the Bluetooth events that MyApp posts, on the main thread. Events tagged with
     * another screen's class name are dropped, so a previous page's results do not drive this one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events with no class name are handled by every subscriber.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                LogUtil.i(
                        "api",
                        "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(
                                notify
                        )
                )
                return
            }
        }

        when (notify.type) {
            // Bluetooth is usable: scan for this mac unless a scan is already running.
            Constants.BLE_SPPORT -> {
                LogUtil.i("api", "mac2 = $mac")
                LogUtil.i("device", "1")
                if (BleManager.getInstance().scanSate != BleScanState.STATE_SCANNING) {
                    LogUtil.i("api", "-------2222222222222222244444444444------------")
                    MyApp.instance!!.startScanBle(mac, localClassName)
                }
            }
            // Bluetooth is unsupported: reset the open tab, mark any floor choice failed and show
            // a toast.
            Constants.BLE_UNSPPORTS -> {
                if (selectTab == 0) {
                    bFragment!!.endOpen()
                    showSingle()
                    bFragment!!.refresh(R.drawable.tab1_denied, false)
                    bFragment!!.setHint(getString(R.string.bluetooth_not_support))

                    if (chooseLadder != -1) {
                        bFragment!!.updateLadder(chooseLadder, false)
                        chooseLadder = -1
                    }
                }
                cancelProgressDialog()
                val toast = Toast.makeText(
                        this,
                        getString(R.string.bluetooth_not_support),
                        Toast.LENGTH_SHORT
                )
                toast.show()
                click = false
            }
            // The scan did not find the lock. All connections are dropped and the first scan ends,
            // so globalConnect can proceed next time. The failure UI shows only for a tapped open.
            Constants.BLE_SCAN_FAIL -> {
                isScaning = false
                click = false
                cancelProgressDialog()
                BleManager.getInstance().disconnectAllDevice()
                LogUtil.i("api", "scan_fail-----$historyId")
                isFirstScanning = false
                if (selectTab == 0) {
                    if (isOpenClicked) {
                        bFragment!!.setHint(getString(R.string.davice_not_find))
                        bFragment!!.refresh(R.drawable.tab1_denied, false)
                        bFragment!!.endOpen()
                        showPriDialog(1)
                        showSingle()

                        if (chooseLadder != -1) {
                            bFragment!!.updateLadder(chooseLadder, false)
                            chooseLadder = -1
                        }
                    }
                }

                // A known history id is reported as failed with an empty battery string, because
                // nothing was read from the lock.
                if (historyId != -1) {
                    presenter.openNotify(
                            uid, device!!.mac_id, historyId, 0, ""
                    )
                }
            }
            // The scan found the lock. The connect result follows as a separate event.
            Constants.BLE_SCAN_SUCCESS -> {
                isScaning = false
                isFirstScanning = false
                LogUtil.i("api", "is === " + isHasAdmi + "  is === " + isOpenClicked)
            }

            // Connected: enable notifications, read the admin byte and send any pending open
            // request. Commands from lockOpen that arrived before the connection are written now,
            // with battery text from byte 7 of the scan record.
            Constants.BLE_CONNECT_SUC -> {
                isFirstScanning = false
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                isHasAdmi = MyApp.globalLock!!.bledevice.scanRecord[8].toInt()
                if (isOpenClicked) {
                    isOpenClicked = false
                    presenter.openLock(
                            uid, device!!.mac_id, device!!.manage_id, isHasAdmi,
                            deviceInfo!!.version
                    )
                }
                if (selectTab == 0) {
                    bFragment!!.showBluetooth(true)
                }
                if (paraList!!.isNotEmpty()) {
                    // Waits 300 ms on the main thread before writing the queued commands.
                    Thread.sleep(300)
                    val qued = MyApp.globalLock!!.bledevice.scanRecord[7]
                    quantity = df.format(qued / 100f)
                    LogUtil.i("api", "qued = " + qued + " quantity = " + quantity)
                    MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice, paraList)
                    paraList!!.clear()
                }
            }
            // A connect failure matters only with an open pending or commands queued. A known
            // history id is reported failed with the last battery text. Otherwise a floor choice
            // is marked failed.
            Constants.BLE_CONNECT_FAIL -> {

                isFirstScanning = false
                LogUtil.i("api_device","is == ${isOpenClicked}  id === ${historyId}  s == ${selectTab}")
                if (isOpenClicked || !paraList.isNullOrEmpty()) {
                    if (selectTab == 0) {
                        bFragment!!.showBluetooth(false)
                    }
                    if (selectTab == 0) {
                        bFragment!!.endOpen()
                        bFragment!!.refresh(R.drawable.tab1_denied, true)
                        showPriDialog(1)
                        showSingle()
                    }

                    click = false

                    if (historyId != -1) {
                        if (selectTab == 0) {
                            bFragment!!.setHint(getString(R.string.coonect_fail_retry))
                        }
                        presenter.openNotify(
                                uid, device!!.mac_id, historyId, 0, quantity!!
                        )
                    } else {
                        if (chooseLadder != -1) {
                            bFragment!!.updateLadder(chooseLadder, false)
                            chooseLadder = -1
                        }
                    }
                }
            }
            // On disconnect, leaving is allowed again and the hint resets, even if a log sync had
            // been holding the screen.
            Constants.BLE_CONNECT_DISCON -> {
                isFirstScanning = false
                LogUtil.i("api_device", "dis-----" + selectTab)

                if (selectTab == 0) {
                    bFragment!!.showBluetooth(false)
                }
                isLeaveAccess = true
                if (bFragment != null)
                    bFragment!!.setHint(getString(R.string.touch_to_open))
                click = false
            }
            // Counted only once the last packet is written, that is, when currentPro equals
            // totalPro.
            Constants.BLE_OPEN_SUCCESS -> {
                isFirstScanning = false
                if (notify.currentPro == notify.totalPro) {
                    openCount++
                    click = false
                }
            }
            Constants.BLE_OPEN_FAIL -> {
                isFirstScanning = false
                click = false

                if (historyId != -1) {
                    if (selectTab == 0) {
                        bFragment!!.endOpen()



                        showSingle()
                    }
                    presenter.openNotify(
                            uid, device!!.mac_id, historyId, 0, quantity!!
                    )
                    if (selectTab == 0) {
                        bFragment!!.setHint(getString(R.string.open_lock_fail))
                        bFragment!!.refresh(R.drawable.tab1_denied, false)
                        showPriDialog(1)
                    }
                }
            }
            Constants.BLE_REQUEST_DATA_SUC -> {
            }
            Constants.BLE_REQUEST_DATA_FAIL -> {
            }
            Constants.BLE_NOTIFY_FAIL -> {
                isFirstScanning = false
                cancelProgressDialog()
            }
            Constants.BLE_UPDATE_ADMIN_PAS_SUC -> LogUtil.i("api", "----------suc1-----------")
            Constants.BLE_UPDATE_ADMIN_PAS_FAIL -> LogUtil.i("api", "----------fail1-----------")
            // Manager sync writes one item per round. sync sends item 0 with order 1, and each
            // final-packet success increments order and, after 1 second, writes item order-1. When
            // order equals the size, the server is told and the open logs are fetched. Example
            // with 3 items: items 0, 1 and 2 are written, then syncNotify runs at order 3.
            Constants.BLE_SYNC_MANAGER_SUC -> {
                LogUtil.i("api", "----------suc2----------")

                if (notify.currentPro == notify.totalPro) {
                    if (order == overLengthList!!.size) {
                        LogUtil.i("api", "o ====== $order size ====== ${overLengthList!!.size}")
                        presenter3.syncNotify(uid, deviceInfo!!.lock_id.toString())
                    }
                    if (overLengthList!!.size > 0) {
                        if (order < overLengthList!!.size) {
                            order++
                            info!!.clear()
                            info!!.add(overLengthList!![order - 1])
                            Thread.sleep(1000)
                            MyApp.instance!!.writeIntoDevice(
                                    MyApp.globalLock!!.bledevice,
                                    info!!,
                                    Constants.BLE_SYNC_MANAGER_SUC,
                                    Constants.BLE_SYNC_MANAGER_FAIL
                            )
                            return
                        }
                    }

                    order++
                    isAdminSync = 1
                    getOpenLog()
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> {
                LogUtil.i("api", "----------fail2-----------")
            }
            // Notify frame from the lock, turned into hex for comparison and parsing.
            Constants.BLE_NOTIFY_DATA -> {
                isFirstScanning = false
                val data = notify.byteData!!
                val ble = ByteTool.bytesToHex(data)
                LogUtil.i("api", "ble = $ble ${ble.length}  $dataLength , isO == $isOpenEnd isla == ${isSetLadder}  hid == ${historyId}")
                // After showOpenResult (isOpenEnd true), frames are ladder replies or open-log
                // data. Before it, they are the reply to the open command.
                if (isOpenEnd) {
                    if (isSetLadder) {
                        // During a ladder write, this fixed frame marks the chosen floor as set,
                        // and any other frame marks it as failed.
                        if (ble == "4c000b020a0103020067a9") {
                            if (chooseLadder != -1) {
                                bFragment!!.updateLadder(chooseLadder, true)
                                chooseLadder = -1
                            }
                        } else {
                            if (chooseLadder != -1) {
                                bFragment!!.updateLadder(chooseLadder, false)
                                chooseLadder = -1
                            }
                        }
                    } else {
                        // Open-log replies arrive in chunks. BLE_NOTIFY_SUC primes dataLength to
                        // 40 hex chars (20 bytes). Each chunk of at least that length is appended
                        // and sets the new length. The first shorter chunk, or one that completes
                        // the length the frame's header gives, is appended as the last one, and
                        // then the whole string is parsed. Example: 40 + 40 + 18 hex
                        // chars give one 98-char message.
                        if (ble.length < dataLength || ProtocalUtils.parse16ToObject(result + ble).bleEnd) {
                            result = result + ByteTool.bytesToHex(data)

                            val parameters = ProtocalUtils.parse16ToObject(result)
                            LogUtil.i("api_notify", "result = $result")
                            result = ""
                            val parametersMap = parameters.mapStr
                            // Key 1a of the parsed frame holds the log payload, which is uploaded
                            // with syncOpenLog. Frames without that key are dropped after the
                            // buffer resets.
                            if (parametersMap!!["1a"] != null) {
                                val value = parametersMap["1a"]
                                LogUtil.i("api_notify", "value = $value")
                                presenter2.syncOpenLog(uid, device!!.mac_id!!, value!!)
                            }
                        } else {
                            dataLength = ble.length
                            result += ByteTool.bytesToHex(data)
                        }
                    }
                } else {
                    // The fixed success frame shows the success UI and sets isHasAdmi to 1. With a
                    // history id, it also sets isOpenSuccess, which stops the delayed failure
                    // check, and reports success with the battery text.
                    if (ble == "4c000b020a0103020067a9") {
                        bFragment!!.endOpen()
                        bFragment!!.refresh(R.drawable.right, false)
                        isHasAdmi = 1
                        if (historyId != -1) {
                            isOpenSuccess = true

                            if (selectTab == 0) {
                                bFragment!!.setHint(getString(R.string.open_lock_success))
                            }
                            presenter.openNotify(
                                    uid, device!!.mac_id, historyId, 1, quantity!!
                            )
                        }
                    }
                }

                // A second fixed frame is checked in either phase and is treated as an open
                // failure. It is reported with status 0 only while the open tab is showing.
                if (ble == "4c000e020a02030201030b8531e7") {
                    click = false

                    if (historyId != -1) {
                        if (selectTab == 0) {
                            bFragment!!.endOpen()

                            showSingle()


                            presenter.openNotify(
                                    uid,
                                    device!!.mac_id,
                                    historyId,
                                    0,
                                    quantity!!
                            )
                            bFragment!!.setHint(getString(R.string.open_lock_fail))
                            bFragment!!.refresh(R.drawable.tab1_denied, false)
                            showPriDialog(1)
                        }
                    }
                }
            }
            // Notifications are enabled. The chunk buffer resets, with a 40-character threshold
            // for the first chunk. With an open pending and a history id, the delayed failure
            // check is armed.
            Constants.BLE_NOTIFY_SUC -> {
                isFirstScanning = false
                result = ""
                dataLength = 40
                LogUtil.i("api_device", "1--$isOpenEnd----$isOpenSuccess---")
                if (!isOpenEnd) {
                    if (historyId != -1) {
                        // report a failure if no success reply arrived within failDelayTime
                        findViewById<ImageView>(R.id.iv_back).postDelayed({
                            LogUtil.i("api_device", "1--$isOpenEnd----$isOpenSuccess---")
                            if (!isOpenSuccess) {
                                // The check also does nothing if showOpenResult ran during the
                                // wait.
                                if (!isOpenEnd) {



                                    if (selectTab == 0) {
                                        bFragment!!.endOpen()
                                        showSingle()
                                    }


                                    presenter.openNotify(
                                            uid,
                                            device!!.mac_id,
                                            historyId,
                                            0,
                                            quantity!!
                                    )
                                    if (selectTab == 0) {
                                        bFragment!!.setHint(getString(R.string.open_lock_fail))
                                        bFragment!!.refresh(R.drawable.tab1_denied, false)
                                        showPriDialog(1)
                                    }
                                }
                            }
                        }, failDelayTime)
                    }
                }
            }
        }
    }


    /**
     * Chooses the on/off byte of the floor command: LADDER_OPEN gives "01" and LADDER_CLOSE gives
     * "00".
     */
    var ladderOptType = OptType.LADDER_OPEN

    enum class OptType {
        LADDER_OPEN, LADDER_CLOSE

    }


    /**
     * False from lockOpen until showOpenResult. acceptEvent uses it to decide how each notify
     * frame is read.
     */
    var isOpenEnd = true

    /**
     * An open was requested while no connection or admin byte was known. It is cleared when the
     * request is actually sent.
     */
    var isOpenClicked = false


    /**
     * Shared dialog. Type 0 is permission, and confirm opens app settings. Type 1 is open failed,
     * and Retry opens Bluetooth settings. Type 4 is a remote failure with fixed text, and confirm
     * closes it. Any other type, such as 2, means Bluetooth is off, and confirm asks to enable it.
     */
    fun showPriDialog(type: Int) {
        val build = AlertDialog.Builder(this, R.style.TransparentDialog)
        val dialog = build.create()
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_layout_retry, null)
        val fl_sure = view.findViewById<TextView>(R.id.fl_sure)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        val tv_content = view.findViewById<TextView>(R.id.tv_content)
        fl_sure.text = when (type) {
            1 -> getText(R.string.retry)
            else -> getText(R.string.sure)
        }
        tv_title.text = when (type) {
            1 -> getString(R.string.open_fail_title)
            0 -> getText(R.string.pri_title)
            4 -> "远程开锁失败"
            else -> getString(R.string.disable_title)
        }
        tv_content.text = when (type) {
            1 -> getString(R.string.open_fail_hint)
            0 -> getText(R.string.pri_hint)
            4 -> "开锁失败，请稍后重试"
            else -> getString(R.string.disable_hint)
        }
        tv_cancel.setOnClickListener { dialog.dismiss() }
        fl_sure.setOnClickListener {
            when (type) {
                0 -> {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
                1 -> {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                4 -> dialog.dismiss()
                else -> {
                    // The enable request goes out only if the permissions for this Android version
                    // are already held. Otherwise confirm just closes the dialog.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if (AndPermission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                            setBleOn()
                        }
                    } else {
                        if (AndPermission.hasPermission(
                                        this,
                                        "android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT"
                                )
                        ) {
                            setBleOn()
                        }
                    }
                }
            }
            // Every confirm path ends by closing the dialog.
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }


    /**
     * System Bluetooth enable request with code 1, after which onActivityResult connects on
     * RESULT_OK. Exceptions are only printed.
     */
    fun setBleOn() {
        try {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Routes a tile id from itemList or adminList. It is blocked while a log sync holds the screen
     * or the account is frozen. Otherwise it clears isNeed so the connection stays up while the
     * sub-page is open.
     */
    fun dealAct(actType: Int) {

        if (!isLeaveAccess) {
            val toast = Toast.makeText(this, getString(R.string.sync_hint), Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        if (isFrozen) {
            if (is_admin != 1) {
                val toast = Toast.makeText(this, getString(R.string.freeze1), Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(
                        this,
                        getString(R.string.freeze2) + " " + admin_mobile,
                        Toast.LENGTH_SHORT
                )
                toast.show()
            }
            return
        }

        isNeed = false

        when (actType) {
            0 -> {
                // Identity: phones with NFC and no saved auth (ISAUTH 0) go to ID-card reading.
                // All others set the face config first and go to identity authentication.
                val ok = UserPreference.getInt(UserPreference.ISAUTH, 0)
                if (NfcUtil.hasNfc(this) && ok == 0) {
                    val phoneNo = UserPreference.getString(UserPreference.MOBILE, "")
                    val bundle = Bundle()
                    bundle.putString("phone", phoneNo)
                    goPage(IdCardActivity::class.java, bundle)
                } else {
                    MyApp.instance!!.setFaceConfig()
                    goPage(IdentityAuthenActivity::class.java)
                }
            }
            1 -> {
                goPage(BreakfastActivity::class.java)
            }
            2 -> {
                val i = Intent(this, ReNewActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("manage", manage_id)
                bundle.putInt("lock", lock_id)
                i.putExtras(bundle)
                startActivity(i)
            }
            // Several ids share a launcher: 3 and 12, 4 and 14, 5 and 15, 6 and 17.
            3 -> {
                fingerprintClick()
            }
            4 -> {
                cardClick()
            }
            5 -> {
                pinClick()
            }
            6 -> {
                recordClick()
            }
            // Ids 7 and 19 both open device info for a result with REQUEST_STRING. Only 19 checks
            // that deviceInfo has loaded.
            7 -> {
                val i = Intent(this, DeviceInfoActivity::class.java)
                val bundle = Bundle()
                if (!Util.isEmpty(deviceInfo!!.note)) {
                    bundle.putString("note", deviceInfo!!.note)
                }
                bundle.putInt("is_admin", deviceInfo!!.is_admin)
                bundle.putString("notice", deviceInfo!!.notice)
                bundle.putString("bluetooth", deviceInfo!!.bluetooth)
                bundle.putString("img", deviceInfo!!.img)
                bundle.putString("room_category_name", deviceInfo!!.room_category_name)
                bundle.putString("mac_id", deviceInfo!!.mac_id)
                bundle.putString("mobile", deviceInfo!!.mobile)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putString("cover", deviceInfo!!.cover)
                bundle.putString("desc", deviceInfo!!.room_desc)
                i.putExtras(bundle)
                startActivityForResult(i, Constants.REQUEST_STRING)
            }
            // Self check-out gets the manage status from the intent Device and the ids from
            // deviceInfo.
            8 -> {
                val bundle = Bundle()
                bundle.putInt("auth", device!!.manageStatus)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putInt("lock_id", deviceInfo!!.lock_id)

                goPage(SelfCheckOutActivity::class.java, bundle)
            }
            9 -> {
                val intent = Intent(this, NoticeSetActivity::class.java)
                intent.putExtra("type", 9)
                intent.putExtra("id", device!!.lock_id)
                intent.putExtra("data", "")
                startActivity(intent)
            }
            11 -> {
                addClick()
            }
            12 -> {
                fingerprintClick()
            }
            13 -> {
                timelimitedClick()
            }
            14 -> {
                cardClick()
            }
            15 -> {
                pinClick()
            }
            16 -> {
                manageClick()
            }
            17 -> {
                recordClick()
            }
            18 -> {
                setClick()
            }
            19 -> {
                if (deviceInfo != null) {
                    val i = Intent(this, DeviceInfoActivity::class.java)
                    val bundle = Bundle()
                    if (!Util.isEmpty(deviceInfo!!.note)) {
                        bundle.putString("note", deviceInfo!!.note)
                    }
                    bundle.putInt("is_admin", deviceInfo!!.is_admin)
                    bundle.putString("notice", deviceInfo!!.notice)
                    bundle.putString("bluetooth", deviceInfo!!.bluetooth)
                    bundle.putString("img", deviceInfo!!.img)
                    bundle.putString("room_category_name", deviceInfo!!.room_category_name)
                    bundle.putString("mac_id", deviceInfo!!.mac_id)
                    bundle.putString("mobile", deviceInfo!!.mobile)
                    bundle.putInt("manage_id", deviceInfo!!.manage_id)
                    bundle.putString("cover", deviceInfo!!.cover)
                    bundle.putString("desc", deviceInfo!!.room_desc)
                    i.putExtras(bundle)
                    startActivityForResult(i, Constants.REQUEST_STRING)
                }
            }
            20 -> {
                val bundle = Bundle()
                bundle.putString("mac", device!!.mac_id)
                bundle.putInt("lock", device!!.lock_id)
                bundle.putString("bluetooth", device!!.bluetooth)
                bundle.putString("type", device!!.big_lock_type)
                goPage(WifiActivity::class.java, bundle)
            }
            21 -> {
                val bundle = Bundle()
                bundle.putInt("lock", device!!.lock_id)
                bundle.putString("mac", device!!.mac_id)
                goPage(RemoteActivity::class.java, bundle)
            }
            22 -> {
                goPage(FingerActivity::class.java)
            }
            // The face page receives the lock's feature_version along with the ids and the type
            // flags.
            23 -> {
                val bundle = Bundle()
                bundle.putString("mac", device!!.mac_id)
                bundle.putInt("version", deviceInfo!!.feature_version)
                bundle.putInt("id", device?.lock_id!!)
                bundle.putString("lora", isLoraType.toString())
                bundle.putInt("isGate", isGatewayType)
                bundle.putString("bluetooth", deviceInfo!!.bluetooth)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                goPage(FaceActivity::class.java, bundle)
            }
            24 -> {
                val bundle = Bundle()
                bundle.putString("mac", device!!.mac_id)
                bundle.putString("lora", isLoraType.toString())
                bundle.putInt("id", device!!.lock_id)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                goPage(HandActivity::class.java, bundle)
            }
        }
    }

    /**
     * Open-history id from lockOpen. -1 means no report is due, and every openNotify call is
     * guarded by that check.
     */
    var historyId = -1

    /**
     * Commands for the lock from lockOpen, kept until they are written on a connection. showError
     * and the two write sites clear it.
     */
    val paraList: ArrayList<LockInfo>? = ArrayList<LockInfo>()

    /**
     * Server reply to an open request, holding the commands and their history id. isOpenEnd goes
     * false so incoming frames count as the open reply. Bluetooth off leads to checkBle instead.
     */
    override fun lockOpen(list: List<LockInfo>, historyId: Int) {
        paraList!!.clear()
        paraList!!.addAll(list)
        isOpenEnd = false
        if (BleManager.getInstance().isBlueEnable()) {
            if (selectTab == 0) {
                if (isLadder == 0) {
                    bFragment!!.setHint(getString(R.string.unlocking))
                } else {
                    bFragment!!.setHint(getString(R.string.call_ladder))
                }
            }
            this.historyId = historyId
            // When already connected, battery text is read from byte 7 and the commands are
            // written after 200 ms. Otherwise they wait in paraList for BLE_CONNECT_SUC.
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (selectTab == 0) {
                    bFragment!!.showBluetooth(true)
                }
                if (paraList!!.isNotEmpty()) {
                    val qued = MyApp.globalLock!!.bledevice.scanRecord[7]
                    quantity = df.format(qued / 100f)
                    Thread.sleep(200)
                    MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice, paraList)
                    paraList!!.clear()
                }
            }
        } else {
            // historyId is left unchanged on this path, so the failure reports keep the previous
            // value.
            MyApp.instance!!.checkBle(localClassName)
        }
    }

    /**
     * The server accepted the floor request, and the remote result is now requested over TCP. The
     * client is created once, with a Handler bound to the looper of the calling thread.
     */
    override fun openLockFloorSuccess() {
        if (tcpClient == null) {
            tcpClient = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    LogUtil.i("tcp", "get == " + msg.obj)
                    // Message 1001 carries the result: obj "1" counts as success and any other obj
                    // as failure.
                    if (msg.what == 1001) {
                        if (msg.obj == "1") {
                            remoteSuccess()
                        } else {
                            remoteFail()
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
     * Marks the chosen floor as set and closes the progress dialog.
     */
    fun remoteSuccess() {
        LogUtil.i("tcp", "u == $outFlag  is == $isRemoteAble  ch == $chooseLadder")
        // Results that arrive after the screen was paused are ignored. outFlag is set in onPause
        // and cleared in onRestart and onResume.
        if (outFlag) {
            return
        }
        isRemoteAble = true
        if (chooseLadder != -1) {
            bFragment!!.updateLadder(chooseLadder, true)
            chooseLadder = -1
        }
        cancelProgressDialog()
        // The connection is released after each result, and remoteConnect reconnects through
        // connectStatus next time.
        tcpClient?.release()
    }

    /**
     * Marks the chosen floor as failed and closes the progress dialog. The 30-second check in
     * remoteConnect also calls this method.
     */
    fun remoteFail() {
        LogUtil.i("tcpclient2", "fail --- $outFlag -- $isRemoteAble")
        if (outFlag) {
            return
        }
        isRemoteAble = true
        if (chooseLadder != -1) {
            bFragment!!.updateLadder(chooseLadder, false)
            chooseLadder = -1
        }
        cancelProgressDialog()
        tcpClient?.release()
    }

    /**
     * Connects first if needed, then sends "4_" plus the lock id. For example, lock 25 sends
     * "4_25".
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == " + tcpClient!!.connectStatus)
        if (!tcpClient!!.connectStatus) {
            tcpClient!!.connectServerAndSendData("4_" + deviceInfo!!.lock_id)
        } else {
            tcpClient!!.sendData("4_" + deviceInfo!!.lock_id)
        }
        // treat the remote request as failed if it is still pending after 30 s
        findViewById<LinearLayout>(R.id.fl_open).postDelayed({
            if (!isRemoteAble) {
                remoteFail()
            }
        }, 30000L)
    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {

    }

    /**
     * False while open logs are being written to the lock. It blocks back and dealAct until
     * getInfo receives isContinue 2 or the lock disconnects.
     */
    var isLeaveAccess = true

    /**
     * Open outcome, where 1 is success. It ends the open phase and resets isOpenSuccess. Success
     * then branches by lock kind: offline access control and ordinary locks sync manager data,
     * online access control fetches open logs, and ladder locks send the chosen floor.
     */
    override fun showOpenResult(result: Int) {
        isOpenEnd = true
        isOpenSuccess = false
        if (result == 1) {
            // For access control, accessControlOnline 0 chooses manager sync, and any other value
            // goes straight to the open logs.
            if (device!!.big_lock_type == "02" || device!!.big_lock_type == "2") {
                if (device!!.accessControlOnline == 0) {
                    presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
                } else {
                    getOpenLog()
                }
            } else if (device!!.big_lock_type == "05" || device!!.big_lock_type == "5") {

                // With no floor chosen, a ladder lock does nothing more here.
                if (chooseLadder != -1) {
                    val infoLadder = ArrayList<LockInfo>()
                    val ck = if (ladderOptType == OptType.LADDER_OPEN) "01" else "00"

                    // The floor becomes two lowercase hex digits: 10 gives "0a", 5 gives "05", and
                    // 300 ("12c") keeps "2c". With LADDER_OPEN, floor 10 sends "0a01".
                    var f = chooseLadder.toString(16)
                    if (f.length == 1) {
                        f = "0$f"
                    }
                    if (f.length > 2) {
                        f = f.substring(f.length - 2)
                    }

                    infoLadder.add(LockInfo("2B", f + ck, "4"))

                    LogUtil.i("api","floor info == ${f}${ck}")

                    // Makes the next notify frame count as the ladder reply in acceptEvent.
                    isSetLadder = true
                    MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, infoLadder, Constants.BLE_SET_SUC, Constants.BLE_SET_FAIL
                    )
                }
            } else {
                presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
            }
        } else {
            // The failure UI and the ladder reset run only while the open tab is showing.
            if (selectTab == 0) {
                bFragment!!.setHint(getString(R.string.open_lock_fail))
                bFragment!!.refresh(R.drawable.tab1_denied, false)
                showPriDialog(1)

                if (chooseLadder != -1) {
                    bFragment!!.updateLadder(chooseLadder, false)
                    chooseLadder = -1
                }
            }
        }
    }


    override fun showSuccess(msg: String) {

    }


    var isSetLadder = false

    override fun showManager(mobile: String) {
    }


    /**
     * Also drops queued commands, so a later connection does not send commands from a failed
     * request.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()

        paraList!!.clear()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showParamer(parame: String) {
    }


    /**
     * Holds all items of the current manager sync, which BLE_SYNC_MANAGER_SUC steps through by
     * order.
     */
    var overLengthList: ArrayList<LockInfo>? = ArrayList<LockInfo>()
    /**
     * Holds the single sync item being written, or the open-log request list from getInfo. Both
     * write paths clear it and refill it before writing.
     */
    private var info: ArrayList<LockInfo>? = ArrayList<LockInfo>()

    fun getInfo_2() = info

    /**
     * Replaces the list object itself, so later writes and clears act on the caller's list.
     */
    fun setInfo(list: ArrayList<LockInfo>?) {
        info = list
    }

    override fun deletePassword(list: List<LockInfo>) {

    }

    /**
     * Manager data from the server. With is_update 1, all items are stored and item 0 is written
     * while connected. Otherwise it goes straight to fetching open logs.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i(
                "api",
                "----is_update2 == " + updateData.is_update + ",is ==== " + isAdminSync + "   size ==== " + updateData.sendLockData.size
        )
        if (outFlag) {
            return
        }

        // If the connect call returns false, nothing is written, and the sync waits for no event
        // here.
        if (updateData.is_update == 1) {
            bFragment?.setHint(getString(R.string.sync_hint))
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)

            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (selectTab == 0) {
                    bFragment!!.showBluetooth(true)
                }
                if (info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL
                    )
                }
            }
        } else {
            // No manager update is due, so the open-log step starts at once.
            getOpenLog()
        }
    }

    override fun sync() {
    }

    override fun update(updateData: BaseData<LockInfo>) {

    }

    /**
     * Open-log step from the server. isContinue other than 2 writes the given request to the lock
     * and holds the screen. A value of 2 ends the sync and lets the user leave.
     */
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        if (outFlag) {
            return
        }

        // After more than one completed open, only the record tab is refreshed.
        if (openCount > 1) {
            rFragment?.refresh()
            return
        }

        info!!.clear()
        // Holding the screen here is released by the isContinue 2 reply or a disconnect event.
        if (isContinue != 2) {
            isLeaveAccess = false
            bFragment?.setHint(getString(R.string.sync_hint))
            info!!.addAll(list)
            if (info!!.isNotEmpty()) {
                if (MyApp.instance!!.globalConnect(
                                mac,
                                localClassName
                        )
                ) {
                    if (selectTab == 0) {
                        bFragment!!.showBluetooth(true)
                    }
                    if (info!!.isNotEmpty()) {
                        Thread.sleep(100)
                        MyApp.instance!!.writeIntoDevice(
                                MyApp.globalLock!!.bledevice, info!!,
                                Constants.BLE_REQUEST_DATA_SUC,
                                Constants.BLE_REQUEST_DATA_FAIL
                        )
                    }
                }
            }
        } else {
            // The sync is complete: leaving is allowed again, and the hint and progress dialog are
            // updated.
            isLeaveAccess = true
            bFragment?.setHint(getString(R.string.sync_comp))
            cancelProgressDialog()
        }
    }

    override fun showQcAddress(path: String) {
    }

    /**
     * Hides the refresh control after the server confirms the update notice.
     */
    override fun notifySuccess() {
        bFragment?.showRefresh(false)
    }

    /**
     * Full teardown: a total Bluetooth disconnect through MyApp, the TCP client and the current
     * ad.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        MyApp.instance!!.totalDisConnectBle()
        tcpClient?.release()
        mAd?.destroy()
    }

    /**
     * Any status other than 1 freezes the account for the function tab and dealAct.
     */
    override fun showStatue(status: ParentStatus) {
        isFrozen = status.status != 1
        admin_mobile = status.parentMobile
    }

    /**
     * Requests the open logs from the server, and the reply arrives in getInfo.
     */
    fun getOpenLog() {
        presenter2.getOpenLog(uid, deviceInfo!!.mac_id)
    }

    override fun showPswdHistoryList(pswdList: BaseList<LimitPswd>) {

    }

    /**
     * Puts the returned one-time password into the open-tab hint, only while that tab is showing.
     */
    override fun showPswd(pswd: String) {
        if (selectTab == 0) {
            bFragment!!.setHint("开锁失败，请输入单次密码\"" + pswd + "\"开锁")
        }
    }

    /**
     * Creates a new loader and loads a banner on every resume. The slot asks for 822 dp width and
     * height 0.
     */
    fun showAd() {
        adNativeLoader =
                TTAdSdk.getAdManager().createAdNative(this)
        val width1 = ScreenUtils.getScreenSize(this)[0].toFloat()

        // The height is only logged. For example, a screen 1080 px wide gives 162.
        val h = (width1 * 45) / 300
        LogUtil.i("ad", "w == $width1  h == $h")
        val adslot = AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID") //广告位id
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(822f, 0f) //期望模板广告view的size,单位dp
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build()
        // initListener has to run first, because the load call asserts that the listener is not
        // null.
        initListener()
        mBannerContainer = findViewById<View>(R.id.banner_ad_container) as FrameLayout?
        mBannerContainer?.removeAllViews()
        adNativeLoader?.loadBannerExpressAd(adslot, mNativeExpressAdListener!!)
    }

    var mExpressAdInteractionListener: TTNativeExpressAd.ExpressAdInteractionListener? =
            null

    var mNativeExpressAdListener: TTAdNative.NativeExpressAdListener? = null
    /**
     * Builds both ad listeners. The load listener keeps one ad at a time and renders it, and the
     * render listener swaps its view into the container.
     */
    fun initListener() {
        mNativeExpressAdListener = object : TTAdNative.NativeExpressAdListener {
            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                // The previous ad is destroyed before the first entry of the new list replaces it.
                mAd?.destroy()
                mAd = ads[0]
                val width = mAd!!.expressAdView.width
                val height = mAd!!.expressAdView.height
                LogUtil.d("ad", "banner load suc   mAd view width = $width height = $height")
                if (mAd != null) {
                    mAd!!.setExpressInteractionListener(mExpressAdInteractionListener!!)
                    mAd!!.render()
                }
            }

            override fun onError(code: Int, message: String) {
                mBannerContainer?.removeAllViews()
                LogUtil.d("ad", "banner load fail: errCode: $code, errMsg: $message")
            }
        }

        mExpressAdInteractionListener = object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) {
                LogUtil.d("ad", "banner clicked")
            }

            override fun onAdShow(view: View?, type: Int) {
                LogUtil.d("ad", "banner show")
            }

            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                LogUtil.d("ad", "banner render fail msg:$msg  code:$code")
            }

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                LogUtil.d(
                        "ad",
                        "banner render success width$width height$height ${(mBannerContainer == null)}  ${
                            view == null
                        }"
                )
                // Clearing first keeps only one banner view in the container after repeated loads.
                mBannerContainer?.removeAllViews()
                mBannerContainer?.addView(view)
            }
        }
    }

    /**
     * Current banner ad. It is replaced on each load and destroyed in onDestroy.
     */
    var mAd: TTNativeExpressAd? = null

    var mBannerContainer: FrameLayout? = null


    private fun setVideoOption() {
    }

    private fun showSingle() {
    }

    private fun close() {


    }

    private fun getPosID(): String {
        return "YOUR_POS_ID"
    }

    private fun showAD() {


    }
}
