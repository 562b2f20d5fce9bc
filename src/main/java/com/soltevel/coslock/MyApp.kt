/*
 * Sets up the process-wide Application. It installs multidex and starts the push, analytics,
 * crash, ad and screen-scaling SDKs according to stored preferences. It tracks live activities so
 * that a TokenEvent can close them and open the password login page. It is also the single entry
 * point for Bluetooth LE work through BleManager: scans that post Notify events over EventBus, a
 * connect path guarded by the companion counter connectVersion, and writes that frame values as
 * hex with ProtocalUtils for UUID_SERVICE/UUID_WRITE. Shared state lives in instance fields
 * (connectMac, connectStatus, connectAttempt, optTime) and in the companion (globalLock,
 * connectVersion).
 */
package com.soltevel.coslock

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.webkit.WebView
import android.widget.Toast

import androidx.multidex.MultiDex

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.GlobalLockBean
import com.soltevel.coslock.bean.Item
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.ScanAllBleDeviceBean
import com.soltevel.coslock.bean.TokenEvent
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Config
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DebuggerUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.tencent.bugly.crashreport.CrashReport

import java.util.Date
import java.util.LinkedList
import kotlin.jvm.internal.Ref

import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.unit.Subunits

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * onCreate stores this object in the companion's instance field, so the static helpers below can
 * reach the Application context from anywhere.
 */
class MyApp : Application() {

    var isConntecting: Boolean = false
    var isInit: Boolean = false
    var isScan: Boolean = false
    var localBle: BleDevice? = null
    /**
     * Time in milliseconds of the last write that dealInfo accepted; dealInfo drops calls that
     * arrive within 300 ms of it.
     */
    var optTime: Long = 0

    /**
     * Values for connectStatus; startScanBle and startScanGateway set CONNECTING before scanning.
     */
    val CONNECTING = 11
    val CONNECTSUCCESS = 12
    val DISCONNECT = 13

    /**
     * Values for connectAttempt: checkBle and globalConnect set ATTEMPTCONNECT, and both
     * disConnectBle overloads set ATTEMPTDISCONNECT.
     */
    val ATTEMPTNULL = 21
    val ATTEMPTCONNECT = 22
    val ATTEMPTDISCONNECT = 23

