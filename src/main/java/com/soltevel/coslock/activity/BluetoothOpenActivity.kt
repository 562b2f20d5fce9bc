/*
 * Drives the lock screen for one Bluetooth lock: it loads the lock's details from the server,
 * builds the function menu, and runs the unlock and sync exchanges over BLE. A tap on the lock
 * image asks the server for open commands; lockOpen writes them through MyApp's shared connection,
 * and the lock's replies come back as EventBus Notify events in acceptEvent. After the server
 * accepts the open result, a chain of presenter callbacks runs: sync, then update, then getInfo.
 * It pushes manager records, then the admin password, then uploads open logs, one step at a time.
 * Lifecycle methods release the receiver, EventBus and connection and set them up again, unless
 * isNeed was cleared to keep a sub-screen connected.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ItemAdapter
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.bean.ItemBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.GetOpenParamerPresenter
import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.mvp.view.GetOpenParamerView
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.services.VoicePlayService
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.base.BaseActivity
import com.clj.fastble.BleManager
import com.yanzhenjie.permission.AndPermission

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_bluetooth.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the view for four presenters, so their results come back into this activity as callbacks
 * such as lockOpen, showDeviceInfo, sync and update.
 */
class BluetoothOpenActivity : BaseActivity(), GetOpenParamerView.View, DeviceInfoView.View, OpenLockListView.View, SyncView.View {
    /**
     * Filled from the "device" intent extra in initView; most later handlers dereference it with
     * !!, so the screen relies on that extra being present.
     */
    private var device: Device? = null

    private var uid: Int = 0


    private var avatar = ""

    /**
     * False from starOpen until endOpen; while false, the lock image ignores taps.
     */
    private var enablaClick = true

    private var paramaer: String = ""

    /**
     * Hex length of the first packet of a multi-packet reply; a shorter packet marks the end of
     * the reply.
     */
    var dataLength: Int = 0

    /**
     * Each is set to 1 when the lock type supports password, card or fingerprint, and is passed to
     * the authority and user management screens; 0 otherwise.
     */
    private var p: Int? = 0
    private var c: Int? = 0
    private var f: Int? = 0

    /**
     * Restores the ready state when the system reports that Bluetooth is turning on.
     */
    var receiver: BluetoothReceiver? = null
    var intentFilter: IntentFilter? = null

    /**
     * Set when an open request is sent and cleared by every failure, disconnect, success or error
     * path, so a second tap cannot start a second request while one is in progress.
     */
    var click = false
    private var deviceInfo: DeviceInfo? = null
    /**
     * Copied from deviceInfo in showDeviceInfo; 0 selects the user grid, and any other value
     * selects the admin grid.
     */
    var is_admin = 0
    var adapter: ItemAdapter? = null

