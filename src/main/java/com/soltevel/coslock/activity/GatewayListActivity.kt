/*
 * Lists nearby Bluetooth gateways found by scanning and opens a Wi-Fi setup screen for the one the
 * user taps. On start it checks scan permissions (Bluetooth scan and connect on Android 12 and up,
 * fine location below that), then whether GPS is on, and only then calls MyApp.checkBle with this
 * screen's class name. Scan status and results arrive as Notify events on the main thread.
 * acceptEvent drops events tagged for another screen, updates the hint text and appends each
 * gateway whose name is not yet listed. Pull-to-refresh cancels any running scan, clears the list
 * and scans again, and leaving the screen cancels the scan.
 */
package com.soltevel.coslock.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.AddGatewatAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.ScanAllBleDeviceBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GatewayListActivity : BaseActivity() {
    /**
     * Shared by reference with the adapter, so every change here must be followed by
     * notifyAdapter; entries are unique by BLE name, not by MAC.
     */
    var deviceList: MutableList<ScanAllBleDeviceBean> = mutableListOf()
    /**
     * Stays null until the first result reaches notifyAdapter, which then builds it.
     */
    var adapter: AddGatewatAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_gatewat_list
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.add_gateway)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Registration is dropped in onPause and restored in onResume, so events are
        // received only while the screen is in front.
        EventBus.getDefault().register(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).apply {
            setRefreshHeader(MyClassicsHeader(this@GatewayListActivity))
            setPrimaryColorsId(R.color.white)
            setEnableLoadMore(false)
            setRefreshFooter(MyClassicsFooter(this@GatewayListActivity).apply {
                setSpinnerStyle(SpinnerStyle.Scale)
            })
            // Refresh only rescans when Bluetooth is on; otherwise it goes back through checkBle
            // and starts no scan here.
            setOnRefreshListener { refreshlayout: RefreshLayout ->
                if (BleManager.getInstance().isBlueEnable) {
                    if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
                        BleManager.getInstance().cancelScan()
                    }
                    deviceList.clear()
                    notifyAdapter()
                    // Waits 300 ms after cancelling before the new scan starts, on the same thread
                    // that runs this refresh callback.
                    Thread.sleep(300)
                    MyApp.getInstance()!!.scanAllGateway()
                    // Closes the refresh header after 1000 ms whether or not any gateway has been
                    // found yet.
                    refreshlayout.finishRefresh(1000)
                } else {
                    // Passes localClassName, the same tag that acceptEvent accepts, so events sent
                    // back for this screen are not dropped.
                    MyApp.getInstance()!!.checkBle(localClassName)
                }
            }
        }

        // From Android 12 (API 31) BLE scanning needs the runtime Bluetooth permissions; older
        // versions need fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getP2()
        } else {
            getP()
        }
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // An event with an empty className is handled by any screen; a tagged one must match this
        // screen's localClassName.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className}")
                return
            }
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> MyApp.getInstance()!!.scanAllGateway()
            Constants.BLE_UNSPPORTS -> {
                findViewById<TextView>(R.id.tv_hint).text = getString(R.string.bluetooth_not_support)
            }
            // A failed scan shows the not-found hint and stops scanning.
            Constants.BLE_SCAN_FAIL -> {
                findViewById<TextView>(R.id.tv_hint).text = getString(R.string.davice_not_find)
                BleManager.getInstance().cancelScan()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            // The hint is hidden and the list shown on the first result; results with a null ble
            // are ignored.
            Constants.BLE_SCAN_SUCCESS -> {
                if (notify.ble != null) {
                    findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).visibility = View.VISIBLE
                    // Duplicates are matched by name: if the list already holds "GW-A", a second
                    // advert named "GW-A" is dropped even with a different MAC.
                    if (deviceList.isNotEmpty()) {
                        var isExist = false
                        for (i in deviceList.indices) {
                            if (notify.ble!!.ble!!.name == deviceList[i].ble!!.name) {
                                isExist = true
                            }
                        }
                        if (!isExist) {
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
    }


    /**
     * Builds the adapter on the first call and sets it on the RecyclerView; later calls only
     * refresh the whole list.
     */
    fun notifyAdapter() {
        if (adapter == null) {
            adapter = AddGatewatAdapter(this, deviceList)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter!!.setOnItemClickListener(object : AddGatewatAdapter.OnItemClickLisenter {
                // Reads the entry at the tapped position and passes its mac_id as "mac" and its
                // BLE name as "blue" to WifiActivity2.
                override fun setOnItemClickLisenter(view: View, positon: Int) { //点击某一项
                    val bundle = Bundle()
                    bundle.putString("mac", deviceList[positon].mac_id)
                    bundle.putString("blue", deviceList[positon].ble!!.name)
                    val scanRecord = deviceList[positon].ble!!.scanRecord
                    LogUtil.i("api", "ssss === ${ByteTool.bytesToHex(scanRecord)}")
                    goPage(WifiActivity2::class.java, bundle)
                }
            })
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Leaving the screen stops both events and scanning; onResume registers again but does not
     * rescan, so a new scan needs a refresh or a BLE_SPPORT event.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan()
        }
    }

    /**
     * The isRegistered check matters because EventBus throws when the same subscriber registers
     * twice, and onResume also registers right after this.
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

    override fun showSuccess(msg: String) {

    }

    /**
     * Any error closes the progress dialog and shows the message as a toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Without fine location, a stored LOC of 1 means the user already answered once, so only a
     * toast is shown and nothing is requested; otherwise an explanation dialog leads to a request
     * with code 222.
     */
    fun getP() {
        if (!AndPermission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            // LOC is set to 1 on both grant and denial, so after one denial this screen never asks
            // again.
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                Toast.makeText(this, "定位权限获取失败，蓝牙操作可能会失败", Toast.LENGTH_SHORT).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@GatewayListActivity).requestCode(222).callback(
                        this@GatewayListActivity
                    ).permission("android.permission.ACCESS_FINE_LOCATION").start()
                }
            })
        } else {
            // With GPS off, the dialog only offers the location settings screen; no scan is
            // started from this path.
            if (!checkGPSIsOpen()) {
                AlertDialog.Builder(this).setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .setPositiveButton(getString(R.string.go_to_set)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }.setCancelable(false).show()
            } else {
                MyApp.getInstance()!!.checkBle(localClassName)
            }
        }
    }


    /**
     * Same flow as getP, but it checks the Bluetooth scan and connect permissions and uses the
     * LOC2 flag.
     */
    fun getP2() {
        if (!AndPermission.hasPermission(this, "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")) {
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                Toast.makeText(this, "定位权限获取失败，蓝牙操作可能会失败", Toast.LENGTH_SHORT).show()
                return
            }
            showLocDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@GatewayListActivity).requestCode(222).callback(
                        this@GatewayListActivity
                    ).permission("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT").start()
                }
            })
        } else {
            if (!checkGPSIsOpen()) {
                AlertDialog.Builder(this).setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .setPositiveButton(getString(R.string.go_to_set)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                    }.setCancelable(false).show()
            } else {
                MyApp.getInstance()!!.checkBle(localClassName)
            }
        }
    }


    /**
     * Only the GPS provider counts; a network-only location setting still returns false.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * AndPermission routes a grant for request code 222 here; after marking the flags it runs the
     * same GPS check and checkBle handoff as getP.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        LogUtil.i("api", "222222222222222")
        UserPreference.putInt(UserPreference.LOC, 1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UserPreference.putInt(UserPreference.LOC2, 1)
        }
        if (!checkGPSIsOpen()) {
            LogUtil.i("api", "33333333333333333")
            AlertDialog.Builder(this).setTitle(getString(R.string.hint))
                .setMessage(getString(R.string.need_bluetooth_and_address))
                .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .setPositiveButton(getString(R.string.go_to_set)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                }.setCancelable(false).show()
        } else {
            LogUtil.i("api", "44444444444444")
            MyApp.getInstance()!!.checkBle(localClassName)
        }
    }

    /**
     * A denial also marks the flags, so the next getP or getP2 call shows a toast instead of
     * asking again, and no scan is started.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        LogUtil.i("api", "11111111111111")
        UserPreference.putInt(UserPreference.LOC, 1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UserPreference.putInt(UserPreference.LOC2, 1)
        }
    }
}