    /**
     * totalDisConnectBle writes ATTEMPTDISCONNECT here and reStartScanBle stops early on that
     * value, so after a total disconnect no rescan starts until startScanBle or startScanGateway
     * sets CONNECTING again.
     */
    var connectStatus = DISCONNECT
    var connectAttempt = ATTEMPTNULL
    val activityCollection = ArrayList<BaseActivity>()
    /**
     * Filled through addActivity and emptied through removeActivity; the finish-all and
     * close-login methods walk it in insertion order.
     */
    var activities = LinkedList<Activity>()
    /**
     * Comma-separated name prefixes that macStartCheck accepts.
     */
    val macStartStr = "MVL,COS"
    /**
     * Mac of the last globalConnect request, so a repeat request for the same mac during a running
     * scan does not start over.
     */
    var connectMac: String = ""
    var count1 = 1

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so multidex is installed before classes from
        // secondary dex files are loaded.
        MultiDex.install(base)
        // 【关键】加入下面的代码，处理 Android 的多进程问题；
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtil.e("api_device", "进程名：" + Application.getProcessName())
            // On API 28 and later, separate processes may not share one WebView data directory, so
            // each process uses its own name as suffix. The call throws if a WebView was already
            // used in this process, and the catch absorbs that.
            try {
                val processName: String = Application.getProcessName()
                WebView.setDataDirectorySuffix(processName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        /**
         * Set in onCreate and null until then, so before that point getAppContext returns null and
         * getAppResources throws.
         */
        @JvmField var instance: MyApp? = null

        fun getInstance(): MyApp? {
            return instance
        }

        fun getAppContext(): Context? {
            return instance
        }

        fun getAppResources(): Resources {
            return instance!!.resources
        }

        /**
         * Filled by setFaceConfig with the liveness actions to request.
         */
        var livenessList: MutableList<LivenessTypeEnum> = ArrayList()
        var isLivenessRandom: Boolean = false
        /**
         * The bound lock. globalConnect and disConnectBle use its bledevice and mac_id and
         * dereference bledevice with !!, so bledevice must be set whenever globalLock is non-null.
         */
        var globalLock: GlobalLockBean? = null
        /**
         * Request counter: globalConnect and connectBle(ble, className) increment it.
         * connectBle(ble, className, version) ignores any version lower than the current value, so
         * only the newest request reaches BleManager.connect.
         */
        var connectVersion = 0
        var isRealConnect = false
        var isDeviceRemove = false
    }

    override fun onCreate() {
        super.onCreate()
        DebuggerUtils.checkDebuggableInNotDebugModel(this)
        // Called on every start, before any of the SDKs below are initialized.
        JCollectionAuth.setAuth(this, false)

        instance = this

        // The SDKs in init start only when the stored PRI value is 1, and the ad SDK also needs a
        // non-zero stored USERID. initAutoSize and the EventBus registration run in every case.
        if (UserPreference.getInt(UserPreference.PRI, 0) == 1) {
            init()
            if (UserPreference.getInt(UserPreference.USERID, 0) != 0) {
                init2()
            }
        }
        initAutoSize()

// 接收token失效消息，跳转登陆
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
    fun onEvent(event: TokenEvent) {
        // Delivered on the main thread, so the toast and the activity calls can run here directly.
        var toast: Toast = Toast.makeText(this, event.msg, Toast.LENGTH_SHORT)
        toast.show()
        finishAllActivityAndReLogin()
    }

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAllActivity() {
        try {
            // The finally block resets RetrofitManager.isFirstShowTokenError even if one of the
            // finish calls throws.
            activities.forEach { it.finish() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            RetrofitManager.isFirstShowTokenError = true
        }

    }

    fun finishAllActivityAndReLogin() {
        // Preferences are wiped and the login page is launched from the first tracked activity
        // before the list is finished. The cast is outside the try, so the first entry must be a
        // BaseActivity. With no tracked activity nothing is cleared or launched; only the flag
        // reset runs.
        if (activities.isNotEmpty()) {

            UserPreference.deleteSharePreferences()
            (activities.get(0) as BaseActivity).goPage(PswdLoginActivity::class.java)
        }
        try {
            activities.forEach { if (it != null) it.finish() }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            RetrofitManager.isFirstShowTokenError = true
        }

    }

    /**
     * 重启蓝牙
     */
    @Throws(InterruptedException::class)
    fun restartBluetooth() {
        // Any running scan is cancelled first. The adapter is then turned off and on again with a
        // 300 ms pause that blocks the calling thread, which is why InterruptedException can be
        // thrown.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
        BleManager.getInstance().disableBluetooth()
        Thread.sleep(300)
        BleManager.getInstance().enableBluetooth()
    }

    fun init2() {
        // isInit limits TTAdSdk.init to one call per process, even if init2 is reached again.
        if (!isInit) {
            isInit = true
            TTAdSdk.init(this,
                    TTAdConfig.Builder()
                            .appId("YOUR_PANGLE_APP_ID")
                            .customController(object : TTCustomController() {})
                            .debug(true)
                            .build())
        }

    }

    fun init() {
        initJG()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);

    }

    /**
     * 百度人脸识别
     */
    fun initBaidu() {
    }

    /*********百度人脸识别**********/
    /**
     * 活检的方式
     */
    fun setFaceConfig() {
        // The list is cleared first, so repeated calls do not append duplicates; the seven actions
        // are then added in a fixed order.
        livenessList.clear()
        livenessList.add(LivenessTypeEnum.Eye)
        livenessList.add(LivenessTypeEnum.Mouth)
        livenessList.add(LivenessTypeEnum.HeadUp)
        livenessList.add(LivenessTypeEnum.HeadDown)
        livenessList.add(LivenessTypeEnum.HeadLeft)
        livenessList.add(LivenessTypeEnum.HeadRight)
        livenessList.add(LivenessTypeEnum.HeadLeftOrRight)

        // The SDK is initialized before its faceConfig is read; the config is changed below and
        // then written back.
        FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName)

        val faceConfig = FaceSDKManager.getInstance().faceConfig
        // 设置活体动作是否随机
        faceConfig.isLivenessRandom = false//不开启随机
        faceConfig.blurnessValue = 0.7f
        faceConfig.brightnessValue = 40f
        faceConfig.cropFaceValue = 400
        faceConfig.headPitchValue = 10  //俯仰角约束值：围绕与脸部平面平行（保持两只眼睛与头顶始终位于同一平面）的轴线旋转，通俗来讲当低头或者抬头就会触发
        faceConfig.headRollValue = 10 //翻滚角约束值（平面内旋转角）：围绕与脸部平面垂直的轴线旋转
        faceConfig.headYawValue = 10   //偏航角约束值（平面左右旋转角）：绕与脸部平面垂直线旋转，即面部朝向左右偏转或摇头时触发
        faceConfig.minFaceSize = 240
        faceConfig.notFaceValue = 0.6f
        faceConfig.occlusionValue = 0.5f
        faceConfig.isCheckFaceQuality = false
        faceConfig.isSound = false
        faceConfig.faceDecodeNumberOfThreads = 2
        FaceSDKManager.getInstance().faceConfig = faceConfig
    }

    /*******end*********/

    /**
     * 极光推送
     */
    fun initJG() {
        // Auto-wakeup is turned off before JAnalyticsInterface and JPushInterface start. Location,
        // smart-push and statistics features are turned off after JPushInterface.init, and the
        // registration id is only logged.
        JCollectionAuth.enableAutoWakeup(this, false)
        JAnalyticsInterface.init(this)
        JAnalyticsInterface.setDebugMode(false)
        JAnalyticsInterface.setAnalyticsReportPeriod(this, 60)
        JPushInterface.setDebugMode(false)  //设置开启日志,发布时请关闭日志
        JPushInterface.init(this)            // 初始化 JPush
        JPushInterface.setLbsEnable(this, false)
        JPushInterface.setSmartPushEnable(this, false)
        JPushInterface.setStatisticsEnable(false)
        LogUtil.i("api_device", "id === ${JPushInterface.getRegistrationID(this)}")
    }


    /**
     * 初始化AutoSize
     */
    fun initAutoSize() {
        // Layouts scale by screen width, with dp, sp and the MM subunit all supported.
        AutoSizeConfig.getInstance()
                /**
                 * 是否全局按照宽度进行等比例适配, 如果为 {@code true}, AndroidAutoSize 会将屏幕总宽度p分成 {@code designWidthInDp} 份
                 * 如果为 {@code false}, AndroidAutoSize 会将屏幕总高度分成 {@code designHeightInDp} 份
                 */
                .setBaseOnWidth(true)
                .getUnitsManager()
                .setSupportDP(true)
                .setSupportSP(true)
                .setSupportSubunits(Subunits.MM)
    }



    fun checkBle(className: String) {
        // connectAttempt is set before any check, so it reads ATTEMPTCONNECT even when the phone
        // lacks BLE. BleManager is initialized lazily, the first time its context is still null.
        connectAttempt = ATTEMPTCONNECT
        // 判断是否初始化过了
        if (BleManager.getInstance().getContext() == null) BleManager.getInstance().init(this)
        // 判断手机是否支持蓝牙功能
        if (!BleManager.getInstance().isSupportBle()) {
            // When BLE is unsupported, BLE_UNSPPORTS is posted with an empty tag and the method
            // stops; otherwise BLE_SPPORT is posted.
            EventBus.getDefault().post(Notify("", Constants.BLE_UNSPPORTS))
            return
        }
        EventBus.getDefault().post(Notify("", Constants.BLE_SPPORT))

    }

    /**
     * 关闭蓝牙
     */
    fun closeBle() {
        BleManager.getInstance().disableBluetooth()
    }

    /**
     * 断开蓝牙
     */
    fun disConnectBle() {
        // Without a globalLock only connectAttempt changes. Otherwise the bound device is
        // disconnected first, then every other connection.
        connectAttempt = ATTEMPTDISCONNECT
        globalLock?.let {
            disConnectBle(it.bledevice!!)
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    /**总体断开所有蓝牙**/
    fun totalDisConnectBle() {
        // Writes ATTEMPTDISCONNECT into connectStatus, which reStartScanBle checks. It then stops
        // any scan, drops every connection and destroys the BleManager.
        connectStatus = ATTEMPTDISCONNECT
        // 停止扫描
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            cancelScanBle()
        }
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()

    }

    /**
     * 断开某个设备的蓝牙
     */
    fun disConnectBle(ble: BleDevice) {
        // This changes only connectAttempt, unlike totalDisConnectBle, so it does not stop
        // reStartScanBle.
        connectAttempt = ATTEMPTDISCONNECT
        BleManager.getInstance().disconnect(ble)
    }

    /**
     * 是否连接蓝牙
     */
    fun isConnectBle(ble: BleDevice): Boolean {
        return BleManager.getInstance().isConnected(ble)
    }

    /**
     * 取消扫描
     */
    fun cancelScanBle() {
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }

    /**
     * 检查mac是否符合开头
     */
    fun macStartCheck(macName: String): Boolean {
        if (Util.isEmpty(macStartStr)) {
            return true
        }
        // The return inside the inline forEach exits macStartCheck. For example, "COS-01" matches
        // the second prefix and gives true, while "ABC" matches neither and falls through to
        // false.
        macStartStr.split(",").forEach {
            if (macName.startsWith(it)) {
                return true
            }
        }
        return false
    }

    /****
     * 扫描所有
     */
    fun scanAllBle() {
        // A 15 s scan with no mac filter and no auto-connect. initScanRule must come before scan,
        // because it configures the next scan.
        val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                .setScanTimeOut(15000).build()
        BleManager.getInstance().initScanRule(config)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                LogUtil.i("device", "onScanStarted=" + success)
            }

            override fun onScanning(bleDevice: BleDevice) {
                // Only devices that have a name with a listed prefix are reported; each one goes
                // out as its own BLE_SCAN_SUCCESS event.
                if (bleDevice.name != null && macStartCheck(bleDevice.name)) {
                    val hex = ByteTool.parseByte2HexStr(bleDevice.scanRecord)!!
                    // 广播数据中第 18~30 位是 mac
                    if (hex.length >= 30) {
                        val mac = hex.substring(18, 30)
                        LogUtil.i("api_device", bleDevice.name + "  mac =  " + Util.getMacString(mac))
                        val e = ScanAllBleDeviceBean(bleDevice, Util.getMacString(mac))
                        EventBus.getDefault().post(Notify(Constants.BLE_SCAN_SUCCESS, e))
                    }
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                LogUtil.i("device", "onScanFinished" + scanResultList)
                // BLE_SCAN_FAIL is posted only when the finished scan found nothing; matches were
                // already posted from onScanning.
                if (scanResultList == null || scanResultList.size <= 0) {
                    EventBus.getDefault().post(Notify(Constants.BLE_SCAN_FAIL))
                }

            }
        })
    }

