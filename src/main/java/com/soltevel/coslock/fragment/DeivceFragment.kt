/*
 * Shows the signed-in user's devices as a paged two-column grid that can be filtered by building
 * or floor category and by device type, and sorted by name, creation time or battery level. It
 * acts as the view for five presenters, which report back through the overridden View methods;
 * every list load goes through getDeviceList_2 with the shared page, filter and sort fields.
 * Tapping a device picks an unlock, face, ID-card or result screen from is_admin, manageStatus and
 * is_face. A long press deletes the device, or for admin devices runs a factory reset: it fetches
 * reset data from the server, writes it over BLE through MyApp, then reports back. BLE progress
 * arrives as EventBus Notify events in acceptEvent, and the fragment only receives them between
 * onResume and onPause. The scan icon checks runtime permissions and GPS before opening the QR
 * screen.
 */
package com.soltevel.coslock.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jpush.android.api.JPushInterface

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.activity.DeviceSearchActivity
import com.soltevel.coslock.activity.IdCardActivity
import com.soltevel.coslock.activity.IdentityAuthenActivity
import com.soltevel.coslock.activity.LockQrDealActivity
import com.soltevel.coslock.activity.MainActivity
import com.soltevel.coslock.activity.ResultActivity
import com.soltevel.coslock.activity.SetLockActivity
import com.soltevel.coslock.activity.UserFaceOpenDoorActivty
import com.soltevel.coslock.adapter.DeviceListAdapter
import com.soltevel.coslock.adapter.GroupAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.HotelInfoBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CategoryPresenter2
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.JgPresenter
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.presenter.StoreInformationPresenter
import com.soltevel.coslock.mvp.view.CategoryView2
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.JgView
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.mvp.view.StoreInformationView
import com.soltevel.coslock.utils.AndroidCheckUtils
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.clj.fastble.data.BleDevice
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implementing all five View interfaces routes every presenter callback into this one object, so
 * the list, filter and reset state lives in plain fields shared by those callbacks and the click
 * handlers.
 */