    /**
     * The "open" animation started on the lock image in initView; starOpen clears it and the
     * Bluetooth receiver starts it again.
     */
    var animation: Animation? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_bluetooth
    }

    override fun initIntentData(intent: Intent) {

    }

    /**
     * Sends the open request (openLock) and reports each open outcome (openNotify) to the server.
     */
    private val presenter: GetOpenParamerPresenter by lazy {
        GetOpenParamerPresenter()
    }

    /**
     * Loads the lock details that showDeviceInfo renders.
     */
    private val presenter1: DeviceInfoPresenter by lazy {
        DeviceInfoPresenter()
    }

    /**
     * Puts the screen into the busy state: it stops the idle animation on the lock image, shows
     * the loading view and returns the rotate animation for the caller to start on iv_load.
     */
    private fun starOpen(): Animation {
        enablaClick = false
        iv_open.clearAnimation()
        this.iv_load.visibility = View.VISIBLE
        return AnimationUtils.loadAnimation(this, R.anim.rotate)
    }

    /**
     * Undoes starOpen, so the lock image accepts taps again and the spinner is hidden.
     */
    private fun endOpen() {
        enablaClick = true
        iv_load.clearAnimation()
        this.iv_load.visibility = View.INVISIBLE
    }

    /**
     * The receiver is registered here rather than in initView, so onRestart can register it again
     * after onStop releases it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiver = BluetoothReceiver()
        intentFilter = IntentFilter()
        intentFilter!!.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(receiver, intentFilter)
        // reFlag tells onStop that the receiver was registered and must be released.
        reFlag = true
    }


    /**
     * Attaches all four presenters before any request goes out, because each response comes back
     * through a view callback on this activity.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        EventBus.getDefault().register(this)

        chekPermission()
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        isVoice = UserPreference.getInt(UserPreference.VOICE, 0)

        // Without a "device" extra the screen sets up no lock, no open listener and no menu; only
        // back navigation and the animations run.
        if (intent.getSerializableExtra("device") != null) {
            device = intent.getSerializableExtra("device") as Device
            if (!Util.isEmpty(device!!.mac_id)) {
                // Every "FALSE" substring in the stored MAC becomes "00" before the address is
                // used.
                mac = device!!.mac_id!!.replace("FALSE", "00")
                LogUtil.i("device", "mac1 = " + mac)
                // COS devices need the MAC address in reversed byte order
                if (device!!.bluetooth.contains("COS")) {
                    // Reverses the colon-separated groups; for example "AA:BB:CC:DD:EE:FF" becomes
                    // "FF:EE:DD:CC:BB:AA". The loop leaves a trailing colon, which the substring
                    // below removes.
                    val str = mac.split(":")
                    val buffer = StringBuffer()
                    str.reversed().forEach {
                        buffer.append(it)
                        buffer.append(":")
                    }
                    val txt = buffer.toString()
                    mac = txt.substring(0, txt.length - 1)
                }

                LogUtil.i("api", "mac = " + mac)
                // Starts connecting as soon as the screen opens, so that lockOpen may find the
                // lock already connected.
                MyApp.getInstance()!!.globalConnect(mac, this.localClassName)
            }

            if (!Util.isEmpty(device!!.image)) {
                Util.loadServiceRoundImg(iv_open, device!!.image, R.drawable.logo_circle)
            }
            if (!Util.isEmpty(device!!.note)) {
                tv_tittle.text = device!!.note
            } else {
                tv_tittle.text = device!!.bluetooth
            }

            iv_open.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    LogUtil.i("api", "enable === " + enablaClick)
                    if (!click && enablaClick) {
                        click = true
                        // Sends the open request with an empty version when the device details
                        // have not loaded yet.
                        presenter.openLock(uid, device!!.mac_id, device!!.manage_id, 1, deviceInfo?.version ?: "")
                    }
                }
            })
            // This dialog is dismissed by showDeviceInfo once the lock details arrive.
            showProgressDialog("")
            // The identity-registration item (type 0) is offered only when the device language is
            // Chinese.
            if (Util.isChinese(this)) {
                itemList.add(ItemBean("身份登记", R.drawable.id, 0))
            }
            itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast2, 1))
            presenter1.getDeviceInfo(uid, device!!.manage_id)
        }

        rl_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        animation = AnimationUtils.loadAnimation(this, R.anim.open)
        iv_open.startAnimation(animation)

        // Toggles the fl2/fl3 panels; the flag it reads, isUp, is the same one the grid toggle
        // uses.
        iv_up.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isUp) {
                    setDown()
                } else {
                    setUp()
                }
            }
        })

        // Taps are ignored until showDeviceInfo has stored deviceInfo; the extras match those
        // built for menu types 7 and 19.
        ll_about.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (deviceInfo != null) {
                    val intent = Intent(this@BluetoothOpenActivity, DeviceInfoActivity::class.java)
                    val bundle = android.os.Bundle()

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
                    intent.putExtras(bundle)
                    startActivityForResult(intent, Constants.REQUEST_STRING)
                }
            }
        })

        tv_notice.setBulletSize(AndroidSizeUtil.dp2px(this, 14f).toFloat())


    }

    var isVoice = 0

    /**
     * Asks for storage and fine location only when either one is missing; BLE scanning on Android
     * needs location permission.
     */
    fun chekPermission() {
        if (!AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AndPermission.with(this)
                    .requestCode(222)
                    .callback(this)
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
                    .start()
        }

    }

    /**
     * Receives every BLE progress event that MyApp posts and moves the unlock and sync flows
     * forward, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)

    fun acceptEvent(notify: Notify) {

        // Events tagged with another activity's class name are dropped, so scans started by an
        // earlier screen cannot drive this one; untagged events are handled.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != this.localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className)
                return
            }
        }
        when (notify.type) {
            // Bluetooth is usable, so a scan for this lock's MAC starts under this activity's tag.
            Constants.BLE_SPPORT -> {
                LogUtil.i("api", "mac2 = " + mac)
                LogUtil.i("device", "1")
                MyApp.getInstance()!!.startScanBle(mac, this.localClassName)
                isScaning = true
            }

            // Ends the attempt at once with a toast and a hint, and resets both tap guards.
            Constants.BLE_UNSPPORTS -> {
                endOpen()
                iv_open.setImageResource(R.drawable.tab1_denied)
                cancelProgressDialog()
                val toast = Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                toast.show()
                tv_hint.text = getString(R.string.bluetooth_not_support)
                click = false
            }
            // The scan failed, so there is no scan record and no battery reading; the failure is
            // reported with an empty quantity.
            Constants.BLE_SCAN_FAIL -> {
                isScaning = false
                click = false
                cancelProgressDialog()
                BleManager.getInstance().disconnectAllDevice()
                if(historyId!=-1){
                    // Waits one second; if a success for the same historyId arrives first,
                    // operaMap holds true and the late failure neither changes the screen nor
                    // reports a 0 result.
                    iv_open.postDelayed({
                        if (operaMap.get(historyId)==true)return@postDelayed
                        tv_hint.text = getString(R.string.davice_not_find)
                        iv_open.setImageResource(R.drawable.tab1_denied)
                        endOpen()
                        presenter.openNotify(uid, device!!.mac_id, historyId, 0, "")
                    }, 1000)
                }

            }

            Constants.BLE_SCAN_SUCCESS -> {
                isScaning = false
                LogUtil.i("device", "2")
                LogUtil.i("device", "act = " + this.localClassName)
            }

            // If lockOpen could not send because the connection was not ready, the commands it
            // left in paraList are sent here once the connection comes up.
            Constants.BLE_CONNECT_SUC -> {
                if (paraList.isNotEmpty()) {
                    Log.i("device", "connect3")
                    Thread.sleep(300)
                    // battery level is byte 7 of the scan record
                    val scanRecord = MyApp.globalLock!!.bledevice!!.scanRecord
                    // The scan-record byte is divided by 100 and formatted with df; for example, a
                    // byte of 85 gives quantity "0.85", which openNotify reports.
                    val qued = scanRecord[7]
                    quantity = df.format(qued.toFloat() / 100f)
                    LogUtil.i("api", "qued = " + qued.toInt() + " quantity = " + quantity)
                    MyApp.getInstance()!!.dealInfo(MyApp.globalLock!!.bledevice!!, paraList)
                    paraList.clear()

                }
            }

            // The tap guards reset at once, but the failure shown on screen and reported to the
            // server waits one second for a possible success.
            Constants.BLE_CONNECT_FAIL -> {

                endOpen()
                click = false
                if(historyId!=-1){
                    iv_open.postDelayed({
                        if (operaMap.get(historyId)==true)return@postDelayed
                        iv_open.clearAnimation()
                        iv_open.setImageResource(R.drawable.tab1_denied)
                        tv_hint.text = getString(R.string.coonect_fail_retry)
                        presenter.openNotify(uid, device!!.mac_id, historyId, 0, quantity)
                    }, 1000)
                }
            }

            // A disconnect only re-enables taps; it does not reset the busy state.
            Constants.BLE_CONNECT_DISCON -> {
                click = false
            }

            // The write may span several packets; only the final one (currentPro equal to
            // totalPro) counts as the success.
            Constants.BLE_OPEN_SUCCESS -> {
                if (notify.currentPro == notify.totalPro) {
                    // openCount gates getInfo and BLE_NOTIFY_DATA, which stop working once two
                    // opens have succeeded in this instance.
                    openCount++
                    operaMap.put(historyId,true)
                    click = false
                    // The voice prompt plays only when the VOICE preference read in initView is 1;
                    // onPause stops the service.
                    if (isVoice == 1) {
                        startService(Intent(this, VoicePlayService::class.java))
                    }
                    tv_hint.text = getString(R.string.open_lock_success)
                    endOpen()
                    iv_open.setImageResource(R.drawable.right)
                    // A success is reported as status 1 with the battery reading; the server reply
                    // reaches showOpenResult, which starts the manager sync.
                    if (historyId != -1) {
                        presenter.openNotify(uid, device!!.mac_id, historyId, 1, quantity)
                    }
                }
            }
            // The first failure is shown after failDelayTime (2000 ms), leaving time for a success
            // to mark operaMap; the delay is then set to 0, so later failures are handled on the
            // next message loop.
            Constants.BLE_OPEN_FAIL -> {
                click = false

                if(historyId!=-1){
                    iv_open.postDelayed({
                        if (operaMap.get(historyId)==true)return@postDelayed
                        endOpen()
                        iv_open.setImageResource(R.drawable.tab1_denied)
                        presenter.openNotify(uid, device!!.mac_id, historyId, 0, quantity)
                        tv_hint.text = getString(R.string.open_lock_fail)
                    }, failDelayTime)
                    failDelayTime = 0
                }
            }

            // Completion of the log request write needs no action here, because the reply arrives
            // as BLE_NOTIFY_DATA.
            Constants.BLE_REQUEST_DATA_SUC -> {
            }

            Constants.BLE_REQUEST_DATA_FAIL -> {
            }

            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

            Constants.BLE_UPDATE_ADMIN_PAS_SUC -> {
                LogUtil.i("api", "----------suc1-----------")
            }

            Constants.BLE_UPDATE_ADMIN_PAS_FAIL -> {
                LogUtil.i("api", "----------fail1-----------")
            }

            // Continues the manager sync that sync() started. For example, with three records:
            // sync writes record 0 with order 1, the next two events write records 1 and 2, and
            // the third event, with order 3, calls syncNotify and then falls to the else branch,
            // which sets isAdminSync to 1 and requests the admin update.
            Constants.BLE_SYNC_MANAGER_SUC -> {
                LogUtil.i("api", "----------suc2----------")
                if (notify.currentPro == notify.totalPro) {
                    if (order == overLengthList.size) {
                        LogUtil.i("api", "o ====== " + order + " size ====== " + overLengthList.size)
                        presenter3.syncNotify(uid, deviceInfo!!.lock_id.toString())
                    }
                    // order counts the records already written, so overLengthList[order - 1] is
                    // the next one after the increment.
                    if (overLengthList.size > 0 && order < overLengthList.size) {
                        order++
                        info.clear()
                        info.add(overLengthList.get(order - 1))
                        // Pauses one second on the main thread before each further record is
                        // written.
                        Thread.sleep(1000)
                        MyApp.getInstance()!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                    } else {
                        order++
                        isAdminSync = 1
                        presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
                    }

                }
            }

            Constants.BLE_SYNC_MANAGER_FAIL -> {
                LogUtil.i("api", "----------fail2-----------")
            }

            // Each notify carries one packet of a reply that arrives in several pieces. The first
            // packet sets dataLength to its hex length. The first packet that completes the length
            // the frame's header gives, or a later one that is shorter, ends the reply, and only
            // then is the joined hex parsed. For example, with 20-byte
            // packets dataLength is 40; a final 8-byte packet gives 16 characters, which is less
            // than 40, so the parse runs. BLE_NOTIFY_SUC clears result and dataLength before a new
            // reply.
            Constants.BLE_NOTIFY_DATA -> {
                // Once two opens have succeeded, further log replies are not parsed or uploaded.
                if (openCount > 1) return
                val data = notify.byteData
                val str = ByteTool.bytesToHex(data!!)
                if (str.length < dataLength || ProtocalUtils.parse16ToObject(result + str).bleEnd) {
                    result += ByteTool.bytesToHex(data)
                    val bleData = ProtocalUtils.parse16ToObject(result)
                    Log.i("api", "ble = " + bleData)
                    // Each parsed entry in mapStr is uploaded separately as one open-log record
                    // for this lock.
                    for ((_, value) in bleData.mapStr!!) {
                        Log.i("api", "value = " + value)
                        presenter2.syncOpenLog(uid, device!!.mac_id!!, value)
                    }
                } else {
                    dataLength = str.length
                    result += ByteTool.bytesToHex(data)
                }

                Log.i("api", "i =" + 8)
            }

            // Notifications were enabled by getInfo's notifyData, so the reply buffer is cleared
            // before the packets arrive.
            Constants.BLE_NOTIFY_SUC -> {
                result = ""
                dataLength = 0
                Log.i("api", "i =" + 7)
            }
        }
    }

    /**
     * Applies only to the first BLE_OPEN_FAIL; that handler sets it to 0 after posting.
     */
    var failDelayTime: Long = 2000

    /**
     * Sub-screen navigations that still need the lock set this to false, so onPause and onStop
     * leave the connection up; onRestart sets it back to true.
     */
    var isNeed = true

    /**
     * Maps a historyId to whether the open succeeded; lockOpen enters false, and BLE_OPEN_SUCCESS
     * sets true so delayed failure handlers for that id do nothing.
     */
    var operaMap = HashMap<Int,Boolean>()

    /**
     * Fetches open logs (getOpenLog) and uploads parsed log entries (syncOpenLog).
     */
    private val presenter2: OpenLockListPresenter by lazy {
        OpenLockListPresenter()
    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {

    }

    /**
     * Inner class, so it can update this activity's views directly.
     */
    inner class BluetoothReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action!!) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Only the turning-on state is handled; other Bluetooth state changes are
                    // ignored.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_ON) {
                        iv_open.setImageResource(R.mipmap.welcome_icon)
                        iv_open.startAnimation(animation)
                        tv_hint.text = getString(R.string.touch_to_open)
                    }
                }
            }
        }
    }

    /**
     * Once the server has returned the parameter, checkBle runs; its answer arrives as BLE_SPPORT
     * or BLE_UNSPPORTS in acceptEvent.
     */
    override fun showParamer(parame: String) {
        paramaer = parame
        //获取密码成功后在去连接蓝牙
        MyApp.getInstance()!!.checkBle(this.localClassName)
    }

    /**
     * Shared buffer of records to write; getInfo, update, sync and the manager sync step each
     * clear and refill it before a write.
     */
    var info = ArrayList<LockInfo>()

    /**
     * Receives the open commands and their history id from the server. When Bluetooth is off, the
     * attempt ends here and the user is prompted. When the connection is not ready, the commands
     * wait in paraList for BLE_CONNECT_SUC. Otherwise the battery is read and the commands are
     * sent now.
     */
    override fun lockOpen(list: List<LockInfo>, historyId: Int) {
        paraList.clear()
        paraList.addAll(list)
        // Registered before the Bluetooth check, so the delayed failure handlers can look this id
        // up.
        operaMap.put(historyId,false)
        if (BleManager.getInstance().isBlueEnable) {
            iv_load.startAnimation( starOpen())
            tv_hint.text = getString(R.string.unlocking)
            this.historyId = historyId
            // A false result means the connection is still being set up; returning keeps paraList
            // for the BLE_CONNECT_SUC handler.
            if (MyApp.getInstance()!!.globalConnect(mac, this.localClassName)) {

            } else {
                return
            }
            if (paraList.isNotEmpty()) {
                // Stops when the connection is not really established; the commands stay in
                // paraList.
                if (!MyApp.getInstance()!!.isRealConnect()) {
                    LogUtil.i("device", "框架错误")
                    return
                }
                Thread.sleep(300)
                // Same battery reading as in BLE_CONNECT_SUC, taken after a 300 ms pause.
                val scanRecord = MyApp.globalLock!!.bledevice.scanRecord
                val qued = scanRecord.get(7)
                quantity = df.format(qued.toFloat() / 100f)
                LogUtil.i("device", "qued = " + qued.toInt() + " quantity = " + quantity)
                MyApp.getInstance()!!.dealInfo(MyApp.globalLock!!.bledevice, paraList)
                paraList.clear()

            }
        } else {
            // Bluetooth is off: checkBle runs again, and the attempt ends with the denied image
            // and click cleared.
            MyApp.getInstance()!!.checkBle(this.localClassName)
            iv_open.setImageResource(R.drawable.tab1_denied)
            tv_hint.text = getString(R.string.enable_hint2)
            click = false
        }

    }

    /**
     * Renders the lock details into the battery view, the notice and both menus. It may run again
     * after onRestart, which clears the lists first, because the set* calls below only append.
     */
    override fun showDeviceInfo(info: DeviceInfo) {
        cancelProgressDialog()
        deviceInfo = info
        lock_id = info.lock_id
        manage_id = info.manage_id
        showelc(info.quantity)
        // The renew item is added only when the server both shows renewal and allows it.
        if (info.isShowRenew == 1) {
            if (info.is_renew == 1) {
                itemList.add(ItemBean("续费", R.drawable.money, 2))
            }
        }

        if(!Util.isEmpty(info.img)){
            Util.loadServiceRoundImg(iv_open,info.img, R.mipmap.welcome_icon)
        }

        // is_admin 1 and 2 both get the admin functions; 0 and any other value get the restricted
        // path.
        if (info.is_admin == 1 || info.is_admin == 2) {
            setAdd(true)
        } else {
            setAdd(false)
        }

        // DeviceInfo.lock_type is a String ("83"); the checks below compare numbers.
        val lock_type = info.lock_type.toInt()
        // Fingerprint lock types are 3, 5, 83 and 85; for example, type 85 also falls in the
        // password and card groups below, while type 6 supports only cards.
        if (lock_type == 3 || lock_type == 5 || lock_type == 83 || lock_type == 85) {
            f = 1
            if (info.is_admin == 1 || info.is_admin == 2) {
                setFingerprint(true)
            } else {
                if (info.fingerprint_power == 1) {
                    setFingerprint(true)
                    itemList.add(ItemBean(getString(R.string.finger_manage), R.mipmap.fuction_fingerprint, 3))

                } else {
                    setFingerprint(false)
                }
            }
        } else {
            setFingerprint(false)
        }



        // Password lock types are 2–5 and 82–85. Non-admins never get the time-limited entry,
        // whatever power_password holds.
        if (lock_type == 2 || lock_type == 3
                || lock_type == 4 || lock_type == 5
                || lock_type == 82 || lock_type == 83
                || lock_type == 84 || lock_type == 85) {
            p = 1
            if (info.is_admin == 1 || info.is_admin == 2) {
                setTimelimited(true)
            } else {
                if (info.power_password == 1) {
                    setTimelimited(false)
                } else {
                    setTimelimited(false)
                }
            }
        } else {
            // noPassword becomes 0 for lock types without a password and is passed as "pass" to
            // the lock settings screen.
            noPassword = 0
            setTimelimited(false)
        }

        // Card lock types are 4, 5, 6, 84, 85 and 86; non-admins also need card_power set to 1.
        if (lock_type == 4 || lock_type == 5 || lock_type == 6 || lock_type == 84 || lock_type == 85 || lock_type == 86) {
            c = 1
            if (info.is_admin == 1 || info.is_admin == 2) {
                setCard(true)
            } else {
                if (info.card_power == 1) {
                    setCard(true)
                    itemList.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 4))
                } else {
                    setCard(false)
                }
            }
        } else {
            setCard(false)
        }



        // Repeats the password-group check for the PIN entry; setPin adds its admin item whether
        // or not it is enabled.
        if (lock_type == 2 || lock_type == 3
                || lock_type == 4 || lock_type == 5
                || lock_type == 82 || lock_type == 83
                || lock_type == 84 || lock_type == 85) {
            p = 1
            if (info.is_admin == 1 || info.is_admin == 2) {
                setPin(true)
            } else {
                if (info.power_password == 1) {
                    setPin(true)
                    itemList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 5))
                } else {
                    setPin(false)
                }
            }

        } else {
            setPin(false)
            noPassword = 0
        }


        if (info.is_admin == 1 || info.is_admin == 2) {
            setManage(true)
        } else {
            setManage(false)
        }

        if (!Util.isEmpty(info.notice)) {
            tv_notice.setContent(info.notice)
        }

        // Records are always available, so the admin list gains its record item every time.
        setRecord(true)

        if (info.is_admin == 1 || info.is_admin == 2) {
            setSet(true)
        } else {
            setSet(false)
        }

        // These admin items, together with the PIN and record items always added above, give the
        // admin grid at least three entries, which setNDown needs.
        adminList.add(ItemBean(getString(R.string.about), R.mipmap.fuction_about, 19))


        // With the breakfast item added earlier, the user grid always has at least four entries.
        itemList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 6))
        itemList.add(ItemBean(getString(R.string.about), R.mipmap.fuction_about, 7))
        itemList.add(ItemBean(getString(R.string.quick_out), R.mipmap.tools_checkout, 8))
        LogUtil.i("api", "admin=============-----------============" + info.is_admin)
        is_admin = info.is_admin
        baseline.visibility = View.GONE
        baseline_n.visibility = View.VISIBLE
        // adapter is null on the first load and after onRestart, so a fresh adapter is bound;
        // otherwise the refreshed lists are only redrawn.
        if (adapter == null) {
            // The adapter keeps a reference to the chosen list; setNUP and setNDown change that
            // same list in place.
            adapter = ItemAdapter(this, if (info.is_admin == 0) {
                itemList
            } else {
                adminList
            })
            // fullList keeps a full copy of the chosen list so that the collapsed view can later
            // expand back to every item.
            if (info.is_admin == 0) {
                fullList.clear()
                itemList.forEach {
                    fullList.add(it)
                }
            } else {
                fullList.clear()
                adminList.forEach {
                    fullList.add(it)
                }
            }
            iv_up_n.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isUp) {
                        setNDown()
                    } else {
                        setNUP()
                    }
                }
            })
            recyclerView.adapter = adapter
            // Three-column grid, so the collapsed view shows exactly one row.
            recyclerView.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
            adapter!!.setListener(object : ItemAdapter.ItemClickListener {
                override fun onClick(type: Int) {
                    dealAct(type)
                }
            })

        } else {
            adapter!!.notifyDataSetChanged()
        }

        // Applies the current expand state to the newly built list.
        if (isUp) {
            setNUP()
        } else {
            setNDown()
        }
    }

    /**
     * Releases what this screen holds while it is hidden; onRestart takes it all back.
     */
    override fun onStop() {
        super.onStop()
        Log.i("api", "code =  ----------  " + isNeed)
        if (isNeed) {
            if (BleManager.getInstance().isBlueEnable) {
                MyApp.getInstance()!!.cancelScanBle()
                MyApp.getInstance()!!.disConnectBle()
            }
        }
        // The catch covers unregistering a receiver that is not registered, which throws
        // IllegalArgumentException.
        if (reFlag) {
            try {
                unregisterReceiver(receiver)
            } catch (ex: IllegalArgumentException) {

            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

    }


    /**
     * Receives the open-log request commands. isContinue 2 means there is nothing to fetch and
     * only the dialog is closed; otherwise notifications are enabled first and the request is
     * written 300 ms later, and the reply is assembled in BLE_NOTIFY_DATA.
     */
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        if (openCount > 1) return
        info.clear()
        Log.i("api", "is = " + isContinue)
        if (isContinue != 2) {
            info.addAll(list)
            if (info.isNotEmpty()) {
                // A false result ends the step without a write.
                if (MyApp.getInstance()!!.globalConnect(mac, this.localClassName)) {

                } else {
                    return
                }
                if (info.isNotEmpty()) {
                    MyApp.getInstance()!!.notifyData(MyApp.globalLock!!.bledevice)
                    Thread.sleep(300)
                    Log.i("api", "i = " + 4)
                    MyApp.getInstance()!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)

                }
            }
        } else {
            cancelProgressDialog()
        }


    }

    /**
     * Maps a grid item's type to a screen: types 0 to 8 come from the user grid and types 11 to 19
     * from the admin grid. Several pairs open the same screen, such as 3 and 12, 4 and 14, 5 and
     * 15, 6 and 17.
     */
    private fun dealAct(actType: Int) {
        when (actType) {
            0 -> {
                val auth = UserPreference.getInt(UserPreference.ISAUTH, 0)
                // An NFC-capable phone whose user is not yet authenticated (ISAUTH 0) goes to
                // ID-card reading with the stored phone number; every other case goes to manual
                // identity authentication.
                if (NfcUtil.hasNfc(this) && auth == 0) {
                    val bundle = android.os.Bundle()
                    val s = UserPreference.getString(UserPreference.MOBILE, "")
                    bundle.putString("phone", s)
                    goPage(IdCardActivity::class.java, bundle)
                } else {
                    goPage(IdentityAuthenActivity::class.java)
                }
            }

            1 -> {
                goPage(BreakfastActivity::class.java)
            }

            // Type 7 only exists after showDeviceInfo has stored deviceInfo, so no null check is
            // made here, unlike type 19.
            7 -> {
                val intent = Intent(this@BluetoothOpenActivity, DeviceInfoActivity::class.java)
                val bundle = android.os.Bundle()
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
                intent.putExtras(bundle)
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }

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
            8 -> {
                val bundle = android.os.Bundle()
                // Passes the list item's manageStatus as "auth", together with the ids from the
                // loaded details.
                bundle.putInt("auth", device!!.manageStatus)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putInt("lock_id", deviceInfo!!.lock_id)
                goPage(SelfCheckOutActivity::class.java, bundle)
            }
            2 -> {
                val intent = Intent(this@BluetoothOpenActivity, ReNewActivity::class.java)
                val bundle = android.os.Bundle()
                // Uses the ids copied out in showDeviceInfo rather than deviceInfo itself.
                bundle.putInt("manage", manage_id)
                bundle.putInt("lock", lock_id)
                intent.putExtras(bundle)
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
                    val intent = Intent(this@BluetoothOpenActivity, DeviceInfoActivity::class.java)
                    val bundle = android.os.Bundle()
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
                    intent.putExtras(bundle)
                    startActivityForResult(intent, Constants.REQUEST_STRING)
                }
            }
        }
    }

    /**
     * Each set* method follows the same pattern: enabled adds an admin grid item and wires the
     * matching row view; disabled greys that row's icon and text and leaves it without a listener.
     */
    private fun setSet(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.lock_set), R.mipmap.fuction_set, 18))
            ll_set.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setClick()

                }
            })
        } else {
            iv_set.setImageResource(R.mipmap.fuction_set_grey)
            tv_set.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * Clears isNeed so the lock settings screen can keep using the connection; it receives the
     * stored admin password, the firmware version and the noPassword flag.
     */
    private fun setClick() {
        isNeed = false
        val bundle = android.os.Bundle()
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
        goPage(LockSettingActivity::class.java, bundle)
    }

    fun setAdd(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.authority), R.mipmap.fuction_add, 11))
            ll_add.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    addClick()
                }
            })
        } else {
            iv_add.setImageResource(R.mipmap.fuction_add_grey)
            tv_add.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * Passes the p, c and f support flags set in showDeviceInfo.
     */
    private fun addClick() {
        val bundle = android.os.Bundle()
        bundle.putInt("id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)

        goPage(PhoneAuthorityActivity::class.java, bundle)
    }

    fun setManage(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.authority_manage), R.mipmap.fuction_manage, 16))
            ll_manage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    manageClick()

                }
            })
        } else {
            iv_manage.setImageResource(R.mipmap.fuction_manage_grey)
            tv_manage.setTextColor(Color.parseColor("#AAAAAA"))
        }

    }

    private fun manageClick() {
        val bundle = android.os.Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)
        goPage(UserManageActivity::class.java, bundle)
    }

    /**
     * Only called with true for admins or for users with fingerprint_power.
     */
    private fun setFingerprint(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.finger_print), R.mipmap.fuction_fingerprint, 12))

            ll_fingerprint.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fingerprintClick()

                }
            })
        } else {
            iv_fingerprint.setImageResource(R.mipmap.fuction_fingerprint_grey)
            tv_fingerprint.setTextColor(Color.parseColor("#AAAAAA"))

        }
    }

    /**
     * Keeps the connection (isNeed false) for the fingerprint screen.
     */
    private fun fingerprintClick() {
        isNeed = false
        val bundle = android.os.Bundle()
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putInt("isAdmin", deviceInfo!!.is_admin)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(FingerPrintManageActivity::class.java, bundle)
    }

    fun setCard(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 14))

            ll_card.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    cardClick()

                }
            })
        } else {
            iv_card.setImageResource(R.mipmap.fuction_card_grey)
            tv_card.setTextColor(Color.parseColor("#AAAAAA"))

        }
    }

    /**
     * Also passes manage_uid, which no other navigation here sends.
     */
    private fun cardClick() {
        isNeed = false
        val bundle = android.os.Bundle()

        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("manage_uid", deviceInfo!!.manage_uid)
        goPage(CardManagerActivity::class.java, bundle)
    }

    /**
     * Unlike the other set* methods, this one adds the PIN item to the admin grid before the
     * check, so the item is present even when the row is disabled.
     */
    fun setPin(clickAble: Boolean) {
        adminList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 15))
        if (clickAble) {
            ll_pin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pinClick()

                }

            })

        } else {
            iv_pin.setImageResource(R.mipmap.fuction_pin_grey)
            tv_pin.setTextColor(Color.parseColor("#AAAAAA"))

        }

    }

    /**
     * Passes the whole Device from the intent instead of fields from deviceInfo.
     */
    private fun pinClick() {
        isNeed = false
        val bundle = android.os.Bundle()
        bundle.putSerializable("device", device!!)
        goPage(PinManageActivity::class.java, bundle)
    }

    fun setRecord(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 17))

            ll_record.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    recordClick()

                }
            })
        } else {
            iv_record.setImageResource(R.mipmap.fuction_record_grey)
            tv_record.setTextColor(Color.parseColor("#AAAAAA"))

        }
    }

    private fun recordClick() {
        isNeed = false
        val bundle = android.os.Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(LockRecordActivity::class.java, bundle)
    }

    fun setTimelimited(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.time_limit_pin), R.mipmap.fuction_timelimited, 13))
            ll_time_limit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    timelimitedClick()
                }
            })
        } else {
            iv_timelimited.setImageResource(R.mipmap.fuction_timelimited_grey)
            tv_timelimited.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * The lock's note is sent as "lock_name" and the room category as "group".
     */
    private fun timelimitedClick() {
        isNeed = false
        val bundle = android.os.Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lock_name", deviceInfo!!.note)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("group", deviceInfo!!.room_category_name)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(LimitPswdActivity::class.java, bundle)
    }

    /**
     * Besides the toast, it re-enables the open tap so that a failed request can be retried.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        click = false
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Number of manager records written so far in the sync chain; see BLE_SYNC_MANAGER_SUC.
     */
    var order = 0
    /**
     * Answer to updateAdmin. With is_update 1, the admin password records are written to the lock.
     * Otherwise the chain goes on to the open-log fetch, except when the admin step was reached
     * through the manager-record loop (isAdminSync 1).
     */
    override fun update(updateData: BaseData<LockInfo>) {
        LogUtil.i("api", "----is_update1 == " + updateData.is_update)
        if (updateData.is_update == 1) {
            info.clear()
            info.addAll(updateData.sendLockData)
            if (MyApp.getInstance()!!.globalConnect(mac, this.localClassName)) {

            } else {
                return
            }
            if (info.isNotEmpty()) {
                Thread.sleep(300)
                Log.i("api", "i = " + 4)
                MyApp.getInstance()!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_UPDATE_ADMIN_PAS_SUC, Constants.BLE_UPDATE_ADMIN_PAS_FAIL)
            }
        } else {
            if (isAdminSync != 1) presenter2.getOpenLog(uid, deviceInfo!!.mac_id)
        }
    }

    /**
     * Set to 1 once the manager-record loop hands over to updateAdmin; later sync calls then write
     * all records at once instead of one per event.
     */
    var isAdminSync = 0

    /**
     * Drives the manager sync, its completion notice and the admin password update.
     */
    private val presenter3: SyncPresenter by lazy {
        SyncPresenter()
    }

    /**
     * Answer to syncManager. On the first pass with records, it keeps the full list in
     * overLengthList and writes only the first record (order 1); acceptEvent writes the rest one
     * by one. With nothing to update, it skips straight to updateAdmin.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api", "----is_update2 == " + updateData.is_update + ",is ==== " + isAdminSync+"   size ==== "+updateData.sendLockData.size)
        if (updateData.is_update == 1) {
            if (isAdminSync == 0 && !updateData.sendLockData.isEmpty()) {
                // For example, with five records order becomes 1 and record 0 is written now;
                // records 1 to 4 follow on the success events.
                order = 1
                overLengthList.addAll(updateData.sendLockData)
                info.clear()
                info.add(updateData.sendLockData[0])
            } else {
                info.clear()
                info.addAll(updateData.sendLockData)
            }
            if (MyApp.getInstance()!!.globalConnect(mac, this.localClassName)) {

            } else {
                return
            }
            if (info.isNotEmpty()) {
                Thread.sleep(300)
                Log.i("api", "i = " + 4)
                MyApp.getInstance()!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
            }
        } else {
            // No manager changes, so the chain goes on to the admin password step.
            presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
        }
    }

    /**
     * Last battery reading as a two-decimal string, sent with each openNotify; it stays empty
     * until a scan record has been read.
     */
    var quantity = ""
    var noPassword = 1

    // openNotify accepted the result: the manager sync chain starts, as in UserFaceOpenDoorActivty.
    override fun showOpenResult(result: Int) {
        presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
    }

    // This screen calls neither openLockFloor, getWechatQrAddress nor syncPwdAndCard, and
    // syncNotify needs no follow-up here.
    override fun openLockFloorSuccess() {
    }

    override fun showQcAddress(path: String) {
    }

    override fun sync() {
    }

    override fun notifySuccess() {
    }

    /**
     * Only the first success message starts a manager sync; isFirst is never set back, so later
     * messages change nothing.
     */
    override fun showSuccess(msg: String) {
        if (isFirst) {

            presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
            isFirst = false
        }
    }


    /**
     * Hex text of the reply packets collected so far, reset by BLE_NOTIFY_SUC.
     */
    var result: String = ""

    /**
     * Ends the shared BLE session completely, whatever isNeed holds.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The NullPointerException is caught and logged, so teardown that runs before the shared
        // lock object exists does not crash the activity.
        try {
            MyApp.getInstance()!!.totalDisConnectBle()
        } catch (e: NullPointerException) {
            LogUtil.i("device", "操作过快")
        }

    }

    /**
     * True from the start of a scan until its success or failure event.
     */
    private var isScaning = false

    /**
     * setUp and setDown show or hide the fl2/fl3 panels and swap the arrow icon.
     */
    fun setUp() {
        isUp = true
        fl2.visibility = View.VISIBLE
        fl3.visibility = View.VISIBLE
        iv_up.setImageResource(R.mipmap.pull_down)
    }

    fun setDown() {
        isUp = false
        fl2.visibility = View.GONE
        fl3.visibility = View.GONE
        iv_up.setImageResource(R.mipmap.pull_up)
    }

    /**
     * Shared by the panel toggle and the grid toggle, so expanding one leaves the other reading it
     * as expanded.
     */
    var isUp = false

    /**
     * The set* methods only ever append to the lists. This method clears the lists, resets the
     * adapter to null and adds the two fixed user items again, so the next showDeviceInfo rebuilds
     * the menu without duplicates. Receiver, EventBus and connection are set up again because
     * onStop released them.
     */
    override fun onRestart() {
        super.onRestart()
        isNeed = true
        adapter = null
        itemList.clear()
        adminList.clear()
        fullList.clear()
        if (Util.isChinese(this)) {
            itemList.add(ItemBean("身份登记", R.drawable.id, 0))
        }
        itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast2, 1))
        Thread.sleep(300)
        EventBus.getDefault().register(this)
        if (BleManager.getInstance().isBlueEnable) {
            MyApp.getInstance()!!.globalConnect(mac, this.localClassName)
        }
        registerReceiver(receiver, intentFilter)
        presenter1.getDeviceInfo(uid, device!!.manage_id)

        showProgressDialog("")

    }

    /**
     * The voice prompt is stopped whenever the screen leaves the foreground; the connection is
     * dropped unless a sub-screen still needs it.
     */
    override fun onPause() {
        super.onPause()
        stopService(Intent(this, VoicePlayService::class.java))
        if (isNeed && BleManager.getInstance().isBlueEnable) {
            MyApp.getInstance()!!.disConnectBle()
        }
    }


    /**
     * Chooses a battery icon by bands of the 0 to 1 fraction: for example, 0.5 shows b50 and the
     * text "50%". Every value below 0.25 uses the b10 icon.
     */
    private fun showelc(battery: Float) {
        if (battery >= 1.0) {
            iv_bat.setBackgroundResource(R.drawable.b100)
        } else if (battery >= 0.75 && battery < 1) {
            iv_bat.setBackgroundResource(R.drawable.b75)
        } else if (battery >= 0.5 && battery < 0.75) {
            iv_bat.setBackgroundResource(R.drawable.b50)
        } else if (battery >= 0.25 && battery < 0.5) {
            iv_bat.setBackgroundResource(R.drawable.b25)
        } else if (battery >= 0.1 && battery < 0.25) {
            iv_bat.setBackgroundResource(R.drawable.b10)
        } else if (battery < 0.1) {
            iv_bat.setBackgroundResource(R.drawable.b10)
        } else {
            iv_bat.setBackgroundResource(R.drawable.b10)
        }
        tv_bat.text = (battery * 100).toInt().toString() + "%"
    }

    /**
     * Copied from the device details and used by the renew navigation.
     */
    var lock_id = -1
    var manage_id = -1

    /**
     * Full copy of the active grid list, from which setNUP and setNDown refill it.
     */
    var fullList = ArrayList<ItemBean>()

    /**
     * itemList holds the user grid (types 0 to 8) and adminList the admin grid (types 11 to 19);
     * only the list matching is_admin is bound to the adapter.
     */
    var itemList = ArrayList<ItemBean>()
    var adminList = ArrayList<ItemBean>()

    /**
     * Limits showSuccess to starting a single manager sync.
     */
    var isFirst = true

    /**
     * Lock address after the FALSE substitution and, for COS devices, the byte reversal; every
     * connect and scan uses it.
     */
    var mac = ""

    /**
     * History id of the current open attempt, set in lockOpen; -1 means no attempt, and the
     * failure handlers then report nothing.
     */
    var historyId = -1

    /**
     * All manager records from the first sync pass; the success handler walks through it by order.
     */
    var overLengthList = ArrayList<LockInfo>()

    var reFlag = false
    /**
     * Count of opens that completed successfully in this instance; it is not reset in onRestart.
     */
    var openCount = 0

    /**
     * Expands the bound list back to every entry in fullList.
     */
    fun setNUP() {
        iv_up_n.setBackgroundResource(R.mipmap.pull_down)
        isUp = true
        if (is_admin == 0) {
            itemList.clear()
            itemList.addAll(fullList)
        } else {
            adminList.clear()
            adminList.addAll(fullList)
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Collapses the bound list to the first three entries of fullList, one grid row;
     * showDeviceInfo always builds at least three entries for either grid.
     */
    fun setNDown() {
        iv_up_n.setBackgroundResource(R.mipmap.pull_up)
        isUp = false
        if (is_admin == 0) {
            itemList.clear()
            for (i in 0..2) {
                itemList.add(fullList.get(i))
            }
        } else {
            adminList.clear()
            for (i in 0..2) {
                adminList.add(fullList.get(i))
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Formats the battery fraction with two decimals, such as 0.85 becoming "0.85".
     */
    val df = DecimalFormat("0.00")

    /**
     * Open commands waiting to be written; lockOpen fills it, and it is cleared right after the
     * commands are handed to dealInfo.
     */
    private var paraList = ArrayList<LockInfo>()
}