    fun scanAllGateway() {
        // Same as scanAllBle but with a 10 s scan, and results go to ScanAllGatewayCallback.
        val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                .setScanTimeOut(10000).build()
        BleManager.getInstance().initScanRule(config)
        BleManager.getInstance().scan(ScanAllGatewayCallback())
    }

    fun isBleScaning(): Boolean {
        return BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING
    }

    /***
     * 连接
     */
    fun globalConnect(mac: String, className: String): Boolean {
        // 把上一次缓存的mac扫描，如果扫描中，mac不同的话以这次为准，如果mac还一样，就不走了
        if (connectMac == mac && isBleScaning()) {
            // A repeat for the same mac while a scan runs only bumps connectVersion. That voids
            // older pending connectBle versions, and the running scan continues.
            connectAttempt = ATTEMPTCONNECT
            connectVersion++
            return false
        }

        connectMac = mac
        connectAttempt = ATTEMPTCONNECT
        connectVersion++
        LogUtil.i("api", "+++1")
        // The only path that returns true: globalLock is set and BleManager reports the mac
        // connected in either byte order. Every other path returns false, including the one that
        // starts a connect.
        globalLock?.let {
            // 判断现在连没连
            if (BleManager.getInstance().getAllConnectedDevice() != null) {
                // 连上了并且是绑定设备
                if (BleManager.getInstance().isConnected(mac) || BleManager.getInstance().isConnected(reverseMac(mac))) {
                    LogUtil.i("api", "connect true======")
                    return true
                }
            }
        }
        // 判断是不是绑定了
        globalLock?.let {
            // mac_id may be stored in either byte order, so both forms are compared; for example
            // "11:22:33" matches mac_id "33:22:11". The device's old Gatt is closed before
            // connectBle runs with the current version.
            if (mac == it.mac_id || reverseMac(mac) == it.mac_id) {
                LogUtil.i("api", "connect ready======")
                // 关闭内存泄露
                BleManager.getInstance().getBluetoothGatt(it.bledevice!!)?.close()
                // 连接设备
                connectBle(it.bledevice!!, className, connectVersion)
                return false
            }

        }
        // 没绑的先关闭GATT
        globalLock?.let {
            // For an unbound mac, the bound device's Gatt is closed and all connections are
            // dropped. The 300 ms sleep blocks the caller before checkBle sets connectAttempt
            // again and posts the support event.
            BleManager.getInstance().getBluetoothGatt(it.bledevice!!)?.close()
        }
        LogUtil.i("api", "connect false======")
        BleManager.getInstance().disconnectAllDevice()
        Thread.sleep(300)
        checkBle(className)

        return false
    }

