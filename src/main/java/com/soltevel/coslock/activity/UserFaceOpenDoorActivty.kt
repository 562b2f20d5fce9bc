/*
 * Runs face liveness capture and, when it succeeds, uploads the best frame together with the
 * lock's MAC and manage_id so the server can approve a Bluetooth unlock of the lock passed in the
 * intent. Presenter callbacks such as lockOpen store the returned unlock payload and start a
 * Bluetooth check. From then on, Notify events received in acceptEvent drive scan, connect, write
 * and the open result. A successful result can start a manager sync, handled by sync() and the
 * BLE_SYNC_MANAGER_SUC branch. That is followed by an admin update and an open-log pull whose
 * notify chunks are reassembled into the result buffer. In parallel, showDeviceInfo builds the
 * feature grid from the lock's type and the user's admin level, and dealAct routes every grid tap
 * by its item type.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ItemAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.bean.ItemBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.Paramer
import com.soltevel.coslock.bean.ParentStatus
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.GetOpenParamerPresenter
import com.soltevel.coslock.mvp.presenter.MangerPresenter2
import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.presenter.UserFaceOpenPresenter
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.mvp.view.GetOpenParamerView
import com.soltevel.coslock.mvp.view.ManagerView2
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.mvp.view.UserFaceOpenView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.baidu.idl.face.platform.FaceStatusEnum
import com.baidu.idl.face.platform.ui.FaceDetectActivity
import com.baidu.idl.face.platform.utils.Base64Utils
import com.clj.fastble.data.BleDevice
import com.gyf.barlibrary.ImmersionBar
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import java.io.Serializable
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements six presenter view contracts, so callbacks from every presenter land on this one
 * instance and share its fields: device, deviceInfo, info, order and isAdminSync.
 */
class UserFaceOpenDoorActivty : FaceDetectActivity(), GetOpenParamerView.View, OpenLockListView.View, SyncView.View, UserFaceOpenView.View, DeviceInfoView.View, ManagerView2.View {

    /**
     * Each presenter is created lazily on first use and attached in onCreate. This one reports a
     * finished unlock with history_id and battery text.
     */
    private val presenter4: GetOpenParamerPresenter by lazy { GetOpenParamerPresenter() }
    private val presenter: UserFaceOpenPresenter by lazy { UserFaceOpenPresenter() }
    private val presenter3: SyncPresenter by lazy { SyncPresenter() }
    private val presenter2: OpenLockListPresenter by lazy { OpenLockListPresenter() }
    private val presenter5: MangerPresenter2 by lazy { MangerPresenter2() }

