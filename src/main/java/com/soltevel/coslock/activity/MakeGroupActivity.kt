/*
 * Runs a screen for browsing a three-level list of top groups, secondary groups and rooms, where
 * the user can add, rename and delete entries and pick a group for a lock. listType records the
 * level on screen. Each getOrRefresh method clears holderList, sets the title and asks
 * CategoryPresenter for data; showCategoryList and showRoomList then filter the answer into
 * holderList, and notifyAdapter shows it. Picking a group can finish at once with the choice in
 * the result intent, or, for an admin handling a door lock, first write to the lock over BLE. That
 * write is driven by EventBus events in acceptEvent, using the shared fields step, infos, result,
 * order and overLengthList.
 */
package com.soltevel.coslock.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.GroupManagerAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.GroupHolder
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddLoackPresenter
import com.soltevel.coslock.mvp.presenter.CategoryPresenter
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.presenter.MakeGroupPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.AddLoackView
import com.soltevel.coslock.mvp.view.CategoryView
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.mvp.view.MakeGroupView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.MarvelUtils
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util

import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements five presenter view interfaces, with one lazily built presenter for each; initView
 * attaches all of them.
 */
class MakeGroupActivity : BaseActivity(), CategoryView.View,MakeGroupView.View,LockSettingView.View,
    AddLoackView.View, SyncView.View {
    override fun showAdmin(phone: String?, manager_id: Int) {
        TODO("Not yet implemented")
    }

    override fun addSuccess() {
    }

    override fun showGroup(list: List<Category>) {
    }

    override fun showRoom(room: RoomBean) {
    }

    /**
     * Set from the "type" extra; dealItemClick ignores group picks when it is 0.
     */
    var type = 0//1:门锁
    var mac: String? = ""
    var lock_id = 0
    var is_admin = 0//0-非管理员   1-管理员
    /**
     * Holds the chosen top group id; it is passed to addAdmin as the parent.
     */
    var pid = 0
    /**
     * Holds the chosen secondary group id; it is passed to addAdmin.
     */
    var id = 0
    /**
     * Counts BLE notify packets for logging; BLE_NOTIFY_SUC resets it to 0.
     */
    var dataCount = 0
    var dataLength = 0
    var uid = 0
    val presenter by lazy { CategoryPresenter() }
    val presenter2 by lazy { MakeGroupPresenter() }
    val presenter3 by lazy { LockSettingPresenter() }
    val presenter4 by lazy { AddLoackPresenter() }
    val presenter5 by lazy { SyncPresenter() }

    var page = 1 //当前页数
    var pageSize = 1000//每页数量
    /**
     * These three values are the only ones listType takes in this class, and every when on
     * listType branches on them.
     */
    val BUILDING_TYPE = 0 // 区分列表返回的是 楼栋的 parentCategoryList列表,
    val FLOOR_TYPE = 1    // 楼层的  categoryList列表 还是roomList 房间列表
    val ROOM_TYPE = 2
    var listType = BUILDING_TYPE //定义当前在展示的 是楼栋列表还是楼层列表,还是房间列表
    /**
     * Stays 0 at the top level, so showCategoryList keeps only items whose parent_id is 0 or null.
     */
    var parent_id = 0 //上级id   楼栋id
    var floor_id = 0 //楼层id  楼层id
    var room_category_id = 0 //楼栋id
    var holderList: MutableList<GroupHolder>? = mutableListOf()
    var adapter: GroupManagerAdapter? = null
    /**
     * Taken from the "manage_id" extra, with -1 when the extra is absent, and passed to
     * MakeGroupPresenter.setGroup.
     */
    private var manage_id: Int? = -1

    /**
     * Runs before initView, which needs mac, type and is_admin for the group-pick and lock-write
     * paths.
     */
    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", 0)
        mac = intent.getStringExtra("mac")
        lock_id = intent.getIntExtra("id", 0)
        is_admin = intent.getIntExtra("admin", 0)
    }

    override fun initView()
    {
        extendView(findViewById<View>(R.id.naviView))
        this.uid = UserPreference.getInt(UserPreference.USERID, 0)
        // Presenters are attached before getOrRefreshBuildingList at the end of this method sends
        // the first request, so the answer has a view to reach.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        this.manage_id = this.getIntent().getIntExtra("manage_id", -1)

        // Leaves delete mode, the opposite of setGroup: tv_sure is hidden, isDelete is cleared and
        // the bottom bar comes back unless rooms are shown.
        this.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            adapter!!.setDelete()
            findViewById<TextView>(R.id.tv_sure).setVisibility(View.GONE)
            isDelete = false
            this.showIsRoomUi(this.listType == this.ROOM_TYPE)
        }
        this.findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            //返回键
            when (this.listType == this.BUILDING_TYPE) {
                true -> { // 此时在展示楼栋列表
                    finish() // 此时退出activity
                }
                false -> {
                    if (this.listType == this.FLOOR_TYPE) {
                        this.getOrRefreshBuildingList() //刷新楼栋列表
                    }
                }
            }
        }
        this.findViewById<FrameLayout>(R.id.fl_add_group).setOnClickListener {
            addGroup()
        }
        // Enters delete mode on the current list.
        this.findViewById<FrameLayout>(R.id.tv_set_group).setOnClickListener {
            setGroup()
        }
        this.getOrRefreshBuildingList()
    }

    private var isDelete = false;
    /**
     * Passes the current level and the parent and floor ids to AddGroupActivity; onRestart reloads
     * the list when this screen comes back.
     */
    fun addGroup() {
        val bundle = Bundle()
        bundle.putString("way", "insert")
        bundle.putInt("type", this.listType)
        bundle.putInt("parent",this.parent_id)
        bundle.putInt("floor",this.floor_id)
        this.goPage(AddGroupActivity::class.java,bundle) // way是新增的意思
    }
    fun setGroup() {
        // With nothing listed there is nothing to delete, so delete mode is not entered.
        if (holderList!!.isEmpty()){
            return
        }
        isDelete = true;
        adapter!!.setDelete()
        // tv_sure becomes the way out of delete mode, while the add and set bar is hidden.
        findViewById<TextView>(R.id.tv_sure).setVisibility(View.VISIBLE)
        findViewById<LinearLayout>(R.id.ll_group).setVisibility(View.GONE)
    }


    private fun useBuildingApi() {
        this.presenter.parentCategoryList(this.uid, this.page, this.pageSize) // 使用楼栋api
    }

    /**
     * Goes back to the top level. parent_id must be reset to 0 before the request, because
     * showCategoryList filters on it.
     */
    private fun getOrRefreshBuildingList()
    {
        this.parent_id = 0;
        this.listType = this.BUILDING_TYPE
        this.holderList!!.clear()
        // The view is cleared at once so old rows do not stay while the new page loads.
        this.adapter?.notifyDataSetChanged()
        this.setBuildingView()
        // Each refresh starts again from page 1; with pageSize 1000, one page holds the whole list
        // in the normal case.
        this.page = 1
        this.useBuildingApi()
    }

    private fun loadMoreBuildingList()
    {
        this.page += 1
        this.useBuildingApi()
    }

    private fun useFloorApi() {
        this.presenter.categoryList(this.uid, this.page, this.pageSize) // 使用楼层api
    }

    /**
     * Uses the parent_id set by dealItemClick; showCategoryList keeps only the children of that
     * parent.
     */
    private fun getOrRefreshFloorList()
    {
        this.holderList!!.clear()
        this.adapter?.notifyDataSetChanged()
        this.listType = this.FLOOR_TYPE
        this.setFloorView()
        this.page = 1
        this.useFloorApi()
    }

    private fun loadMoreFloorList() {
        this.page += 1
        this.useFloorApi()
    }

    private fun useRoomApi() {
        this.presenter.roomList(this.uid, this.page, this.pageSize) // 使用房间api
    }

    /**
     * Uses floor_id; showRoomList keeps only rooms whose room_category_id matches it.
     */
    private fun getOrRefreshRoomList()
    {
        this.holderList!!.clear()
        this.adapter?.notifyDataSetChanged()
        this.listType = this.ROOM_TYPE
        this.setRoomView()
        this.page = 1
        this.useRoomApi()
    }

    private fun loadMoreRoomList() {
        this.page += 1
        this.useRoomApi()
    }

    fun replaceTitleAndButtonTextView(replaceString: String)
    {
        this.findViewById<TextView>(R.id.tv_tittle).setText(replaceString)
    }

    fun setBuildingView()
    {
        this.showIsRoomUi(false)
        val string = this.getString(R.string.main_groups)
        this.replaceTitleAndButtonTextView(string)
    }

    fun setFloorView()
    {
        this.showIsRoomUi(false)
        val string = this.getString(R.string.secondary_groups)
        this.replaceTitleAndButtonTextView(string)
    }

    override fun onPause() {
        super.onPause()
        // Registration happens only when the user chooses to write to the lock. Paused, BLE events
        // stop; onResume registers again while that write is under way.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // A lock write that was under way when the screen paused listens for BLE events again.
        if (bleListening && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private var bleListening = false

    fun setRoomView()
    {
        this.showIsRoomUi(true)
        this.replaceTitleAndButtonTextView("房间")
    }

    /**
     * Room lists hide both the title area and the add and set bar. Other levels show the title and
     * hide the bar only while delete mode is on.
     */
    fun showIsRoomUi( isRoom:Boolean)
    {
        if (isRoom)
        {
           this.findViewById<View>(R.id.high_title).setVisibility(View.GONE)
            this.findViewById<LinearLayout>(R.id.ll_group).setVisibility(View.INVISIBLE)
        }
        else {
            this.findViewById<View>(R.id.high_title).setVisibility(View.VISIBLE)
            this.findViewById<LinearLayout>(R.id.ll_group).setVisibility(if (isDelete) View.INVISIBLE else View.VISIBLE)
        }
    }

    /**
     * Rebuilds holderList from the answer. For example, with parent_id 5, items whose parent_id is
     * 5 or null are kept and items with parent_id 0 or 7 are dropped. Each holder gets the current
     * parent_id and room id 0.
     */
    override fun showCategoryList(list: List<Category>) {
        holderList!!.clear()
        list.forEach {
            if (it.parent_id ==this.parent_id || it.parent_id==null){
                holderList!!.add(GroupHolder(it.name,it.room_category_id,parent_id,0))
            }
        }
        this.notifyAdapter()
    }
    /**
     * Rooms from other categories are dropped, and each holder keeps its room_id for deleteRoom.
     */
    override fun showRoomList(list: BaseList<RoomBean>) {
        holderList!!.clear()
        list.data.forEach {
            if (it.room_category_id == floor_id){
                holderList!!.add(GroupHolder(it.room_name,it.room_category_id,parent_id,it.room_id))
            }
        }
        this.notifyAdapter()
    }

    /**
     * Reloads whichever level is on screen, so the deleted row disappears.
     */
    override fun deleteSuccess() {
        when{
            listType == BUILDING_TYPE ->this.getOrRefreshBuildingList() //刷新楼栋列表
            listType == FLOOR_TYPE -> {
                this.getOrRefreshFloorList()// 刷新楼层列表
            }
            else -> {
                this.getOrRefreshRoomList()// 刷新房间列表
            }
        }
    }

    /**
     * Closes any progress dialog left from the lock write, then returns id, pid and name to the
     * caller.
     */
    private fun finishGroupSet(){
        this.cancelProgressDialog()
        // The choice goes back through the launching intent.
        this.getIntent().putExtra("id", this.floor_id)
        this.getIntent().putExtra("pid", this.parent_id)
       // name is the label chosen in dealItemClick.
       this.getIntent().putExtra("name", this.name)
       this.setResult(RESULT_OK, this.getIntent())
       this.finish()
    }

    /**
     * Shows the choice for an admin who set a door lock's group: cancel returns the result at
     * once, and write starts the BLE flow.
     */
    private fun showGroupSyncDialog() {
        val dialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_sync_group, null)
        val cancelView = view.findViewById<TextView>(R.id.tv_cancel)
        val wriverView = view.findViewById<TextView>(R.id.tv_write_lock)
        cancelView.setOnClickListener { v: View? ->
            dialog.dismiss()
            finishGroupSet() }
        wriverView.setOnClickListener { v: View? ->
            dialog.dismiss()

            // Marks the write as under way, so onResume registers again if the screen is paused
            // during it.
            bleListening = true
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            this.showProgressDialog("");
            // Asks the server for the reset packets; the answer arrives in resetLock.
            this.presenter3.resetLock(this.uid, this.mac!!)

        }
        dialog.setContentView(view)
        dialog.show()
    }


    /**
     * A tap on a top group opens its secondary groups. A tap at a lower level is a pick, handled
     * only when type is not 0.
     */
    fun dealItemClick(position: Int) {
        when(listType){
            BUILDING_TYPE ->{//楼栋
                parent_id = holderList!![position].room_category_id
                pid = parent_id
                this.getOrRefreshFloorList()// 刷新楼层列表
            }
            else -> {
                if (type != 0) {
                    floor_id = holderList!![position].room_category_id
                    id = floor_id
                    if (type == 1) { //门锁设置组
                        // Only door-lock mode stores the group on the server; other non-zero types
                        // just return the choice.
                        presenter2.setGroup(uid, manage_id!!, floor_id, 0)
                    }
                    name = holderList!![position].name
                    // Only admins on a door lock are asked to write to the device; everyone else
                    // gets the result at once.
                    if (type == 1 && is_admin == 1) {
                        this.showGroupSyncDialog()
                    } else {
                        finishGroupSet()
                    }
                }
            }
        }
    }
    /**
     * Top and secondary groups are both deleted by room_category_id, and rooms by room_id.
     * deleteSuccess then reloads the list.
     */
    fun dealItemDelete(position: Int) {
        when{
            listType == BUILDING_TYPE ->presenter.delCategory(uid,holderList!![position].room_category_id) //删除楼栋
            listType == FLOOR_TYPE -> presenter.delCategory(uid,holderList!![position].room_category_id) //删除楼层
            else -> presenter.deleteRoom(uid,holderList!![position].room_id) //删除房间
        }
    }
    /**
     * Every level opens AddGroupActivity in update mode with the entry's room_category_id and
     * name, so it can be edited in place.
     */
    fun dealItemChange(position: Int) {
        when{
            listType == BUILDING_TYPE -> {
                val bundle = Bundle()
                bundle.putString("way", "update")
                bundle.putInt("type", listType)
                bundle.putInt("parent", parent_id)
                bundle.putInt("floor", floor_id)
                bundle.putInt("id", holderList!![position].room_category_id)
                bundle.putString("name", holderList!![position].name)
                this.goPage(AddGroupActivity::class.java, bundle) // way是修改的意思
            }//楼栋
            listType == FLOOR_TYPE -> {
                val bundle = Bundle()
                bundle.putString("way", "update")
                bundle.putInt("type", listType)
                bundle.putInt("parent", parent_id)
                bundle.putInt("floor", floor_id)
                bundle.putInt("id", holderList!![position].room_category_id)
                bundle.putString("name", holderList!![position].name)
                this.goPage(AddGroupActivity::class.java, bundle) // way是修改的意思
            }//楼层
            else -> {
                val bundle = Bundle()
                bundle.putString("way", "update")
                bundle.putInt("type", listType)
                bundle.putInt("parent", parent_id)
                bundle.putInt("floor", floor_id)
                bundle.putInt("id", holderList!![position].room_category_id)
                bundle.putString("name", holderList!![position].name)
                this.goPage(AddGroupActivity::class.java, bundle) // way是修改的意思
            }
        }
    }
    /**
     * The adapter and layout manager are created on the first call only; later calls just refresh,
     * since holderList is only cleared and refilled.
     */
    fun notifyAdapter(){
        if (adapter == null) {
            adapter = GroupManagerAdapter(this, holderList!!)
            adapter!!.setListenr(object :GroupManagerAdapter.GroupClickListener{
                override fun onClick(position: Int) {
                    dealItemClick(position)
                }

                override fun onDelete(position: Int) {
                    dealItemDelete(position)
                }

                override fun onChange(position: Int) {
                    dealItemChange(position)
                }
            })
            this.findViewById<RecyclerView>(R.id.recyclerView).run {
                setAdapter(this@MakeGroupActivity.adapter)
                setLayoutManager(LinearLayoutManager(this@MakeGroupActivity, RecyclerView.VERTICAL, false))
            }
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    var name = ""
    /**
     * Copies the packets, waits 200 ms on the calling thread, and writes them to the connected
     * lock. BLE_ADD_ADMIN_SUC or BLE_ADD_ADMIN_FAIL reports the result through acceptEvent.
     */
    override fun dealInfo(info: List<LockInfo>) {
        this.infos.clear()
        this.infos.addAll(info)
        Thread.sleep(200L)
        if (!this.infos.isEmpty()) {
            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice!!, this.infos,
                Constants.BLE_ADD_ADMIN_SUC, Constants.BLE_ADD_ADMIN_FAIL
            )
            this.infos.clear()
        }
    }
    /**
     * Holds the packets waiting for the next BLE write; each path fills it just before writing and
     * clears it afterwards.
     */
    private var infos = arrayListOf<LockInfo>()

    override fun syncTime(info: LockInfo) {
        TODO("Not yet implemented")
    }

    override fun getTime(info: LockInfo) {
        TODO("Not yet implemented")
    }

    /**
     * Stores the reset packets in infos; BLE_NOTIFY_SUC writes them. If globalConnect returns
     * true, notifyData is called at once; otherwise the scan and connect events in acceptEvent
     * lead to notifyData later.
     */
    override fun resetLock(list: List<LockInfo>) { // 门锁重置   第一个请求
        this.infos.clear()
        this.infos.addAll(list)
        if (MyApp.instance!!
                .globalConnect(this.mac!!, this.localClassName)
        )
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun resetSucceed() {
        TODO("Not yet implemented")
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    override fun update(updateData: BaseData<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * step drives the BLE_NOTIFY_DATA handling: 0 parses the scan record and calls addAdmin, 1
     * collects the device reply, and showSuccess also moves it on. order is the 1-based count of
     * sync packets already written.
     */
    var step = 0;
    var historyId = -1
    var order = 0


    /**
     * Keeps every sync packet in overLengthList, sets order to 1 and writes only the first;
     * acceptEvent sends the rest one at a time as each is confirmed. Nothing is sent unless
     * is_update is 1.
     */
    override fun sync(updateData: BaseData<LockInfo>) {
        LogUtil.i("api","----is_update2 == "+updateData.is_update+",is ====    size ==== "+updateData.sendLockData.size)
        if (updateData.is_update == 1) {
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)
            this.infos.clear()
            this.infos.add(updateData.sendLockData[0])
            if (!infos.isEmpty()) {
                Thread.sleep(300L)
                MyApp.instance!!
                    .writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        infos,
                        Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL
                    )
                infos.clear()
            }

        }
    }
    override fun sync() {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Moves step on and asks SyncPresenter for the manager sync packets, which arrive in
     * sync(updateData).
     */
    override fun showSuccess(msg: String) {
        step++
            presenter5.syncManager(uid, lock_id.toString())
    }

    override fun callbackGroupName(namePosition: Int) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_make_group
    }

    /**
     * Reloads the level on screen when the user comes back, for example from AddGroupActivity
     * after an insert or update.
     */
    override fun onRestart() {
        super.onRestart()
        when{
            listType == BUILDING_TYPE -> {
                getOrRefreshBuildingList()
            }//楼栋
            listType == FLOOR_TYPE -> this.getOrRefreshFloorList()// 刷新楼层列表
            else -> {
                this.getOrRefreshRoomList()// 刷新房间列表
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events tagged with another screen's class name are dropped after the dialog closes;
        // events with an empty className are handled.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                cancelProgressDialog()
                LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(notify))
                return
            }
        }
        // The branch order follows the connect chain: support confirmed leads to a scan, a found
        // device to connect, a connection to enabling notify, and BLE_NOTIFY_SUC writes the queued
        // infos.
        if (notify.type == Constants.BLE_SPPORT) {
            MyApp.instance!!.startScanBle(mac!!, localClassName)
        } else if (notify.type == Constants.BLE_UNSPPORTS) {
            Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show()
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {
            Toast.makeText(this, getString(R.string.davice_not_find), Toast.LENGTH_SHORT).show()
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
            MyApp.instance!!.cancelScanBle()
            MyApp.instance!!.connectBle(notify.device!!, localClassName)
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_RESET_SUC) {

        } else if (notify.type == Constants.BLE_ADD_ADMIN_SUC) {
            // Acts only when the last packet of the write has been sent, that is, when currentPro
            // equals totalPro.
            if (notify.currentPro == notify.totalPro) {
                showProgressMessage("设备连接成功,正在添加管理员...")

            }
        } else if (notify.type == Constants.BLE_ADD_ADMIN_FAIL) {

            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_RESET_FAIL) {

            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_SUC) {
            LogUtil.i("api", "----------suc2----------")
            if (notify.currentPro == notify.totalPro) { //一包数据传完
                LogUtil.i("api","o ====== "+order+" size ====== "+overLengthList!!.size)
                // Example with 3 packets: the acks move order from 1 to 2 and 3, sending indexes 1
                // and 2. The third ack finds order == 3, calls syncNotify, and falls into the else
                // branch, which finishes the screen.
                if (order == overLengthList!!.size){

                    LogUtil.i("api","o ====== "+order+" size ====== "+overLengthList!!.size)
                    presenter5.syncNotify(uid,lock_id.toString())
                }
                if(overLengthList!!.size > 0 && order < overLengthList!!.size){//继续发送

                    order += 1
                    infos.clear()
                    // order was just raised, so order - 1 is the index of the next unsent packet.
                    infos.add(overLengthList!![order-1])
                    // Waits 1 s on the main thread before each next packet.
                    Thread.sleep(1000)
                    MyApp.instance!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        infos,
                        Constants.BLE_SYNC_MANAGER_SUC,
                        Constants.BLE_SYNC_MANAGER_FAIL
                    )
                    infos.clear()
                    return
                }

                else {
                    order += 1
                    finishGroupSet()
                }
            }
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_FAIL) {

            LogUtil.i("api", "----------fail2-----------")
            cancelProgressDialog()

        } else if (notify.type == Constants.BLE_NOTIFY_DATA) {
            // The first reply answers the reset write; later replies are gathered as hex until the
            // protocol parser says the frame is complete.
            val byteData = notify.byteData
            val ble = ByteTool.bytesToHex(byteData!!)
            dataCount += 1
            LogUtil.i("api", "ble = " + ble + " " + ble.length + " -- --" + dataCount)
            when (step) {
                0 -> {
                    val name = MyApp.globalLock!!.bledevice!!.name
                    val device = MarvelUtils().getDevice(
                        MyApp.globalLock!!.bledevice!!.scanRecord,
                        MyApp.globalLock!!.bledevice!!.name,
                        mac!!
                    )
                    if (null != device) {
                        // Battery is sent as a fraction with two decimals: a value of 85 becomes
                        // 0.85 and is formatted as "0.85" by df.
                        val deviceBattery = device.devicePower.toInt()
                        val deviceStatu = device.deviceType
                        val deviceTypeId = device.deviceBigType.toInt()
                        val deviceModel = device.model
                        val deviceVersion = device.deviceVersion.toInt()
                        // step moves to 1 before addAdmin, so the next notify data is treated as
                        // the device's reply.
                        step++
                        presenter4.addAdmin(
                            uid,
                            mac!!,
                            name!!,
                            df.format(deviceBattery / 100f),
                            deviceStatu,
                            deviceTypeId,
                            deviceVersion,
                            1,
                            id,
                            pid,
                            deviceModel,
                            1
                        )
                    } else {
                        Toast.makeText(this, getString(R.string.wrong_data), Toast.LENGTH_SHORT)
                            .show()
                        this.cancelProgressDialog()


                    }
                }
                1 -> {
                    // A reply can span several notify packets, so the hex is appended to result
                    // and parsed again until isBleEnd.
                    result += ByteTool.bytesToHex(byteData)
                    val data = ProtocalUtils.parse16ToObject(result)
                    if (data.isBleEnd) {
                        result = ""
                        // Success needs key "02" with value "00" in the parsed map; any other
                        // reply shows an error and closes the dialog.
                        if (data.mapStr!!.containsKey("02") && data.mapStr!!.get("02") == "00") {
                            step++
                            presenter4.addSuccess(uid, mac!!, 1)
                        } else {
                            Toast.makeText(this, getString(R.string.opt_fail), Toast.LENGTH_SHORT)
                                .show()
                            this.cancelProgressDialog()
                        }
                    }
                }
                else -> {
                }
            }
        } else if (notify.type == Constants.BLE_NOTIFY_SUC) {
            // Buffers are reset on each new notify session, so stale hex or counts do not mix with
            // the new reply.
            this.result = ""
            this.dataCount = 0
            Thread.sleep(300L)
            // Only a non-empty queue is written, which avoids an empty write when notify is
            // enabled again later.
            if (!this.infos.isEmpty()) {
                MyApp.instance!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice, this.infos,
                    Constants.BLE_RESET_SUC, Constants.BLE_RESET_FAIL
                )

            }
        }
    }
    /**
     * Cleared after each complete frame and when notify starts.
     */
    var result: String = ""// 返回的结果
    /**
     * Filled only by sync(updateData); order indexes into it.
     */
    var overLengthList: ArrayList<LockInfo>? = arrayListOf()
    val df = DecimalFormat("0.00")
}