class DeivceFragment : BaseFragment(), DeviceListView.View, LockSettingView.View,JgView.View,
    StoreInformationView.View,CategoryView2.View {

    companion object {
        /**
         * The attached Bundle is empty, and nothing in this class reads fragment arguments.
         */
        fun getInstance(): DeivceFragment {
            val categoryFragment = DeivceFragment()
            val bundle = Bundle()
            categoryFragment.arguments = bundle
            return categoryFragment
        }
    }
    var isSshow = false
    var isFshow = false


    /**
     * When shown, the dropdown container is moved to the x position of the first-level group
     * header if tabType is 0, and otherwise to the second-level header.
     */
    fun showTabView(isNeedShow: Boolean) {
        if (isNeedShow) {
            findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_groupList)?.x = if(tabType == 0) findViewById<FrameLayout>(R.id.fl_f_group).x else findViewById<FrameLayout>(R.id.fl_s_group).x
        } else {
            findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.GONE
        }
    }


    /**
     * Scan entry point for Android 12 and later, where Bluetooth access needs BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT instead of location. If any of the three permissions is missing, the user
     * is asked at most once; otherwise the GPS check gates the QR screen. The host activity must
     * be MainActivity, because the cast is unchecked.
     */
    fun getP2() {
        // LOC2 is read here, and the code 2222 callbacks in this class write it along with LOC.
        if (!AndPermission.hasPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)) {
            LogUtil.i("api", "sp1111")
            // A value of 1 means an earlier request for code 2222 already finished, granted or
            // denied. The user then only gets a toast and is not asked again.
            if (UserPreference.getInt(UserPreference.LOC2, 0) == 1) {
                Toast.makeText(
                    requireActivity(),
                    "定位权限获取失败，蓝牙操作可能会失败",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                (requireActivity() as MainActivity).showCarDialog2(object : BaseActivity.PermissonGetter {
                    // Runs only after the user accepts MainActivity's explanation dialog, so the
                    // system permission prompt never appears without it.
                    override fun onGet() {
                        LogUtil.i("api", "sp111122")
                        // Request code 2222 together with callback(this) makes AndPermission
                        // deliver the result to the @PermissionYes(2222) and @PermissionNo(2222)
                        // methods of this fragment.
                        AndPermission.with(requireActivity())
                            .requestCode(2222)
                            .callback(this@DeivceFragment)
                            .permission(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.CAMERA
                            ) // 可以直接写字符串"android.permission.WRITE_EXTERNAL_STORAGE"等。
                            .start()
                    }
                })
            }
        } else {
            LogUtil.i("api", "sp1112")
            // Permissions are present but GPS is off. The dialog cannot be dismissed by tapping
            // outside it. Cancel only closes it, and nothing goes on to the scan, so the user has
            // to tap the scan icon again.
            if (!checkGPSIsOpen()) {
                LogUtil.i("api", "33333333333333333")
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel), object :
                        DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface?,
                            which: Int
                        ) {
                            dialog?.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.go_to_set),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface?,
                                which: Int
                            ) {
                                dialog?.dismiss()
                                // Opens the system location settings with request code 1.
                                startActivityForResult(
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    1
                                )
                            }
                        })
                    .setCancelable(false).show()
            } else {
                LogUtil.i("api", "sp1113")
                goScan()

            }
        }
    }

    private fun goScan() {
        goPage(LockQrDealActivity::class.java)
    }

    /**
     * Only the GPS provider counts. With location served by the network provider alone, this still
     * returns false and the "go to settings" dialog appears.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager =
            requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Grant handler shared by getP and getP2, since both use code 2222. It sets both LOC and LOC2,
     * so a grant in either path suppresses future prompts in both. It then repeats the GPS check
     * before opening the QR screen.
     */
    @PermissionYes(2222)
    fun getLocationAndPhoneStateYes2(grantedPermissions: List<String?>?) {
        LogUtil.i("api", "222222222222222")
        UserPreference.putInt(UserPreference.LOC, 1)
        UserPreference.putInt(UserPreference.LOC2, 1)
        if (!checkGPSIsOpen()) {
            LogUtil.i("api", "33333333333333333")
            AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.hint))
                .setMessage(getString(R.string.need_bluetooth_and_address))
                .setNegativeButton(getString(R.string.cancel), object :
                    DialogInterface.OnClickListener {
                    override fun onClick(
                        dialog: DialogInterface?,
                        which: Int
                    ) {
                        dialog?.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.go_to_set),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface?,
                            which: Int
                        ) {
                            dialog?.dismiss()
                            startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                1
                            )
                        }
                    })
                .setCancelable(false)
                .show()
        } else {
            goPage(LockQrDealActivity::class.java)
        }
    }


    /**
     * A denial also sets both flags. Later taps with permissions still missing only show the toast
     * and never ask again.
     */
    @PermissionNo(2222)
    fun getLocationAndPhoneStateNo2(deniedPermissions: List<String?>?) {
        LogUtil.i("api", "11111111111111")
        UserPreference.putInt(UserPreference.LOC, 1)
        UserPreference.putInt(UserPreference.LOC2, 1)
    }

    /**
     * Pre-Android 12 path. It has the same structure as getP2, but it asks for fine location and
     * camera and is gated by the LOC flag instead of LOC2.
     */
    fun getP() {
        if (!AndPermission.hasPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)) {
            if (UserPreference.getInt(UserPreference.LOC, 0) == 1) {
                Toast.makeText(
                    requireActivity(),
                    "定位权限获取失败，蓝牙操作可能会失败",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                (requireActivity() as MainActivity).showCarDialog2(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(requireActivity())
                            .requestCode(2222)
                            .callback(this@DeivceFragment)
                            .permission(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CAMERA
                            ) // 可以直接写字符串"android.permission.WRITE_EXTERNAL_STORAGE"等。
                            .start()
                    }
                })
            }
        } else {
            if (!checkGPSIsOpen()) {
                LogUtil.i("api", "33333333333333333")
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.need_bluetooth_and_address))
                    .setNegativeButton(getString(R.string.cancel), object :
                        DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface?,
                            which: Int
                        ) {
                            dialog?.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.go_to_set),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface?,
                                which: Int
                            ) {
                                dialog?.dismiss()
                                startActivityForResult(
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    1
                                )
                            }
                        })
                    .setCancelable(false)
                    .show()
            } else {
                goScan()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_device
    }

    /**
     * Created on the first non-empty list response in showDeviceList. After that, the same adapter
     * is only notified, because it holds the deviceList instance itself.
     */
    var adapter: DeviceListAdapter? = null
    /**
     * The presenters are built lazily and attached in initView. Any call made before initView
     * would reach a presenter with no attached view.
     */
    val presenter: DeviceListPresenter by lazy {
        DeviceListPresenter()
    }
    val presenter1: LockSettingPresenter by lazy {
        LockSettingPresenter()
    }
    val presenter2: StoreInformationPresenter by lazy {
        StoreInformationPresenter()
    }
    val presenter3: JgPresenter by lazy {
        JgPresenter()
    }
    val presenter4: CategoryPresenter2 by lazy {
        CategoryPresenter2()
    }



    /**
     * Reset payload from the server for the lock being reset. It is kept so the BLE_CONNECT_SUC
     * event can write it when the connection only completes asynchronously.
     */
    var infos: ArrayList<LockInfo>? = arrayListOf()
    var bundle: Bundle? = null

    override fun syncTime(info: LockInfo) {
    }

    override fun getTime(info: LockInfo) {
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    /**
     * Server reply to presenter1.resetLock. mac must already hold the BLE address that
     * showDeleteDialog prepared. A 15000 ms delayed cancel keeps the progress dialog from staying
     * up if no BLE event arrives. If globalConnect returns true, the payload is written right
     * away; otherwise the scan and connect events in acceptEvent handle the write. In both cases
     * the result comes back as BLE_RESET_SUC or BLE_RESET_FAIL.
     */
    override fun resetLock(list: List<LockInfo>) {
        infos!!.clear()
        infos!!.addAll(list)
        findViewById<FrameLayout>(R.id.fl_groupList).postDelayed({
            cancelProgressDialog()
        }, 15000)
        val myApp = MyApp.instance!!
        if (myApp.globalConnect(mac, requireActivity().getLocalClassName())) {
            if (infos!!.isNotEmpty()) {
                val myApp = MyApp.instance!!
                val bledevice = MyApp.globalLock!!.bledevice
                myApp.writeIntoDevice(
                    bledevice,
                    infos!!,
                    Constants.BLE_RESET_SUC,
                    Constants.BLE_RESET_FAIL
                )
            }
        }
    }

    /**
     * The reset has completed, so the list is restarted at page 1 and the BLE connection used for
     * the write is closed.
     */
    override fun resetSucceed() {
        page = 1
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()
        MyApp.instance!!.disConnectBle()
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Keeps the full floor list for later filtering by building. The visible floor list is emptied
     * until a building is tapped.
     */
    override fun showCategoryList(list: List<Category>) {
        allFloorList!!.clear()
        allFloorList!!.addAll(list)
        floorList!!.clear()
        notifyFloorAdapter()
    }

    /**
     * Wraps each building as a name and id pair so that a click can recover the category id from
     * its position.
     */
    override fun showBuildList(list: List<Category>) {
        buildList!!.clear()
        list.forEach {
            buildList!!.add(TabHolder(it.name,it.room_category_id))
        }
        notifyBuilderAdapter()
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    /**
     * tabAdapter serves both the sort menu and the type menu. This flag is set by whichever header
     * opened the panel, and it tells the shared click listener what a position means.
     */
    var isOrderNotType = true

    var sort_field = "note" //note(名称) create_time(时间) quantity(电量)
    var sort_type = "asc" //asc 升序 desc降序

    /**
     * The adapter is built once over tabList, whose contents the two headers swap in place. A sort
     * click applies at once. A type click only records the choice until tv_sure or tv_clear is
     * pressed.
     */
    private fun notifyTabAdapter() {
        if (tabAdapter == null) {
            tabAdapter = GroupAdapter(requireActivity(), tabList!!, false)
            tabAdapter!!.setListener(object : GroupAdapter.GroupTouchListener {
                override fun onClick(position: Int) {
                    if (isOrderNotType) {
                        // Position mapping: 0 and 1 are name ascending and descending, and 2 and 3
                        // are creation time ascending and descending. Any other position, in
                        // practice 4, gives battery ascending. For example, tapping position 3
                        // sends create_time with desc.
                        when(position){
                            0 -> {
                                sort_field = "note"
                                sort_type = "asc"
                            }
                            1 -> {
                                sort_field = "note"
                                sort_type = "desc"
                            }
                            2 -> {
                                sort_field = "create_time"
                                sort_type = "asc"
                            }
                            3 -> {
                                sort_field = "create_time"
                                sort_type = "desc"
                            }
                            else -> {
                                sort_field = "quantity"
                                sort_type = "asc"
                            }
                        }
                        findViewById<TextView>(R.id.tv_f_sort).text = tabList!![position]
                        refreshAndGetDeviceList()
                    }else{
                        chooseTypeName = tabList!![position]
                        // Position 0 gives 1, and every other position gives 2, so positions 1 and
                        // 2 send the same value. A value of 0, set by tv_clear, means no type
                        // filter.
                        big_lock_type = if(position == 0) 1 else 2
                        findViewById<TextView>(R.id.tv_s_group).text = chooseTypeName
                    }
                }
            })
            findViewById<RecyclerView>(R.id.tab_recycler).adapter = tabAdapter
            findViewById<RecyclerView>(R.id.tab_recycler).layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        } else {
            tabAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * btabList is rebuilt in place because the adapter keeps a reference to this exact list.
     * Assigning a new list would leave the adapter showing stale names.
     */
    private fun notifyBuilderAdapter(){
        btabList!!.clear()
        buildList!!.forEach {
            btabList!!.add(it.tabName)
        }
        if(builderAdapter == null){
            builderAdapter = GroupAdapter(requireActivity(), btabList!!, false)

            builderAdapter!!.setListener(object : GroupAdapter.GroupTouchListener {
                // Picking a building sets room_category_id to that building's id, so confirming
                // without choosing a floor filters by building. It also clears the floor selection
                // and rebuilds floorList from the floors whose parent_id matches. No request is
                // sent until tv_sure.
                override fun onClick(position: Int) {
                    buildId = buildList!![position].tabId
                    floorAdapter?.setChoose(-1)
                    chooseGroupName = buildList!![position].tabName
                    room_category_id = buildList!![position].tabId.toString()
                    findViewById<TextView>(R.id.tv_f_group).text = buildList!![position].tabName

                    floorList!!.clear()
                    allFloorList!!.forEach {
                        if (it.parent_id == buildId) {
                            floorList!!.add(TabHolder(it.name,it.room_category_id))
                        }
                    }
                    notifyFloorAdapter()
                }
            })
            findViewById<RecyclerView>(R.id.tab_recycler1).adapter = builderAdapter
            findViewById<RecyclerView>(R.id.tab_recycler1).layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        }else{
            builderAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Uses the same in-place rebuild as notifyBuilderAdapter. floorList has to be filled before
     * this call, because ftabList is derived from it.
     */
    private fun notifyFloorAdapter(){
        ftabList!!.clear()
        floorList!!.forEach {
            ftabList!!.add(it.tabName)
        }
        if(floorAdapter == null){
            floorAdapter = GroupAdapter(requireActivity(), ftabList!!, true)
            findViewById<RecyclerView>(R.id.tab_recycler2).adapter = floorAdapter
            floorAdapter!!.setListener(object : GroupAdapter.GroupTouchListener {
                // A floor choice replaces the building id in room_category_id, so the floor is the
                // filter sent on confirm.
                override fun onClick(position: Int) {
                    chooseGroupName = floorList!![position].tabName
                    room_category_id = floorList!![position].tabId.toString()
                    findViewById<TextView>(R.id.tv_f_group).text = floorList!![position].tabName

                }
            })
            findViewById<RecyclerView>(R.id.tab_recycler2).layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        }else{
            floorAdapter!!.notifyDataSetChanged()
        }

    }

    var floorAdapter : GroupAdapter?= null

    var builderAdapter : GroupAdapter?= null

    var tabAdapter : GroupAdapter?= null

    var gAdapter : GroupAdapter?= null

    /**
     * Pairs a display name with the category id that is sent as room_category_id.
     */
    data class TabHolder(var tabName:String,var tabId:Int)

    var buildId = 0
    var floorId = 0
    var tabType = 0//0一级分类 1二级分类
    var big_lock_type = 0

    var roomList: MutableList<RoomBean>? = arrayListOf()
    var roomShowList: MutableList<RoomBean>? = arrayListOf()
    var buildList: MutableList<TabHolder>? = arrayListOf()
    var allFloorList: MutableList<Category>? = arrayListOf()
    var floorList: MutableList<TabHolder>? = arrayListOf()
    var statusList: MutableList<TabHolder>? = arrayListOf()
    /**
     * The sort and type headers swap this list's contents before notifyTabAdapter. It must never
     * be reassigned, because tabAdapter reads this exact instance.
     */
    var tabList: MutableList<String>? = arrayListOf()
    var btabList: MutableList<String>? = arrayListOf()
    var ftabList: MutableList<String>? = arrayListOf()

    /**
     * Only the member flag from the info response is kept, in preferences.
     */
    override fun showHotelInfo(info: HotelInfoBean) {
        UserPreference.putInt(UserPreference.MEMBER, info.member)
    }

    /**
     * Attaches all presenters and wires the header, scan, search and refresh controls. It ends by
     * loading page 1, so it must run before any list callback.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            // Build.VERSION_CODES.S is API 31. From that level on, Bluetooth scanning uses its own
            // runtime permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                LogUtil.i("api", "sp111")
                getP2()
            } else {
                LogUtil.i("api", "sp222")
                getP()
            }
        }
        // The uid is 0 when nothing is stored. Requests are still sent with 0, but onResume skips
        // the user-info refresh in that case.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.app_name)
        defaultTypeName = getString(R.string.types)
        chooseTypeName = defaultTypeName
        defaultGroupName = getString(R.string.devices)
        chooseGroupName = defaultGroupName
        // Both filter panels share tv_clear and tv_sure. Each header reassigns their listeners
        // when it opens, so the buttons act on whichever panel was opened last. Buildings and
        // floors are requested as one page of up to 1000 entries.
        findViewById<FrameLayout>(R.id.fl_f_group).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.tab_recycler).visibility = View.GONE
            findViewById<FrameLayout>(R.id.ll_group).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_clear).setOnClickListener {
                // Clearing sends "0" as the category, while the field starts out as "".
                room_category_id = "0"
                builderAdapter?.setChoose(-1)
                floorAdapter?.setChoose(-1)
                floorList!!.clear()
                notifyFloorAdapter()
                chooseGroupName = defaultGroupName
                findViewById<TextView>(R.id.tv_f_group).text = defaultGroupName
                refreshAndGetDeviceList()
            }

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                findViewById<TextView>(R.id.tv_f_group).text = chooseGroupName
                refreshAndGetDeviceList()
            }
            presenter4.parentCategoryList(uid, 1, 1000)
            presenter4.categoryList(uid, 1, 1000)
        }

        // The sort panel hides the confirm and clear buttons because a sort choice refreshes as
        // soon as it is tapped.
        findViewById<FrameLayout>(R.id.fl_f_sort).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.tab_recycler).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ll_group).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_button).visibility = View.GONE

            isOrderNotType = true
            tabList!!.clear()
            tabList!!.add(getString(R.string.a_z))
            tabList!!.add(getString(R.string.z_a))
            tabList!!.add(getString(R.string._0))
            tabList!!.add(getString(R.string._02))
            tabList!!.add(getString(R.string.battery_level))
            notifyTabAdapter()
        }

        findViewById<FrameLayout>(R.id.fl_s_group).setOnClickListener {
            findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.tab_recycler).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ll_group).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_clear).setOnClickListener {
                big_lock_type = 0
                chooseTypeName = defaultTypeName
                // tabAdapter is non-null here, because notifyTabAdapter runs at the end of this
                // same handler before the user can tap clear.
                tabAdapter!!.setChoose(-1)
                findViewById<TextView>(R.id.tv_s_group).text = defaultTypeName
                refreshAndGetDeviceList()
            }

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                findViewById<TextView>(R.id.tv_s_group).text = chooseTypeName
                refreshAndGetDeviceList()
            }
            isOrderNotType = false
            tabList!!.clear()
            tabList!!.add(getString(R.string.locks))
            tabList!!.add(getString(R.string.portals))
            tabList!!.add(getString(R.string.elevators))
            notifyTabAdapter()
        }

        val navigationView = findViewById<View>(R.id.naviView)
        exploreView(navigationView)

        val recycler = findViewById<SwipeMenuRecyclerView>(R.id.deviceRecyclerView)
        // Two columns.
        recycler.layoutManager = GridLayoutManager(requireActivity(), 2)

        findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            goPage(DeviceSearchActivity::class.java)
        }

        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(
            MyClassicsHeader(
                activity
            )
        )
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(
            MyClassicsFooter(requireActivity())
                .setSpinnerStyle(SpinnerStyle.Scale)
        )
        // A pull-to-refresh reloads page 1. The header closes after 1000 ms whether or not the
        // response has arrived.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener { refreshlayout ->
            refreshAndGetDeviceList()
            refreshlayout.finishRefresh(1000)
        }
        // The page counter is advanced before the request, and showDeviceList appends the new page
        // to the list already shown.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener { refreshLayout ->
            page++
            getDeviceList_2()
            refreshLayout.finishLoadMore()
        }
        // The answer arrives in showHotelInfo.
        presenter2.getInfo(uid)
        LogUtil.i("api","offset === ${AndroidCheckUtils.getTimeOffset()}  zone == ${AndroidCheckUtils.getTimeZone()} time == ${AndroidCheckUtils.getTimestap()}")
        LogUtil.i("api", "1111_refresh_1111222")
        refreshAndGetDeviceList()
    }


    /**
     * Admin devices are factory-reset over BLE. Other devices are removed from the account through
     * the server, and deleteSuccess reloads the list. The dialog names the device by its note, or
     * by its Bluetooth name when the note is empty.
     */
    private fun showDeleteDialog(position: Int) {
        val device = deviceList[position]
        val dialog = Dialog(requireActivity(), R.style.TransparentDialog)
        val contentView =
            LayoutInflater.from(requireActivity()).inflate(R.layout.layout_dialog_delete_lock, null)
        val tv_content = contentView.findViewById<TextView>(R.id.tv_content)
        val tv_cancel = contentView.findViewById<TextView>(R.id.tv_cancel)
        val tv_delete = contentView.findViewById<TextView>(R.id.tv_delete)
        tv_content.text =
            "是否将“${(if (Util.isEmpty(device.note)) device.bluetooth else device.note)}”删除/恢复出厂？"

        tv_delete.setOnClickListener {
            dialog.dismiss()
            if (device.is_admin == 1) {

                // mac_id and mac are stored before the reset request because resetLock and the
                // BLE_RESET_SUC handler read them later.
                this.mac_id = device.mac_id
                this.bluetooth = device.bluetooth
                // Every "FALSE" in the id becomes "00" to form the BLE address.
                this.mac = mac_id.replace("FALSE", "00")
                // COS locks report the MAC address in reversed byte order
                if (bluetooth!!.contains("COS")) {
                    // Example: "AA:BB:CC" splits and reverses to CC, BB, AA, which are appended as
                    // "CC:BB:AA:". The substring then drops the trailing colon, giving "CC:BB:AA".
                    val sb = StringBuffer()
                    mac.split(":").reversed().forEach {
                        sb.append(it).append(":")
                    }
                    val s = sb.toString()
                    this.mac = s.substring(0, s.length - 1)
                }
                presenter1.resetLock(uid, device.mac_id)
                showProgressDialog(getString(R.string.reset_lock))
            } else {
                showProgressDialog("")
                presenter.deleteDevice(uid, device.lock_id, device.manage_id)
            }
        }
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Full restart: clears the shown devices, resets to page 1 and loads again. Any path that
     * restarts paging must clear deviceList first, because responses are appended.
     */
    private fun refreshAndGetDeviceList() {
        LogUtil.i("api", "1111_refresh_1111-----------")
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        groupList.clear()
        page = 1
        getDeviceList_2()
    }

    private fun getDeviceList_2() {
        // Sends the current page, the page size of 20, the category filter, sort field and order,
        // and big_lock_type.
        presenter.getDeviceList(uid, page, pageSize, room_category_id, 2, sort_field, sort_type,big_lock_type)
    }

    var deviceList = mutableListOf<Device>()
    var groupList = mutableListOf<Category>()

    var page = 1
    val pageSize = 20
    var isDestoryed = false
    var room_category_id = ""
    var mac_id = ""
    var bluetooth: String? = ""
    var mac = ""
    var uid = 0


    /**
     * Paging state comes from the response. On the last page, page 1 with items marks no more
     * data, and page 1 with no items turns load-more off. A later page marks no more data. For
     * example, current_page 2 of last_page 5 re-enables loading. New items are appended, and an
     * empty total shows the placeholder, which opens SetLockActivity.
     */
    override fun showDeviceList(list: BaseList<Device>) {
        cancelProgressDialog()
        findViewById<FrameLayout>(R.id.fl_groupList).visibility = View.GONE
        LogUtil.i("api","curp === ${list.current_page}  latp = ${list.last_page}")
        if(list.current_page >= list.last_page){
            if(page == 1){
                if(list.data.isNotEmpty()){
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
                }else{
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)

                }
            }else{
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
            }
        }else{
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(false)
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        deviceList.addAll(list.data)
        if (deviceList.size > 0) {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).visibility = View.GONE
            findViewById<SwipeMenuRecyclerView>(R.id.deviceRecyclerView).visibility = View.VISIBLE
            if (adapter == null) {

                adapter = DeviceListAdapter(requireActivity(), deviceList)
                findViewById<SwipeMenuRecyclerView>(R.id.deviceRecyclerView).adapter = adapter
                adapter!!.setOnItemClickListener(object : DeviceListAdapter.OnItemClickLisenter {
                    override fun setOnItemClickLisenter(
                        view: View,
                        position: Int
                    ) {
                        // Stores the index for goOpen, which reads it from deviceList.
                        openPosition = position
                        this@DeivceFragment.goOpen()
                    }

                    override fun setOnLongClickListener(position: Int) {
                        showDeleteDialog(position)
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).visibility = View.VISIBLE
            findViewById<SwipeMenuRecyclerView>(R.id.deviceRecyclerView).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_nodeivce).setOnClickListener {

                goPage(SetLockActivity::class.java)
            }
        }

    }

    var openPosition = -1
    var device :Device?= null
    /**
     * Routing by device fields: is_admin 1 opens BluetoothActivity. For other devices,
     * manageStatus 1, 2 or 5 allows opening. Face devices need ISAUTH 1 for the face screen;
     * otherwise the user is sent to identity checks, by ID card when NFC exists and by
     * IdentityAuthenActivity otherwise. Any other status opens ResultActivity carrying that
     * status; for example, manageStatus 3 passes result 3.
     */
    private fun goOpen(){
        if(openPosition == -1){
            return
        }
        device = deviceList[openPosition]

        var type = device?.is_admin
        val bundle = Bundle()
        bundle.putSerializable("device", device)
        if (type == 1) {
            goPage(BluetoothActivity::class.java, bundle)
        } else {
                if (device?.manageStatus == 1
                    || device?.manageStatus == 2
                    || device?.manageStatus == 5
                ) {
                    if (device?.is_face == 1) {
                        if (UserPreference.getInt(UserPreference.ISAUTH, 0) == 1) {
                            MyApp.instance!!.setFaceConfig()
                            goPage(UserFaceOpenDoorActivty::class.java, bundle)
                        } else {
                            // result 1 is set for both identity screens.
                            bundle.putInt("result", 1)
                            if(NfcUtil.hasNfc(requireActivity())){
                                bundle.putString("phone",UserPreference.getString(UserPreference.MOBILE,""))
                                goPage(IdCardActivity::class.java, bundle)
                            }else{
                                MyApp.instance!!.setFaceConfig()
                                goPage(IdentityAuthenActivity::class.java, bundle)
                            }
                        }
                    } else {
                        goPage(BluetoothActivity::class.java, bundle)
                    }
                } else {
                    bundle.putInt("result", device!!.manageStatus)
                    goPage(ResultActivity::class.java, bundle)
                }
            }
    }

    /**
     * Shows the server's message, then reloads from page 1.
     */
    override fun deleteSuccess(data: String) {
        page = 1
        Toast.makeText(requireActivity(), data, Toast.LENGTH_SHORT).show()
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()
    }

    /**
     * The JPush registration id is re-sent when the server has none or a different one, but only
     * if the local id is non-empty. The profile fields are cached in preferences. KEY is
     * Util.encodeMd5 of open_id, a fixed separator and uid. WX and BIND are only ever set to 1
     * here, never cleared.
     */
    override fun refreshUserInfo(userInfo: UserInfo) {
        var jgId = JPushInterface.getRegistrationID(requireActivity())
        if (Util.isEmpty(userInfo.registrationId) || userInfo.registrationId != jgId) {
            if(!Util.isEmpty(jgId)){
                presenter3.bindJg(uid, jgId)
            }
        }
        UserPreference.putInt(UserPreference.USERID, userInfo.uid.toInt())
        UserPreference.putString(UserPreference.MOBILE,userInfo.mobile)
        UserPreference.putString(UserPreference.OPENID, userInfo.open_id)
        val key = Util.encodeMd5(userInfo.open_id + "____" + userInfo.uid)
        UserPreference.putString(UserPreference.KEY, key)
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        UserPreference.putString(UserPreference.CASH, userInfo.cash_money)
        if(!Util.isEmpty(userInfo.union_id)){
            UserPreference.putInt(UserPreference.WX,1)
        }
        if(!Util.isEmpty(userInfo.oa_open_id)){
            UserPreference.putInt(UserPreference.BIND,1)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another activity's class name are ignored. Events with an empty
        // className are always handled.
        if(!Util.isEmpty(notify.className) && notify.className != requireActivity().localClassName){
            LogUtil.i("api","数据来自上一个界面 , className = ${notify.className} notify == ${GsonUtils.toJson(notify)}")
            return}
        when (notify.type) {
            // The server has finished binding a device, so the list is cleared and the current
            // page number reloaded.
            Constants.BLE_ADMIN_SERVER_SUC -> { //绑定服务器成功
                deviceList.clear()
                adapter?.notifyDataSetChanged()
                getDeviceList_2()
            }
            Constants.BLE_SPPORT -> { //蓝牙支持
                var className = requireActivity().getLocalClassName()
                // Starts scanning for the reset target's address.
                MyApp.instance!!.startScanBle(mac, className)
            }
            Constants.BLE_UNSPPORTS -> { // 蓝牙不支持
                Toast.makeText(requireActivity(), getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> { //未找到指定蓝牙设备
                Toast.makeText(requireActivity(), getString(R.string.davice_not_find), Toast.LENGTH_SHORT).show()
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_SUCCESS -> { //找到指定蓝牙设备
                // Stops scanning before connecting to the matched device.
                MyApp.instance!!.cancelScanBle()
                var device: BleDevice = notify.device!!
                var className = requireActivity().getLocalClassName()
                MyApp.instance!!.connectBle(device, className)
            }
            Constants.BLE_CONNECT_SUC -> { //蓝牙连接成功
                // The connection is up, so the stored reset payload is written. An empty payload
                // writes nothing.
                if (infos!!.isNotEmpty()) {
                    var man = MyApp.instance!!
                    var bledevice = MyApp.globalLock!!.bledevice
                    man.writeIntoDevice(bledevice,infos!!,Constants.BLE_RESET_SUC,Constants.BLE_RESET_FAIL)
                }
            }
            Constants.BLE_CONNECT_FAIL -> { //蓝牙连接失败
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_DISCON -> { //蓝牙连接断开
                cancelProgressDialog()
            }
            Constants.BLE_RESET_SUC -> { //蓝牙写入成功
                // Reports the completed reset to the server using the original mac_id, not the
                // reformatted mac.
                presenter1.resetCallback(uid, mac_id)
                cancelProgressDialog()
            }
            Constants.BLE_RESET_FAIL -> { //蓝牙写入失败
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_DATA -> {
            }
        }
    }

    var isUp = true
    var chooseTypeName = ""
    var defaultTypeName = ""
    var isFirst = true

    var chooseGroupName = ""
    var defaultGroupName = ""
    override fun showNotMember(msg: String) {
    }

    /**
     * Result handler for request code 222. It prepares the face configuration and opens the
     * face-unlock screen with the bundle field.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String?>?) {
        MyApp.instance!!.setFaceConfig()
        goPage(UserFaceOpenDoorActivty::class.java, bundle!!)
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String?>?) {
        Toast.makeText(requireActivity(), "拒绝权限，将导致无法进行开锁!", Toast.LENGTH_LONG).show()
    }

    override fun showError(msg: String) {
        // Skipped after onDestroyView, so no toast is raised for a view that no longer exists.
        if (!isDestoryed) Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The flag is reset in onResume.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isDestoryed = true
    }

    /**
     * Reloads the list from page 1.
     */
    override fun showSuccess(msg: String) {
        page = 1
        deviceList.clear()
        adapter?.notifyDataSetChanged()
        getDeviceList_2()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Events are only received while resumed, so Notify events sent while another screen is in
        // front are missed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the profile only once a uid is known. MyApp.isDeviceRemove triggers one full
        // reload and is cleared straight away so it does not repeat.
        if (uid != 0) {
            presenter.userInfo(uid)
        }
        isDestoryed = false
        if (MyApp.isDeviceRemove) {
            MyApp.isDeviceRemove = false
            LogUtil.i("api", "1111_refresh_1111")
            refreshAndGetDeviceList()
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }
}