    /**
     * Lock passed in under the "device" extra. It stays null when the activity starts without it,
     * and then no device info is requested.
     */
    private var device: Device? = null
    /**
     * Address used for scanning and for globalConnect. onCreate derives it from device.mac_id.
     */
    private var mac: String? = ""
    /**
     * Set only on BLE_SCAN_SUCCESS. Its scan record supplies the battery byte, and onDestroy
     * disconnects it.
     */
    private var bleDevice: BleDevice? = null
    /**
     * Filled from showParamer. A non-empty value is what lets that path start the Bluetooth check.
     */
    private var paramaer = ""
    private val presenter1: DeviceInfoPresenter by lazy { DeviceInfoPresenter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initState()
        EventBus.getDefault().register(this)
        // A missing user id reads as 0 and is still sent with every request.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // All presenters are attached before the first request, which is the getDeviceInfo call
        // further down.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)

        if (intent.getSerializableExtra("device") != null) {
            device = intent.getSerializableExtra("device") as Device
            isAccessControlOnline = device!!.accessControlOnline
            // A big_lock_type of "02" or "2" marks an access-control lock. The resulting 1 or 0 is
            // forwarded to the add, manage, card, pin, record and time-limited pages.
            isAccessControl = if (device!!.big_lock_type == "02" || device!!.big_lock_type == "2") 1 else 0

            // Every "FALSE" in the stored MAC becomes "00" before any scan uses it.
            mac = device!!.mac_id!!.replace("FALSE", "00")
            LogUtil.i("device", "mac1 = " + mac)

            // "COS" locks report their MAC in reversed byte order
            if (device!!.bluetooth.contains("COS")) {
                // Example: "AA:BB:CC" splits into three parts, is rebuilt reversed as "CC:BB:AA:",
                // and loses the trailing colon to become "CC:BB:AA".
                val list = mac!!.split(":")
                val buffer = StringBuffer()
                for (l in list.reversed()) {
                    buffer.append(l)
                    buffer.append(":")
                }
                val s = buffer.toString()
                val substring = s.substring(0, s.length - 1)
                mac = substring
            }

            // The title prefers the user's note and falls back to the Bluetooth name when the note
            // is empty.
            if (!Util.isEmpty(device!!.note)) {
                tittleName = device!!.note
                tv_tittle.text = tittleName
            } else {
                tittleName = device!!.bluetooth
                tv_tittle.text = tittleName
            }
        } else {
            // Without a device only a fixed verification title is shown.
            tv_tittle.text = "认证校验"
        }

        // Tapping the result icon closes this screen and starts a fresh copy with the same device,
        // which restarts face capture from scratch.
        iv_result.setOnClickListener {
            finish()
            startActivity(Intent(this, UserFaceOpenDoorActivty::class.java).putExtra("device", device as Serializable?))
        }

        // Type 0 (identity registration) is added only under a Chinese locale. Type 1 (breakfast)
        // is always added. These numbers are the action codes dealAct switches on.
        if (Util.isChinese(this)) itemList.add(ItemBean("身份登记", R.drawable.id, 0))
        itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast, 1))

        // The reply arrives in showDeviceInfo, which adds the remaining grid items and builds the
        // adapter.
        if (device != null) presenter1.getDeviceInfo(uid, device!!.manage_id)

        ivUp.setOnClickListener {
            if (isUp == true) {
                setDown()
            } else {
                setUp()
            }
        }

        // API 33 and above ask for READ_MEDIA_IMAGES; API 32 and below take the
        // WRITE_EXTERNAL_STORAGE branch. The camera is requested alongside either one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askP(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Recovers device from the intent if it was lost, then relaunches so detection restarts with
     * the permissions now granted.
     */
    private fun reOpen() {
        if (device == null)  device = intent.getSerializableExtra("device") as Device
        finish()
        startActivity(Intent(this, UserFaceOpenDoorActivty::class.java).putExtra("device", device as Serializable?))
    }

    /**
     * Checks camera plus the given storage permission together. Once the CAMERA preference is 1,
     * which both permission callbacks set, a missing permission only produces a toast, so the
     * explanation dialog and request appear only while that flag is 0.
     */
    private fun askP(per: String) {
        if (!AndPermission.hasPermission(this, Manifest.permission.CAMERA, per)){
            if (UserPreference.getInt(UserPreference.CAMERA, 0) == 1){
                val toast = Toast.makeText(this, "缺少拍摄权限，无法完成认证", Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            // Confirming the dialog starts the request with code 222. Its result comes back
            // through the @PermissionYes(222) and @PermissionNo(222) methods below.
            showCaDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@UserFaceOpenDoorActivty).requestCode(222).callback(this@UserFaceOpenDoorActivty)
                        .permission(Manifest.permission.CAMERA, per).start()
                }
            })
        }
    }

    /**
     * Shows the hint layout in a transparent dialog. Only the confirm button is wired: it
     * dismisses the dialog first and then runs the getter.
     */
    fun showCaDialog(getter: BaseActivity.PermissonGetter){
        val dialog = Dialog(this, R.style.TransparentDialog)
        var inflate: View = LayoutInflater.from(this).inflate(R.layout.dialog_all_hint, null)
        inflate.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dialog.dismiss()
            getter.onGet()
        }
        dialog?.setContentView(inflate)
        dialog?.show()
    }
    /**
     * On grant, records that the request was made and relaunches the activity so capture starts
     * with camera access.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>){
        UserPreference.putInt(UserPreference.CAMERA, 1)
        reOpen()
    }
    /**
     * Denial sets the same flag, so later askP calls skip the dialog and only show the toast.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>){
        UserPreference.putInt(UserPreference.CAMERA, 1)
    }

    /**
     * Called from onCreate right after super.onCreate, before any view is touched. It sets up the
     * status bar and then calls extendView and setLock.
     */
    private fun initState() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.0f)
            .fitsSystemWindows(false)
            .keyboardEnable(false)
            .fullScreen(false)
            .init()
        extendView()
        setLock()
    }

    /**
     * Null means the next showDeviceInfo builds a new adapter; otherwise that method only calls
     * notifyDataSetChanged.
     */
    var adapter: ItemAdapter? = null
    /**
     * Returning to this screen clears all three item lists and nulls the adapter, then re-requests
     * device info, so the grid is rebuilt rather than appended to twice.
     */
    override fun onRestart() {
        super.onRestart()

        adapter = null
        itemList.clear()
        adminList.clear()
        fullList.clear()
        if (Util.isChinese(this)) itemList.add(ItemBean("身份登记", R.drawable.id, 0))
        itemList.add(ItemBean(getString(R.string.breakfast), R.mipmap.tools_checkbreakfast2, 1))
        if (device != null) presenter1.getDeviceInfo(uid, device!!.manage_id)
    }

    /**
     * OK uploads the captured frame. The three timeout statuses show a toast and close the screen.
     * Any other status leaves the screen as it is.
     */
    override fun onDetectCompletion(status: FaceStatusEnum?, message: String?, base64ImageMap: HashMap<String, String>?) {
        super.onDetectCompletion(status, message, base64ImageMap)
        if (status == FaceStatusEnum.OK){
            uploadImage(base64ImageMap!!)
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            val toast = Toast.makeText(this, "采集超时", Toast.LENGTH_SHORT)
            toast.show()
            finish()
        }
    }
    /**
     * Hex buffer for the open-log reply. BLE_NOTIFY_SUC resets it, and BLE_NOTIFY_DATA appends to
     * it.
     */
    var result = ""

    /**
     * Delivered on the main thread. Events tagged with another activity's class name are dropped,
     * while events with an empty className are handled here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            Log.i("api", "数据来自上一个界面 , className = " + notify.className)
            return
        }
        when (notify.type) {
            // Bluetooth is available, so scanning starts for the normalized mac. The result comes
            // back as BLE_SCAN_SUCCESS or BLE_SCAN_FAIL.
            Constants.BLE_SPPORT -> MyApp.instance!!.startScanBle(mac!!, localClassName)
            Constants.BLE_UNSPPORTS -> {
                resfreshView()
                iv_result.setBackgroundResource(R.drawable.tab1_denied)
                tv_fail_reasion.text = "此设备不支持蓝牙"
            }
            Constants.BLE_SCAN_FAIL -> {
                resfreshView()
                iv_result.setBackgroundResource(R.drawable.tab1_denied)
                tv_fail_reasion.text = "未扫描到蓝牙设备"
            }
            // Stops scanning and keeps the found device for the battery read and for onDestroy,
            // then connects to it.
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                bleDevice = notify.device
                MyApp.instance!!.connectBle(notify.device!!, localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                // Acts only when lockOpen left an unlock payload. Clearing paraList after dealInfo
                // keeps a later reconnect from sending it again.
                if (paraList.isEmpty()) {
                } else {
                    Log.i("device", "connect3")
                    Thread.sleep(300)
                    // battery level byte from the advertisement data
                    val qued = bleDevice!!.scanRecord[7]
                    // Example: a byte of 85 gives 0.85f, which formats as "0.85". That string is
                    // sent with openNotify on success.
                    quantity = df.format(qued / 100.0f)
                    LogUtil.i("api", "qued = ${qued.toInt()} quantity = $quantity")
                    MyApp.instance!!.dealInfo(MyApp.globalLock!!.bledevice!!, paraList)
                    paraList.clear()
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                resfreshView()
                iv_result.setBackgroundResource(R.drawable.tab1_denied)
                tv_fail_reasion.text = device!!.note + "连接锁失败"
            }
            Constants.BLE_CONNECT_DISCON -> {
                val toast = Toast.makeText(this, "蓝牙连接断开", Toast.LENGTH_SHORT)
                toast.show()
            }
            Constants.BLE_OPEN_SUCCESS -> {
                // Multi-part writes raise this event once per part. Only the last part, where
                // currentPro equals totalPro, counts as the open result.
                if (notify.currentPro == notify.totalPro) {
                    resfreshView()
                    iv_result.setBackgroundResource(R.drawable.right)
                    if (!Util.isEmpty(device!!.note)){
                        tv_fail_reasion.text = device!!.note + "开锁成功"
                    } else {
                        tv_fail_reasion.text = device!!.bluetooth + "开锁成功"
                    }
                    // history_id stays -1 unless lockOpen supplied one, and in that case no open
                    // notification is sent.
                    if (history_id != -1) presenter4.openNotify(uid, device!!.mac_id, history_id, 1, quantity)
                }
            }
            Constants.BLE_OPEN_FAIL -> {
                resfreshView()
                iv_result.setBackgroundResource(R.drawable.tab1_denied)
                tv_fail_reasion.text = device!!.note + "开锁失败"
            }
            Constants.BLE_REQUEST_DATA_SUC -> {
            }
            Constants.BLE_REQUEST_DATA_FAIL,Constants.BLE_NOTIFY_FAIL -> {}
            Constants.BLE_UPDATE_ADMIN_PAS_SUC -> LogUtil.i("api", "----------suc1-----------")
            Constants.BLE_UPDATE_ADMIN_PAS_FAIL -> LogUtil.i("api", "----------fail1-----------")
            Constants.BLE_SYNC_MANAGER_SUC -> {
                LogUtil.i("api", "----------suc2----------")
                // Trace for three queued entries: sync() sets order to 1 and writes entry 0.
                // Completions then write entry 1 (order 2) and entry 2 (order 3). On the third
                // completion order equals the size, so syncNotify fires, then order becomes 4,
                // isAdminSync becomes 1 and updateAdmin runs. With an empty queue and order 0,
                // syncNotify and updateAdmin both run on the first completion.
                if (notify.currentPro == notify.totalPro) {
                    if (order == overLengthList.size) presenter3.syncNotify(uid, deviceInfo!!.lock_id.toString())
                    if (overLengthList.size > 0 && order < overLengthList.size) {
                        order += 1
                        info.clear()
                        // order is 1-based, so after the increment order - 1 is the index of the
                        // next unwritten entry.
                        info.add(overLengthList[order - 1])
                        Thread.sleep(300)
                        Log.i("api", "info.v = " + info[0].v)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                    } else {
                        order++
                        isAdminSync = 1
                        presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> LogUtil.i("api", "----------fail2-----------")
            Constants.BLE_NOTIFY_DATA -> {
                // Once openCount exceeds 1, incoming log chunks are ignored.
                if (openCount > 1) return
                val bytes = notify.byteData
                val str = ByteTool.bytesToHex(bytes!!)
                // Reassembly: BLE_NOTIFY_SUC resets result and dataLength. The first chunk fixes
                // dataLength as its hex length, and chunks of that length are appended without
                // parsing. A shorter chunk, or one that completes the length the frame's header
                // gives, counts as the last one: it is appended and the whole buffer is parsed.
                // Example: 40, 40 and 12 hex chars trigger one parse of 92 chars.
                if (str.length < dataLength || ProtocalUtils.parse16ToObject(result + str).bleEnd){
                    result += ByteTool.bytesToHex(bytes)
                    val data = ProtocalUtils.parse16ToObject(result)
                    Log.i("api", "ble = $data")
                    // Each entry of the parsed map is uploaded as its own open-log record for this
                    // lock's MAC.
                    for ((_, value) in data.mapStr!!){
                        Log.i("api", "value = " + value)
                        presenter2.syncOpenLog(uid, device!!.mac_id!!, value)
                    }
                }else{
                    // Only a full-length chunk that does not end the frame gets here, so
                    // dataLength stays at the first chunk's size.
                    dataLength = str.length
                    result += ByteTool.bytesToHex(bytes)
                }
                Log.i("api", "i =8")
            }
            Constants.BLE_NOTIFY_SUC -> {
                result = ""
                dataLength = 0
                Log.i("api", "i =7 ")
            }
        }
    }

    /**
     * Decodes the detector's "bestImage0" frame into bytes, writes it to a file, and sends it with
     * uid, MAC and manage_id. The verdict returns through this class's view callbacks.
     */
    fun uploadImage(imageMap: HashMap<String, String>) {
        if (device != null) tv_fail_reasion.text = device!!.note + "开锁中"
        val bytes = Base64Utils.decode(imageMap["bestImage0"].toString(), Base64.NO_WRAP)
        val file = Util.getFileByBytes(bytes)
        presenter.getOpenLockAndFace(uid, device!!.mac_id, device!!.manage_id, file!!)
    }

    /**
     * Hides the camera frame and round overlay and shows the result panel. Every outcome branch
     * calls this before setting its icon and message.
     */
    fun resfreshView() {
        mFrameLayout.visibility = View.GONE
        mFaceDetectRoundView.visibility = View.GONE
        rl_resultError.visibility = View.VISIBLE
    }

    /**
     * A non-empty encryptData starts the same Bluetooth check as lockOpen when a device is
     * present. An empty one is treated as a failed face match.
     */
    override fun showParamer(parame: Paramer) {
        paramaer = parame.encryptData
        if (!Util.isEmpty(paramaer)) {
            if (device != null) {

                MyApp.instance!!.checkBle(localClassName)

            }
        } else {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = "人证对比未通过，开锁失败，点击图标重试"
        }
    }

    /**
     * Unlock payload from the server. It is kept until BLE_CONNECT_SUC sends it through dealInfo.
     */
    private var paraList = ArrayList<LockInfo>()
    override fun lockOpen(list: List<LockInfo>, id: Int) {
        // Cleared before copying so a retry never mixes with a previous payload.
        paraList.clear()
        paraList.addAll(list)
        if (paraList.isEmpty()) {
            resfreshView()
            iv_result.setBackgroundResource(R.drawable.tab1_denied)
            tv_fail_reasion.text = "人证对比未通过，开锁失败，点击图标重试"
        } else {
            if (device != null) {
                // Kept for the openNotify call made once the open succeeds.
                history_id = id
                MyApp.instance!!.checkBle(localClassName)
            }
        }
    }

    override fun notifySuccess() {
    }

    override fun openLockFloorSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Stays 0 until the queued manager entries are all written and then becomes 1. At 1, update()
     * skips the open-log pull and sync() writes its whole list at once.
     */
    var isAdminSync = 0
    /**
     * Starts manager sync, which requires showDeviceInfo to have set deviceInfo.
     */
    override fun showOpenResult(result: Int) {
        presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
    }

    /**
     * Picks an icon by fraction: 1.0 or more gives b100, 0.75 to 1 gives b75, 0.5 to 0.75 gives
     * b50, 0.25 to 0.5 gives b25, and anything lower gives b10. Example: 0.6 shows b50 and "60%",
     * because toInt truncates toward zero.
     */
    private fun showelc(battery: Float) {
        val b = battery.toDouble()
        if (b >= 1.0) {
            iv_bat!!.setBackgroundResource(R.drawable.b100)
        } else if (b >= 0.75 && battery < 1) {
            iv_bat!!.setBackgroundResource(R.drawable.b75)
        } else if (b >= 0.5 && b < 0.75) {
            iv_bat!!.setBackgroundResource(R.drawable.b50)
        } else if (b >= 0.25 && b < 0.5) {
            iv_bat!!.setBackgroundResource(R.drawable.b25)
        } else if (b >= 0.10 && b < 0.25) {
            iv_bat!!.setBackgroundResource(R.drawable.b10)
        } else if (b < 0.10) {
            iv_bat!!.setBackgroundResource(R.drawable.b10)
        } else {
            iv_bat!!.setBackgroundResource(R.drawable.b10)
        }
        var elec = (battery * 100).toInt()
        tv_bat!!.text = "$elec%"
    }

    /**
     * Tracks whether the fl2 and fl3 rows are expanded. The ivUp listener toggles between setUp
     * and setDown.
     */
    var isUp = false
    fun setUp() {
        isUp = true
        fl2!!.visibility = View.VISIBLE
        fl3!!.visibility = View.VISIBLE
        ivUp!!.setImageResource(R.mipmap.pull_down)
    }

    fun setDown() {
        isUp = false
        fl2!!.visibility = View.GONE
        fl3!!.visibility = View.GONE
        ivUp!!.setImageResource(R.mipmap.pull_up)
    }

    /**
     * Stays -1 until showDeviceInfo copies it from deviceInfo. The renew page (type 2) receives
     * it.
     */
    private var manage_id = -1
    fun getManage_id(): Int {
        return manage_id
    }

    fun setManage_id(manage_id: Int) {
        this.manage_id = manage_id
    }

    private var lock_id = -1
    fun getLock_id(): Int {
        return lock_id
    }

    fun setLock_id(lock_id: Int) {
        this.lock_id = lock_id
    }

    /**
     * Stays null until showDeviceInfo runs. Most click handlers and the sync callbacks dereference
     * it.
     */
    private var deviceInfo: DeviceInfo? = null
    private var uid = 0
    var isGatewayType = 0
    var isLoraType = 0
    var isVoice = 0
    /**
     * Admins (is_admin 1 or 2) get their entries through the set* calls, which append to
     * adminList. Plain users get a few entries appended straight to itemList, gated by
     * power_password and card_power.
     */
    override fun showDeviceInfo(info: DeviceInfo) {
        isGatewayType = info.isGatewayType
        isLoraType = info.isLoraType
        // the last digit of lock_type encodes the supported unlock methods
        val lock_type = Integer.parseInt(info.lock_type.substring(info.lock_type.length - 1))
        deviceInfo = info
        lock_id = info.lock_id
        presenter5.getUserInfoByLockId(uid, info.lock_id)
        manage_id = deviceInfo!!.manage_id
        showelc(info.quantity)
        // Renew is offered only when both isShowRenew and is_renew are 1.
        if (info.isShowRenew == 1 && info.is_renew == 1) {
            itemList.add(ItemBean("续费", R.drawable.money, 2))
        }
        setAdd(if (info.is_admin == 1 || info.is_admin == 2) true else false)
        setManage(if (info.is_admin == 1 || info.is_admin == 2) true else false)
        // Types 2, 3, 4, 5 and 9 support passwords. p = 1 tells the add and manage pages about
        // that capability.
        if (lock_type == 2 || lock_type == 3 || lock_type == 4 || lock_type == 5 || lock_type == 9) {
            p = 1
            if (info.is_admin == 1 || info.is_admin == 2) {
                setTimelimited(true)
                setPin(true)
            } else {
                if (info.power_password == 1) {
                    itemList.add(ItemBean(getString(R.string.time_limit_pin), R.mipmap.fuction_timelimited, 13))
                    itemList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 5))
                    setTimelimited(false)
                    setPin(false)
                } else {
                    setTimelimited(false)
                    setPin(false)
                }
            }
        } else {
            // Locks without password support are sent to the settings page with a "pass" of 0.
            noPassword = 0
            setTimelimited(false)
            setPin(false)
        }
        // Types 4, 5, 6, 8 and 9 support cards, and c = 1 is forwarded like p. Types 4, 5 and 9
        // therefore enable both passwords and cards.
        if (lock_type == 4 || lock_type == 5 || lock_type == 6 || lock_type == 8 || lock_type == 9) {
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
        if (!Util.isEmpty(info.notice)) notice!!.setContent(info.notice)
        // Records are always available: type 17 is added for admins and type 6 for plain users.
        setRecord(true)
        setSet(if (info.is_admin == 1 || info.is_admin == 2) true else false)
        itemList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 6))
        itemList.add(ItemBean(getString(R.string.quick_out), R.mipmap.tools_checkout, 8))
        LogUtil.i("api", "admin=============-----------============" + info.is_admin)
        is_admin = info.is_admin
        // Swaps the placeholder view for the populated layout once data has arrived.
        base!!.visibility = View.GONE
        base_n!!.visibility = View.VISIBLE
        if (adapter == null) {
            // Plain users (is_admin 0) see itemList and everyone else sees adminList. fullList
            // keeps a copy of the chosen list so collapsing can be undone.
            if (info.is_admin == 0) this.adapter = ItemAdapter(this, itemList) else this.adapter = ItemAdapter(this, adminList)
            fullList.clear()
            if (info.is_admin == 0) for (b in itemList) fullList.add(b) else for (b in adminList) fullList.add(b)
            ivUpN!!.setOnClickListener {
                if (isNUp){
                    setNDown()
                }else{
                    setNUP()
                }
            }

            recyclerView!!.adapter = adapter
            recyclerView!!.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
            adapter!!.setListener(object : ItemAdapter.ItemClickListener {
                override fun onClick(type: Int) {
                    dealAct(type)
                }

            })
        } else {
            adapter!!.notifyDataSetChanged()
        }
        // Reapplies the current expand state to the freshly filled list. Collapsed keeps three
        // items.
        if (isNUp)  setNUP() else setNDown()
    }

    var is_admin = 0

    /**
     * The batch currently being written to the lock. update, sync, getInfo and the manager-sync
     * chain all refill it, so only one write sequence should be in flight at a time.
     */
    var info: ArrayList<LockInfo> = ArrayList()
    /**
     * Manager entries queued by sync(). They are written one per completion event and indexed
     * through order.
     */
    var overLengthList = ArrayList<LockInfo>()
    var click = false

    /**
     * An is_update of 1 means the firmware needs its admin password updated, so the data is
     * written if globalConnect succeeds. Otherwise the open-log pull is requested, but only while
     * isAdminSync is not 1.
     */
    override fun update(updateData: BaseData<LockInfo>) {
        LogUtil.i("api", "----is_update1 == " + updateData.is_update())
        if (updateData.is_update() == 1) {
            //固件需要更新管理密码了
            info.clear()
            info.addAll(updateData.sendLockData)
            if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
                if (!info.isEmpty()) {
                    Thread.sleep(300)
                    Log.i("api", "i = 4")
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_UPDATE_ADMIN_PAS_SUC, Constants.BLE_UPDATE_ADMIN_PAS_FAIL)
                }
            }
        } else {
            if (isAdminSync != 1) presenter2.getOpenLog(uid, deviceInfo!!.mac_id)
        }
    }

    override fun sync() {
    }

    /**
     * p and c start at 0 and are set to 1 by showDeviceInfo. f is never reassigned in this class,
     * so fingerprint is always forwarded as 0.
     */
    private var p: Int? = 0
    private var c: Int? = 0
    private var f: Int? = 0

    /**
     * The first non-empty batch before admin sync completes is queued, and only its entry 0 is
     * written with order 1. The rest follow one by one from acceptEvent. Any other batch is
     * written whole. A result with no update skips straight to updateAdmin.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api", "----is_update2 == " + updateData.is_update())
        if (updateData.is_update() == 1) {
            if (isAdminSync == 0 && !updateData.sendLockData.isEmpty()) {
                order = 1
                overLengthList.addAll(updateData.sendLockData)
                info.clear()
                info.add(updateData.sendLockData[0])
            } else {
                info.clear()
                info.addAll(updateData.sendLockData)
            }
            if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
                if (!info.isEmpty()) {
                    Thread.sleep(300)
                    Log.i("api", "i = 4")
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        } else {
            presenter3.updateAdmin(uid, deviceInfo!!.lock_id.toString())
        }
    }

    var isAccessControl = 0
    var isAccessControlOnline = 0
    /**
     * Hex length of the first notify chunk, used as the full-chunk size. 0 after BLE_NOTIFY_SUC.
     */
    var dataLength = 0
    var openCount = 0
    /**
     * Number of overLengthList entries already written, counting from 1.
     */
    var order = 0

    override fun lastLogin() {
    }

    var isFirst = true

    /**
     * An isContinue of 2 just leaves info cleared with nothing written. Otherwise notifications
     * are enabled before the request is written, so the reply comes back as BLE_NOTIFY_DATA
     * events.
     */
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        if (openCount>1) return
        info.clear()
        Log.i("api", "is = " + isContinue)
        if (isContinue != 2) {
            info.addAll(list)
            if (!info.isEmpty()) {
                if (MyApp.instance!!.globalConnect(mac!!, localClassName)) {
                    if (info.isEmpty()) {
                    } else {
                        MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                        Thread.sleep(300)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, Constants.BLE_REQUEST_DATA_SUC, Constants.BLE_REQUEST_DATA_FAIL)
                    }
                }
            }
        }
    }

    /**
     * Set from showStatue when status is not 1. While true, dealAct shows a toast and ignores
     * every tap.
     */
    private var isFrozen = false
    private var admin_mobile = ""
    fun getAdmin_mobile(): String {
        return admin_mobile
    }

    fun setAdmin_mobile(admin_mobile: String) {
        this.admin_mobile = admin_mobile
    }

    override fun showStatue(status: ParentStatus) {
        isFrozen = if (status.status != 1) true else false
        admin_mobile = status.parentMobile
    }

    /**
     * -1 means no open record to report, and lockOpen replaces it with the server's id.
     */
    var history_id = -1
    /**
     * Shows the same retry message as an empty unlock payload. Tapping the icon relaunches the
     * capture.
     */
    override fun showError(msg: String) {
        resfreshView()
        iv_result.setBackgroundResource(R.drawable.tab1_denied)
        tv_fail_reasion.text = "人证对比未通过，开锁失败，点击图标重试"
    }

    /**
     * Starts manager sync, the same as showOpenResult.
     */
    override fun showSuccess(msg: String) {
        presenter3.syncManager(uid, deviceInfo!!.lock_id.toString())
    }

    override fun showOpenLockList(openLockList: BaseList<OpenLockHistory>) {
    }

    override fun showQcAddress(path: String) {
    }

    override fun showManager(mobile: String) {
    }

    override fun showParamer(parame: String) {
    }

    /**
     * Disconnects only if a scan ever found the lock. EventBus is unregistered before super so no
     * event reaches a destroyed screen.
     */
    override fun onDestroy() {
        if (bleDevice != null) MyApp.instance!!.disConnectBle(bleDevice!!)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Every set* method follows this pattern. When allowed, it adds a grid item whose type dealAct
     * maps back to the same click handler and wires the static row. When not allowed, it greys the
     * row's icon and text.
     */
    fun setSet(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.lock_set), R.mipmap.fuction_set, 18))
            llSet.setOnClickListener {
                setClick()
            }
        } else {
            ivSet.setImageResource(R.mipmap.fuction_set_grey)
            tvSet.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * Defaults to 1. showDeviceInfo sets it to 0 for lock types without password support, and it
     * is forwarded as "pass".
     */
    var noPassword = 1
    private fun setClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putString("mac_id", device!!.mac_id)
        bundle.putString("pwd", deviceInfo!!.password)
        bundle.putInt("is_admin", deviceInfo!!.is_admin)
        bundle.putInt("pass", noPassword)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("img", deviceInfo!!.img)
        bundle.putString("room_category_name", deviceInfo!!.room_category_name)
        bundle.putString("mobile", deviceInfo!!.mobile)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putString("cover", deviceInfo!!.cover)
        bundle.putString("desc", deviceInfo!!.room_desc)
        bundle.putString("version", deviceInfo!!.firmware_version)
        bundle.putInt("lock_id",deviceInfo!!.lock_id)
        val intent = Intent(this, LockSettingActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setAdd(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.authority), R.mipmap.fuction_add, 11))
            llAdd.setOnClickListener {
                addClick()
            }
        } else {
            ivAdd.setImageResource(R.mipmap.fuction_add_grey)
            tvAdd.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * Forwards the capability flags p, c and f so the permission page can offer only what the lock
     * supports.
     */
    private fun addClick() {
        val bundle = Bundle()
        bundle.putInt("id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, PhoneAuthorityActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun setManage(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.authority_manage), R.mipmap.fuction_manage, 16))
            llMan.setOnClickListener {
                manageClick()
            }
        } else {
            ivMan.setImageResource(R.mipmap.fuction_manage_grey)
            tvMan.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    private fun manageClick() {
        val bundle = Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putInt("password", p!!)
        bundle.putInt("card", c!!)
        bundle.putInt("fingerprint", f!!)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, UserManageActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Type 12 in dealAct leads to the same fingerprintClick.
     */
    private fun setFingerprint(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.finger_print), R.mipmap.fuction_fingerprint, 12))
            llFin.setOnClickListener {
                fingerprintClick()
            }
        } else {
            ivFin.setImageResource(R.mipmap.fuction_fingerprint_grey)
            tvFin.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    var isNeed = true
    private fun fingerprintClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putInt("manage_id", deviceInfo!!.manage_id)
        bundle.putInt("isAdmin", deviceInfo!!.is_admin)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        val intent = Intent(this, FingerPrintManageActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Admins add type 14. Plain users with card_power instead get type 4 in itemList, and both
     * reach cardClick.
     */
    fun setCard(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.room_card), R.mipmap.fuction_card, 14))
            llCard.setOnClickListener {
                cardClick()
            }
        } else {
            ivCard.setImageResource(R.mipmap.fuction_card_grey)
            tvCard.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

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
        bundle.putInt("isAccessControl",isAccessControl)
        goPage(CardManagerActivity::class.java, bundle)
    }

    /**
     * Admin pin item is type 15, while the plain-user pin item is type 5. Both open pinClick.
     */
    fun setPin(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.pin), R.mipmap.fuction_pin, 15))
            llPin.setOnClickListener {
                pinClick()
            }
        } else {
            ivPin.setImageResource(R.mipmap.fuction_pin_grey)
            tvPin.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    /**
     * Unlike the other pages, this one receives the whole serialized device along with the lock
     * id.
     */
    private fun pinClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putSerializable("device", device!!)
        bundle.putInt("id", device!!.manage_id)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway", isGatewayType)
        bundle.putInt("isWifi", isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        LogUtil.i("api", "gggg ==== " + isGatewayType)
        goPage(PinManageActivity::class.java, bundle)
    }

    fun setRecord(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.pin_record), R.mipmap.fuction_record, 17))
            llRec.setOnClickListener {
                recordClick()
            }
        } else {
            ivRec.setImageResource(R.mipmap.fuction_record_grey)
            tvRec.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    private fun recordClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        bundle.putInt("isAccessControl",isAccessControl)
        val intent = Intent(this, LockRecordActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Admin time-limited item is type 13. The plain-user item added in showDeviceInfo uses the
     * same type 13.
     */
    fun setTimelimited(clickAble: Boolean) {
        if (clickAble) {
            adminList.add(ItemBean(getString(R.string.time_limit_pin), R.mipmap.fuction_timelimited, 13))
            llTime.setOnClickListener {
                timelimitedClick()
            }
        } else {
            ivTime.setImageResource(R.mipmap.fuction_timelimited_grey)
            tvTime.setTextColor(Color.parseColor("#AAAAAA"))
        }
    }

    private fun timelimitedClick() {
        isNeed = false
        val bundle = Bundle()
        bundle.putInt("isAdmin", is_admin)
        bundle.putString("lora", isLoraType.toString())
        bundle.putInt("gateway", isGatewayType)
        bundle.putInt("isWifi", isAccessControlOnline)
        bundle.putInt("isAccessControl",isAccessControl)
        bundle.putInt("lock_id", deviceInfo!!.lock_id)
        bundle.putString("lock_name", deviceInfo!!.note)
        bundle.putString("mac_id", deviceInfo!!.mac_id)
        bundle.putString("group", deviceInfo!!.room_category_name)
        bundle.putString("notice", deviceInfo!!.notice)
        bundle.putString("bluetooth", deviceInfo!!.bluetooth)
        goPage(LimitPswdActivity::class.java, bundle)
    }

    /**
     * Starts the page with the bundle as extras and does not expect a result.
     */
    protected fun goPage(clazz: Class<*>, bundle: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    protected fun goPageForResult(clazz: Class<*>, bundle: Bundle, requestCode: Int) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    protected fun goPage(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        startActivity(intent)
    }

    /**
     * Frozen accounts are blocked first: is_admin 1 sees the freeze2 text with the admin's mobile,
     * and everyone else sees freeze1. Types 0–9 come from the plain-user grid, 11–18 from the
     * admin grid, and 19–23 from other entries.
     */
    fun dealAct(actType: Int) {
        if (isFrozen) {
            if (is_admin != 1) {
                val toast = Toast.makeText(this, getString(R.string.freeze1), Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(this, getString(R.string.freeze2) + " " + admin_mobile, Toast.LENGTH_SHORT)
                toast.show()
            }
            return
        }
        isNeed = false
        when (actType) {
            0 -> {
                // With NFC present and no prior authentication (ISAUTH 0), the ID-card flow opens
                // with the saved phone. Otherwise face config is set and identity authentication
                // opens.
                val isAuth = UserPreference.getInt(UserPreference.ISAUTH, 0)
                if (NfcUtil.hasNfc(this) && isAuth == 0) {
                    val phone = UserPreference.getString(UserPreference.MOBILE, "")
                    val bundle = Bundle()
                    bundle.putString("phone", phone)
                    goPage(IdCardActivity::class.java, bundle)
                } else {
                    MyApp.instance!!.setFaceConfig()
                    goPage(IdentityAuthenActivity::class.java)
                }
                return
            }
            1 -> {
                goPage(BreakfastActivity::class.java)
                return
            }
            2 -> {
                val intent = Intent(this, ReNewActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("manage", manage_id)
                bundle.putInt("lock", lock_id)
                intent.putExtras(bundle)
                startActivity(intent)
                return
            }
            3 -> {
                fingerprintClick()
                return
            }
            4 -> {
                cardClick()
                return
            }
            5 -> {
                pinClick()
                return
            }
            6 -> {
                recordClick()
                return
            }
            7 -> {
                val intent = Intent(this, DeviceInfoActivity::class.java)
                val bundle = Bundle()
                if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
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
                // Opened for a result under Constants.REQUEST_STRING.
                startActivityForResult(intent, Constants.REQUEST_STRING)
            }
            8 -> {
                val bundle = Bundle()
                bundle.putInt("auth", device!!.manageStatus)
                bundle.putInt("manage_id", deviceInfo!!.manage_id)
                bundle.putInt("lock_id", deviceInfo!!.lock_id)
                goPage(SelfCheckOutActivity::class.java, bundle)
                return
            }
            9 -> {
                val intent = Intent(this, NoticeSetActivity::class.java)
                intent.putExtra("type", 9)
                intent.putExtra("id", device!!.lock_id)
                intent.putExtra("data", "")
                startActivity(intent)
            }
            11 -> addClick()
            12 -> fingerprintClick()
            13 -> timelimitedClick()
            14 -> cardClick()
            15 -> pinClick()
            16 -> manageClick()
            17 -> recordClick()
            18 -> setClick()
            // The only detail-page branch that checks deviceInfo for null first and does nothing
            // if it is missing.
            19 -> {
                if (deviceInfo != null) {
                    val intent = Intent(this, DeviceInfoActivity::class.java)
                    val bundle = Bundle()
                    if (!Util.isEmpty(deviceInfo!!.note)) bundle.putString("note", deviceInfo!!.note)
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
                return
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
            22 -> goPage(FingerActivity::class.java)
            23 -> {
                val bundle = Bundle()
                bundle.putString("mac", device!!.mac_id)
                bundle.putInt("version", deviceInfo!!.feature_version)
                bundle.putInt("id", device!!.lock_id)
                bundle.putString("lora", isLoraType.toString())
                bundle.putInt("isGate", isGatewayType)
                goPage(FaceActivity::class.java, bundle)
            }
        }
    }

    /**
     * Grid expand state. showDeviceInfo reapplies it after every rebuild.
     */
    private var isNUp = false
    var adminList = ArrayList<ItemBean>()
    /**
     * Snapshot of the full item list taken when the adapter is built. Expanding copies it back
     * into the visible list.
     */
    var fullList: ArrayList<ItemBean> = ArrayList()
    var itemList: ArrayList<ItemBean> = ArrayList()
    /**
     * Refills whichever list the adapter shows from fullList and marks the grid as expanded.
     */
    fun setNUP() {
        ivUpN!!.setBackgroundResource(R.mipmap.pull_down)
        isNUp = true
        if (is_admin == 0) {
            itemList.clear()
            itemList.addAll(fullList)
        } else {
            adminList.clear()
            adminList.addAll(fullList)
        }
        adapter!!.notifyDataSetChanged()
    }

    // collapsed grid shows only the first three entries
    fun setNDown() {
        // Example: with five items in fullList, indices 0 to 2 stay visible. fullList must hold at
        // least three entries.
        ivUpN!!.setBackgroundResource(R.mipmap.pull_up)
        isNUp = false
        if (is_admin == 0) {
            itemList.clear()
            for (i in 0..2) itemList.add(fullList[i])
        } else {
            adminList.clear()
            for (i in 0..2) adminList.add(fullList[i])
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Formats the battery fraction with two decimals. quantity stays "" until a connect with a
     * pending payload sets it.
     */
    val df = DecimalFormat("0.00")
    var quantity = ""

}