    /**
     * Returns the companion flag of the same name, which nothing in this class changes.
     */
    fun isRealConnect(): Boolean {
        return isRealConnect
    }

    /**
     * 反转mac
     */
    fun reverseMac(mac: String): String {
        // For example, "AA:BB:CC" splits into three parts and is rebuilt as "CC:BB:AA:"; cutting
        // the last character gives "CC:BB:AA". An empty string gives "".
        val s = mac.split(":")
        val sb = StringBuffer()
        s.reversed().forEach { sb.append(it).append(":") }
        val ss = sb.toString()
        return ss.substring(0, ss.length - 1)
    }

    /**
     * 扫描网关
     */
    fun startScanGateway(mac: String, className: String) {
        // connectStatus becomes CONNECTING even when mac is empty and only a failure is posted.
        connectStatus = CONNECTING
        if (Util.isEmpty(mac)) {
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            // Each scan gets a fresh BooleanRef for its callback, so a flag from an earlier scan
            // cannot carry into this one.
            val noty = Ref.BooleanRef()
            val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                    .setDeviceMac(mac)
                    .setScanTimeOut(10000).build()
            BleManager.getInstance().initScanRule(config)
            BleManager.getInstance().scan(StartScanGatewayCallback(noty, mac, this, className))
        }
    }

