/*
 * Scans for nearby Bluetooth locks, lists them strongest signal first, and registers the lock the
 * user taps. A tap on a list entry reads the lock's scan record and either asks the presenter who
 * administers the lock or sends an add-admin request. From then on the flow is driven by
 * callbacks: presenter results arrive through the View interface methods, and Bluetooth progress
 * arrives as Notify events on the main thread. The fields chosen at tap time (connetBle, macid,
 * lockType, version and the rest) are shared by every later step. The final step waits for both
 * the lock-data update and the group update before returning to MainActivity.
 */
package com.soltevel.coslock.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.AddLockAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.GlobalLockBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.ScanAllBleDeviceBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddLoackPresenter
import com.soltevel.coslock.mvp.presenter.MakeGroupPresenter
import com.soltevel.coslock.mvp.presenter.UpdateDeviceInfoPresenter
import com.soltevel.coslock.mvp.view.AddLoackView
import com.soltevel.coslock.mvp.view.MakeGroupView
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.MarvelUtils
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddLockActivity : BaseActivity(), AddLoackView.View, UpdateDeviceInfoView.View, MakeGroupView.View {
    val presenter by lazy { AddLoackPresenter() }
    val presenter2 by lazy { UpdateDeviceInfoPresenter() }
    val presenter3 by lazy { MakeGroupPresenter() }
    var adapter: AddLockAdapter? = null
    /**
     * id and pid come from the intent, default to 0, and are passed unchanged to addAdmin; id is
     * also the group passed to setGroup.
     */
    var id = 0
    var pid = 0
    var quantity = 0
    var uid = 0
    var deviceList: MutableList<ScanAllBleDeviceBean> = mutableListOf()
    var isDataSetSuccess = false
    var isGroupSetSuccess = false
    var connetBle: BleDevice? = null
    /**
     * Counts the notify packets received and is only used in the log line.
     */
    var resultCount = 0
    var macid = ""
    var lockType = ""
    var addLock = false
    var bluetooth: String? = ""
    val df = DecimalFormat("0.00")
    var chooseIndex = -1
    /**
     * Holds the lock info list most recently delivered to dealInfo; writeIntoDevice sends this
     * list to the lock after the connect or notify step.
     */
    var infos: ArrayList<LockInfo>? = ArrayList()
    var version: Int? = 0
    /**
     * Stays -1 until showAdmin or showSuccess supplies a manager id; it is forwarded to setGroup
     * and to SetLockActivity.
     */
    var manager_id = -1
    // 0: enable notifications after connecting; otherwise write the lock info directly
    var connectType = 0
    var note: String? = ""
    var path: String? = ""
    /**
     * Accumulates hex text across notify packets until the parser reports the end of a frame.
     */
    var result = ""
    var model = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_addlock
    }

    var bigLockType = 0

    /**
     * A missing "note" or "path" extra becomes an empty string, so the later note!! and path!! in
     * showSuccess do not fail on these values.
     */
    override fun initIntentData(intent: Intent) {
        id = intent.getIntExtra("id", 0)
        pid = intent.getIntExtra("pid", 0)
        note = intent.getStringExtra("note") ?: ""
        path = intent.getStringExtra("path") ?: ""
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // All three presenters report back to this activity, so it has to be attached to each
        // before any request is made.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        //注册eventBus
        EventBus.getDefault().register(this)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_lcok)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Pull-to-refresh restarts discovery: any running scan is cancelled and the list is
        // emptied before a new scan, so devices that are out of range drop off.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnRefreshListener { refreshlayout ->
            if (BleManager.getInstance().isBlueEnable) {
                if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
                    BleManager.getInstance().cancelScan()
                }
                deviceList.clear()
                notifyAdapter()
                // Blocks the main thread for 300 ms between cancelling the old scan and starting a
                // new one.
                Thread.sleep(300)
                MyApp.getInstance()!!.scanAllBle()
                // Closes the refresh header after 1000 ms instead of waiting for scan results.
                refreshlayout.finishRefresh(1000)
            } else {
                MyApp.getInstance()!!.checkBle(localClassName)
                refreshlayout.finishRefresh()
            }
        }
        // Android 12 and later need the Bluetooth scan and connect permissions; older versions
        // need fine location, so each version gets its own permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getP2()
        } else {
            getP()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events with a className for another screen are ignored; events with an empty className
        // are handled by every screen.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className)
                return
            }
        }
        if (notify.type == Constants.BLE_SPPORT) {
            MyApp.getInstance()!!.scanAllBle()
        } else if (notify.type == Constants.BLE_UNSPPORTS) {
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.bluetooth_not_support)
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {
            // A failed scan shows the not-found hint and stops the scan.
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.davice_not_find)
            BleManager.getInstance().cancelScan()
        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_ADD_ADMIN_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_NOTIFY_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
            // Only results with a device name are listed, because the dedupe check below compares
            // names.
            if (notify.ble != null) {
                if (notify.ble!!.ble != null) {
                    if (notify.ble!!.ble!!.name != null) {
                        findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).visibility = View.VISIBLE
                        if (deviceList.size > 0) {
                            var isSame = false
                            for (i in deviceList.indices) {
                                // Devices are deduplicated by name, not by MAC, so a second result
                                // with the same name is dropped even when its signal strength
                                // changed.
                                if (notify.ble!!.ble!!.name == deviceList[i].ble!!.name) {
                                    isSame = true
                                }
                            }
                            if (!isSame) {
                                deviceList.add(notify.ble!!)
                                notifyAdapter()
                            }
                        } else {
                            deviceList.add(notify.ble!!)
                            notifyAdapter()
                        }
                    }
                }
            }
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {
            showProgressMessage("设备连接成功,正在添加管理员...")
            Log.i("device", "22222")
            // The chosen lock is published as MyApp.globalLock under macid, and writeIntoDevice in
            // the else branch reads its device from there.
            MyApp.globalLock = GlobalLockBean(macid, connetBle!!)
            // In this class connectType is only ever set to 0 (in dealInfo), so a successful
            // connect always enables notifications first; the admin write then follows in the
            // BLE_NOTIFY_SUC branch.
            if (connectType == 0) {
                MyApp.getInstance()!!.notifyData(connetBle!!)
            } else {
                Thread.sleep(200)
                MyApp.getInstance()!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice, infos!!, Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL
                )
            }
        } else if (notify.type == Constants.BLE_ADD_ADMIN_SUC) {
            // currentPro and totalPro track a multi-part write; the message is updated only once
            // the last part has been acknowledged.
            if (notify.currentPro == notify.totalPro) {
                showProgressMessage("设备连接成功,正在添加管理员...")
            }
        } else if (notify.type == Constants.BLE_ADD_PSWD_SUC) {
            // After the final part of the write, the lock's id, version, name, type and manager id
            // go to SetLockActivity.
            if (notify.currentPro == notify.totalPro) {
                LogUtil.i("device", "111111111")
                val bundle = Bundle()
                bundle.putString("id", macid)
                bundle.putInt("version", version!!)
                bundle.putString("bluetooth", bluetooth)
                bundle.putString("lockType", lockType)
                bundle.putInt("manager_id", manager_id)
                goPage(SetLockActivity::class.java, bundle)
                cancelProgressDialog()
            }
        } else if (notify.type == Constants.BLE_ADD_PSWD_FAIL) {
            LogUtil.i("device", "22222222")
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_NOTIFY_SUC) {
            // The admin write begins only after notifications are on, so the lock's reply can
            // reach the BLE_NOTIFY_DATA branch.
            MyApp.getInstance()!!.writeIntoDevice(
                connetBle!!, infos!!, Constants.BLE_ADD_ADMIN_SUC, Constants.BLE_ADD_ADMIN_FAIL
            )
        } else if (notify.type == Constants.BLE_NOTIFY_DATA) {
            resultCount++
            result += ByteTool.bytesToHex(notify.byteData!!)
            // The whole accumulated hex string is re-parsed after every packet, not just the
            // newest one.
            val data = ProtocalUtils.parse16ToObject(result)
            LogUtil.i("api", "count == " + resultCount + "  result = " + result + "  isEnd == " + data.isBleEnd)
            if (data.isBleEnd) {
                // The buffer is cleared once a frame ends, whatever the result, so the next reply
                // starts fresh.
                result = ""
                if (data.mapStr!!.containsKey("02")) { //添加成功
                    // Only the value "00" under key "02" counts as success; it clears the global
                    // lock and asks the presenter to record the add for this user and MAC.
                    if (data.mapStr!!["02"] == "00") {
                        MyApp.globalLock = null
                        presenter.addSuccess(uid, macid, 1)
                    } else {
                        Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sorts, then creates the adapter on the first call or refreshes it on later calls.
     */
    fun notifyAdapter() {
        if (deviceList.size > 1) {
            // Negating rssi sorts descending by signal, so -40 dBm is listed before -70 dBm (40 is
            // less than 70).
            deviceList.sortWith { o1, o2 -> (o1.ble!!.rssi * -1).compareTo(o2.ble!!.rssi * -1) }
        }
        // The adapter and its click listener are created once and keep a reference to deviceList,
        // so later changes only need notifyDataSetChanged.
        if (adapter == null) {
            adapter = AddLockAdapter(this, deviceList)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter!!.setOnItemClickListener(object : AddLockAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    // chooseIndex is set before the scan record is validated, so it changes even
                    // when the tap is rejected below.
                    chooseIndex = position
                    val bean = deviceList[position]
                    // MarvelUtils decodes power, type, model and version from the scan record; a
                    // null result means the record could not be decoded and the tap is ignored.
                    val data = MarvelUtils().getDevice(bean.ble!!.scanRecord, bean.ble!!.name, bean.ble!!.mac)
                    if (data == null) {
                        Toast.makeText(this@AddLockActivity, getString(R.string.wrong_data), Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The byte at index 8 of the scan record picks the path: 1 looks up the
                    // current admin with getAdmin, any other value goes straight to addAdmin
                    // through hintDialog.
                    val lockFlag = bean.ble!!.scanRecord[8]
                    connetBle = deviceList[position].ble
                    macid = deviceList[position].mac_id!!
                    bluetooth = connetBle!!.name
                    // These fields are copied now because hintDialog, SetLockActivity and the
                    // later events all read them rather than the list entry.
                    quantity = data.devicePower.toInt()
                    lockType = data.deviceType
                    bigLockType = data.deviceBigType.toInt()
                    model = data.model
                    version = data.deviceVersion.toInt()
                    if (lockFlag.toInt() != 1) {
                        hintDialog(position)
                    } else {
                        lockType = data.deviceType
                        showProgressDialog("")
                        // isClickAble blocks repeat getAdmin requests while one is pending;
                        // showAdmin and showError set it back to true.
                        if (isClickAble) {
                            isClickAble = false
                            presenter.getAdmin(uid, bean.mac_id!!, bean.ble!!.name)
                        }
                    }
                }
            })
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Only guards the getAdmin path; hintDialog does not check it.
     */
    var isClickAble = true
    /**
     * Despite its name, shows no dialog of its own: it shows a progress dialog, sends the
     * add-admin request from the fields set at tap time, and stops scanning.
     */
    fun hintDialog(position: Int) {
        showProgressDialog("123")
        LogUtil.i(
            "api",
            "bluetooth = " + bluetooth + " quantity = " + quantity + " lockType = " + lockType + " bigLockType = " + bigLockType + " version = " + version
        )
        presenter.addAdmin(
            uid,
            macid,
            bluetooth!!,
            df.format(quantity / 100f),
            lockType,
            bigLockType,
            version!!,
            1,
            id,
            pid,
            model
        )
        MyApp.getInstance()!!.cancelScanBle()
    }

    /**
     * Disconnects and stops scanning only if a lock was chosen; with no tap, no connection was
     * made by this screen.
     */
    override fun onDestroy() {
        if (connetBle != null) {
            MyApp.getInstance()!!.disConnectBle(connetBle!!)
            MyApp.getInstance()!!.cancelScanBle()
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Events are dropped from pause until onResume registers again, so results posted while
        // paused are not delivered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Both onRestart and onResume re-register, and each checks isRegistered first, because
     * EventBus throws if the same subscriber is registered twice.
     */
    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Starts the connection to the chosen lock and stores the lock info that is written once the
     * connect and notify events arrive.
     */
    override fun dealInfo(info: List<LockInfo>) {
        connectType = 0
        MyApp.getInstance()!!.connectBle(connetBle!!, localClassName, Integer.MAX_VALUE)
        Log.i("device", "1111")
        infos!!.clear()
        infos!!.addAll(info)
    }

    override fun deleteSuccess() {}
    override fun setPassword(list: List<LockInfo>) {
    }

    override fun showGroup(list: List<Category>) {}
    /**
     * An empty phone means no one administers the lock yet: the manager id is kept and the screen
     * closes. Otherwise the existing admin's phone is shown.
     */
    override fun showAdmin(phone: String?, manage_id: Int) {
        isClickAble = true
        cancelProgressDialog()
        if (Util.isEmpty(phone)) {
            manager_id = manage_id
            addPwd()
        } else {
            showHaveAdminDialog(phone!!)
        }
    }

    /**
     * The lock-data update and the group update can finish in either order; each sets its own flag
     * and only the second one moves on.
     */
    override fun setSuccess() {
        isDataSetSuccess = true
        checkAndGo()
    }

    override fun callbackGroupName(namePosition: Int) {
        isGroupSetSuccess = true
        checkAndGo()
    }

    private fun checkAndGo() {
        // Both flags are reset before leaving, so a repeated callback cannot trigger a second
        // navigation.
        if (isDataSetSuccess && isGroupSetSuccess) {
            isDataSetSuccess = false
            isGroupSetSuccess = false
            MyApp.getInstance()!!.finishAllActivity()
            goPage(MainActivity::class.java)
        }
    }

    /**
     * Re-enables taps and closes the progress dialog so the user can try again after any presenter
     * error.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        isClickAble = true
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // msg carries the manager id as text; Integer.valueOf throws NumberFormatException if it
        // is not a number.
        manager_id = Integer.valueOf(msg)
        MyApp.globalLock = null
        // The hotel tools open this screen without "note" and "path": both are then empty.
        presenter2.setLockDta(uid, macid, note!!, path!!, "", "", "", 0)
        // Runs at the same time as the lock-data update above; checkAndGo waits for both results.
        presenter3.setGroup(uid, manager_id, id, 0)
    }

    fun addPwd() {
        finish()
    }

    /**
     * Shows the existing admin's phone number at the start of the message, in blue, and makes it
     * tappable.
     */
    fun showHaveAdminDialog(phone: String) {
        //通过AlertDialog.Builder这个类来实例化我们的一个AlertDialog的对象
        val dialog =
            AlertDialog.Builder(this, R.style.TransparentDialog).create()
        //new出一个布局对象，把布局文件导入到布局对象中
        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.layout_dialog_have_admin, null)
        val tv_sure = v.findViewById<TextView>(R.id.tv_sure)
        val tv_admin = v.findViewById<TextView>(R.id.tv_admin)
        val s = phone + getString(R.string.isadmin_lin1) + getString(R.string.isadim_line2)
        val spannableString = SpannableStringBuilder(s)
        // The color span and the click span cover the same range, 0 to phone.length, so only the
        // number itself is styled and tappable.
        spannableString.setSpan(ForegroundColorSpan(Color.BLUE), 0, phone.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is required for a TextView to pass touches to ClickableSpan.
        tv_admin.movementMethod = LinkMovementMethod.getInstance()
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                intent.data = Uri.parse("tel:$phone")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                dialog.dismiss()
            }
        }, 0, phone.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_admin.text = spannableString
        tv_sure.setOnClickListener { dialog.dismiss() }
        dialog.setView(v)
        dialog.show()
    }

    /**
     * Request code 222 is shared with getP, so the result goes to getLocationAndPhoneStateYes or
     * getLocationAndPhoneStateNo for either permission set.
     */
    fun getP2() {
        if (!AndPermission.hasPermission(
                this, "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"
            )
        ) {
            // LOC2 set to 1 means an earlier request was denied; instead of asking again, only a
            // warning toast is shown.
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                Toast.makeText(this, "定位权限获取失败，蓝牙操作可能会失败", Toast.LENGTH_SHORT).show()
            } else {
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@AddLockActivity)
                            .requestCode(222)
                            .callback(this@AddLockActivity)
                            .permission(
                                "android.permission.BLUETOOTH_SCAN",
                                "android.permission.BLUETOOTH_CONNECT"
                            )
                            .start()
                    }
                })
            }
        } else {
            // Permissions alone are not enough here: location services must also be on before
            // Bluetooth checking starts.
            if (!checkGPSIsOpen()) {
                android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(
                        getString(R.string.cancel)
                    ) { di: DialogInterface, _ -> di.dismiss() }
                    .setPositiveButton(getString(R.string.go_to_set)) { di: DialogInterface, _ ->
                        di.dismiss()
                        // Opens the system location settings; this class does not override
                        // onActivityResult, so returning from settings does not itself restart the
                        // check.
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }
                    .setCancelable(false)
                    .show()
            } else {
                MyApp.getInstance()!!.checkBle(localClassName)
            }
        }
    }

    fun getP() {
        if (!AndPermission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            // LOC is set to 1 after any answer, granted or denied, so if the permission is missing
            // later no new request is made and only the toast appears.
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                Toast.makeText(this, "定位权限获取失败，蓝牙操作可能会失败", Toast.LENGTH_SHORT).show()
            } else {
                showLocDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@AddLockActivity)
                            .requestCode(222)
                            .callback(this@AddLockActivity)
                            .permission("android.permission.ACCESS_FINE_LOCATION")
                            .start()
                    }
                })
            }
        } else {
            if (!checkGPSIsOpen()) {
                android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(
                        getString(R.string.cancel)
                    ) { di: DialogInterface, _ -> di.dismiss() }
                    .setPositiveButton(getString(R.string.go_to_set)) { di: DialogInterface, _ ->
                        di.dismiss()
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }
                    .setCancelable(false)
                    .show()
            } else {
                MyApp.getInstance()!!.checkBle(localClassName)
            }
        }
    }

    /**
     * 用于判断GPS是否打开
     *
     * @return GPS打开返回true
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the "gps" provider is checked; having network location alone still counts as off.
        return locationManager.isProviderEnabled("gps")
    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222222")
        // LOC is recorded on grant as well, for both permission sets, since they share request
        // code 222.
        UserPreference.putInt(UserPreference.LOC, 1)
        // After the grant, the same location-services check is done before Bluetooth checking
        // starts.
        if (!checkGPSIsOpen()) {
            LogUtil.i("api", "33333333333333333")
            android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.hint))
                .setMessage(getString(R.string.need_bluetooth_and_address))
                .setNegativeButton(getString(R.string.cancel)
                ) { di: DialogInterface, _ -> di.dismiss() }
                .setPositiveButton(getString(R.string.go_to_set)) { di: DialogInterface, _ ->
                    di.dismiss()
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                }
                .setCancelable(false)
                .show()
        } else {
            LogUtil.i("api", "44444444444444")
            MyApp.getInstance()!!.checkBle(localClassName)
        }
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        LogUtil.i("api", "11111111111111")
        // Denial sets both LOC and LOC2, so neither getP nor getP2 will show the permission
        // request again.
        UserPreference.putInt(UserPreference.LOC, 1)
        UserPreference.putInt(UserPreference.LOC2, 1)
    }


}