    /**
     *
     * 暂用10s
     */
    fun startScanBle(mac: String, className: String) {
        // As in startScanGateway, CONNECTING is set before the empty-mac check. The scan is
        // filtered to this mac and stops after 10 s.
        connectStatus = CONNECTING
        if (Util.isEmpty(mac)) {
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            val noty = Ref.BooleanRef()
            val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                    .setDeviceMac(mac)
                    .setScanTimeOut(10000).build()
            BleManager.getInstance().initScanRule(config)
            BleManager.getInstance().scan(StartScanBleCallback(mac, this, noty, className))
        }
    }

    /**
     * 扫描到的不连接
     */
    fun scanBleNotConnect(mac: String, className: String) {
        // Leaves connectStatus and connectAttempt unchanged, unlike startScanBle.
        if (Util.isEmpty(mac)) {
            EventBus.getDefault().post(Notify(className, Constants.BLE_SCAN_FAIL))
        } else {
            val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                    .setDeviceMac(mac)
                    .setScanTimeOut(10000).build()
            BleManager.getInstance().initScanRule(config)
            BleManager.getInstance().scan(ScanBleNotConnectCallback(className, this))
        }
    }

    /**
     * 已经连接过了的，重新搜索
     */
    fun reStartScanBle(mac: String, className: String) {
        LogUtil.i("device", "attempt ==== $connectStatus")
        // 已主动断开则不再扫描
        if (connectStatus == ATTEMPTDISCONNECT) return
        // A shorter 5 s rescan; mac is not checked for emptiness here, unlike the other scan
        // methods.
        val noty = Ref.BooleanRef()
        LogUtil.i("device", "noty = $noty")
        val config = BleScanRuleConfig.Builder().setAutoConnect(false)
                .setDeviceMac(mac)
                .setScanTimeOut(5000).build()
        LogUtil.i("device", "noty = $noty")
        BleManager.getInstance().initScanRule(config)
        BleManager.getInstance().scan(ReStartScanBleCallback(mac, className, noty, this))
    }

    fun connectBle(ble: BleDevice, className: String) {
        // Takes a new version number, so this request replaces any older one still pending.
        connectVersion++
        LogUtil.i("api", "+++2")
        connectBle(ble, className, connectVersion)
    }

    fun connectBle(ble: BleDevice, className: String, version: Int) {
        LogUtil.i("api", "v = $version --- $connectVersion is -===== $isConntecting")
        // 只处理最新一次的连接请求
        if (version < connectVersion) return
        LogUtil.i("device", "v === $version ---- $connectVersion sta === ${BleManager.getInstance().getConnectState(ble)}")
        // No second connect is issued while BleManager reports this device as already connecting.
        if (BleManager.getInstance().getConnectState(ble) == BluetoothProfile.STATE_CONNECTING) return
        BleManager.getInstance().connect(ble, ConnectBleCallback(className, this))
    }

    /**
     * 开门
     */
    fun openLock(ble: BleDevice, paramater: String) {
        // Builds one Item tagged "06" with length 18 under command "0B". ProtocalUtils returns hex
        // pieces, which are joined and turned into bytes. Any exception is swallowed, so a bad
        // parameter sends nothing and posts nothing.
        try {
            val items = ArrayList<Item>()
            items.add(Item("06", paramater, "18".toInt()))
            val array = ProtocalUtils.objectParse16array("0B", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    OpenLockCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 添加到设备的密码
     * add pswd to device
     */
    fun addPassword(ble: BleDevice, parameter: String) {
        LogUtil.i("blue_tooth", "onAddPassword~~")
        // Same framing as openLock, but both the item tag and the command are "22".
        try {
            val items = ArrayList<Item>()
            items.add(Item("22", parameter, "18".toInt()))
            val array =
                    ProtocalUtils.objectParse16array("22", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    AddPasswordCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
            LogUtil.i("blue_tooth", "exception =e")
        }
    }

    /**
     * 恢复出厂设置
     */
    fun reset(ble: BleDevice, paramater: String) {
        // Same command "0B" as openLock, with item tag "05" instead of "06".
        try {
            val items = ArrayList<Item>()
            items.add(Item("05", paramater, "18".toInt()))
            val array = ProtocalUtils.objectParse16array("0B", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    ResetCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 修改密码
     */
    fun updatePswd(ble: BleDevice, paramater: String) {
        // Command "0A" with item tag "03"; errors are swallowed as in openLock.
        try {
            val items = ArrayList<Item>()
            items.add(Item("03", paramater, "18".toInt()))
            val array = ProtocalUtils.objectParse16array("0A", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    UpdatePswdCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }


    fun resetTime(ble: BleDevice, resetTime: String) {
        // Command "0d" with item tag "0A" carrying resetTime.
        try {
            val items = ArrayList<Item>()
            items.add(Item("0A", resetTime, "18".toInt()))
            val array = ProtocalUtils.objectParse16array("0d", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    ResetTimeCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 新增管理员
     */
    fun addAdministor(ble: BleDevice) {
        try {
            val items = ArrayList<Item>()
            // The current time in seconds as lowercase hex without padding; for example, 305419896
            // s gives "12345678". It is sent as tag "04" with length 6, followed by tag "09" with
            // 32 zero digits, all under command "09".
            val s = (Date().time / 1000).toString(16)
            val item = Item("04", s, 6)
            val item1 = Item("09", "00000000000000000000000000000000", 18)
            items.add(item)
            items.add(item1)
            val array = ProtocalUtils.objectParse16array("09", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    AddAdministorCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 关闭登陆页面
     */
    fun closeLoginActivity() {
        // The return inside the inline forEach leaves closeLoginActivity, so only the first
        // activity whose class name contains "PswdLoginActivity" is finished.
        activities.forEach {
            val localClassName = it.localClassName
            if (localClassName.contains("PswdLoginActivity")) {
                it.finish()
                return
            }
        }
    }


    /**
     * 关闭通知
     */
    fun removeNotify(ble: BleDevice?) {
        // Stops the notifications that notifyData subscribes to on the same service and
        // characteristic.
        BleManager.getInstance().stopNotify(
                ble, Constants.UUID_SERVICE,
                Constants.UUID_NOTIFY
        )
    }

    /**
     * 通知
     */
    fun notifyData(ble: BleDevice) {
        // Subscribes to UUID_NOTIFY; incoming data is handled by NotifyDataCallback.
        BleManager.getInstance().notify(ble, Constants.UUID_SERVICE, Constants.UUID_NOTIFY,
                NotifyDataCallback()
        )
    }

    /**
     * 解析拼接并发送指令
     */
    fun dealInfo(ble: BleDevice, info: ArrayList<LockInfo>?) {
        val l = System.currentTimeMillis()
        // For example, with optTime 1000 a call at 1200 is dropped and leaves optTime unchanged,
        // and a call at 1350 is sent and sets optTime to 1350. optTime is updated before the try,
        // so a call that later fails still starts a new 300 ms window.
        if (l - optTime < 300) return
        optTime = l
        try {
            // 拼接指令
            val items = ArrayList<Item>()
            // Each LockInfo becomes one Item. A null list or a non-numeric l throws inside the
            // try, and the write is skipped without notice.
            info!!.forEach { items.add(Item(it.k, it.v, it.l.toInt())) }

            val array =
                    ProtocalUtils.objectParse16array("0A", items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            LogUtil.i("api", "msg == $msg")
            val bytes = ByteTool.hexStringToBytes(msg)

            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    DealInfoCallback()
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 发送指令
     */
    fun writeIntoDevice(ble: BleDevice, info: ArrayList<LockInfo>?, index: Int, total: Int) {
        // Same framing as dealInfo under command "0A", but without the 300 ms check. index and
        // total are only passed on to WriteIntoDeviceCallback.
        LogUtil.i("api_device", "write-----------------------")
        try {
            // 拼接指令
            val items = ArrayList<Item>()
            info!!.forEach { items.add(Item(it.k, it.v, it.l.toInt())) }
            val array =
                    ProtocalUtils.objectParse16array("0A", items)
            var msg = ""
            for (item in array) {
                msg += item
            }

            LogUtil.i("ble", "ble_data:" + msg)
            val bytes = ByteTool.hexStringToBytes(msg)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(bytes!!))
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    WriteIntoDeviceCallback(index, total)
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 发送主动型通知给设备
     */
    fun writeReadyStringIntoDevice(ble: BleDevice, readyStr: String, index: Int, total: Int) {
        // readyStr must already be a complete hex frame, since no ProtocalUtils framing is added.
        // If hexStringToBytes yields null, the !! throws inside the try and only a log line
        // results.
        val isUnlock = false
        LogUtil.i("api_device", "write-----------------------" + isUnlock)
        try {
            val bytes = ByteTool.hexStringToBytes(readyStr)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(bytes!!))
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    WriteReadyStringIntoDeviceCallback(index, total)
            )
        } catch (e: Exception) {
            e.getStackTrace()
            LogUtil.i("api", "ee === $e")
        }
    }

    /**
     * 发送指令
     */
    fun writeIntoGateway(ble: BleDevice, dataStr: String, index: Int, total: Int) {
        // Sends dataStr as raw hex, like writeReadyStringIntoDevice, but with
        // WriteIntoGatewayCallback.
        LogUtil.i("api_device", "write-----------------------")
        try {
            val bytes = ByteTool.hexStringToBytes(dataStr)
            LogUtil.i("api_device", "json === " + ByteTool.bytesToHex(bytes!!))
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    WriteIntoGatewayCallback(index, total)
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

    /**
     * 发送指令 指令号可选
     */
    fun writeIntoDeviceWithId(ble: BleDevice, info: ArrayList<LockInfo>?, index: Int, total: Int, id: String) {

        // Like writeIntoDevice, except that objectParse16array gets the caller's id as the command
        // instead of "0A".
        try {
            // 拼接指令
            val items = ArrayList<Item>()
            info!!.forEach { items.add(Item(it.k, it.v, it.l.toInt())) }
            val array =
                    ProtocalUtils.objectParse16array(id, items)
            var msg = ""
            for (item in array) {
                msg += item
            }
            val bytes = ByteTool.hexStringToBytes(msg)
            BleManager.getInstance().write(
                    ble,
                    Constants.UUID_SERVICE,
                    Constants.UUID_WRITE,
                    bytes,
                    WriteIntoDeviceWithIdCallback(index, total)
            )
        } catch (e: Exception) {
            e.getStackTrace()
        }
    }

}
