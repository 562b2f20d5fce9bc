/*
 * Shows a lock's unlock history as a paged list grouped under date headers, and passes record data
 * between the presenters and the lock over Bluetooth. Pages from OpenLockListPresenter are
 * flattened into openLockList, which backs LockRecordAdapter2. Admins can swipe-delete records
 * through RecordPresenter or tap one to fetch user info and open AuthorityManageActivity.
 * Pull-to-refresh registers for EventBus events and calls getOpenLog; getInfo then connects to the
 * lock and writes the received LockInfo items, and acceptEvent reassembles the notified reply and
 * posts it back with syncOpenLog. A getInfo call with isContinue of 2 reloads the list from page 1
 * and disconnects.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Toast
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LockRecordAdapter2
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_DISCON
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_DATA
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_REQUEST_DATA_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_REQUEST_DATA_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_SUCCESS
import com.soltevel.coslock.constants.Constants.Companion.BLE_SPPORT
import com.soltevel.coslock.constants.Constants.Companion.BLE_UNSPPORTS
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.presenter.UpdateUserPresenter
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.mvp.view.UpdateUserView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_openlock_record.*
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 用于展示用户开锁记录
 */

class LockRecordActivity : BaseActivity(), OpenLockListView.View ,UpdateUserView.View,
    RecordView.View {
    override fun showPay(bean: WXPayBean) {
    }

    // P层
    private val presenter by lazy { OpenLockListPresenter() }
    /**
     * Fetches a manager's details, answered in showUserInfo.
     */
    private val presenter2 by lazy { UpdateUserPresenter() }
    /**
     * Deletes history records, answered in deleteSuccess with the row position.
     */
    private val presenter3 by lazy { RecordPresenter() }
    override fun getLayoutId(): Int {
        return R.layout.activity_openlock_record
    }

    /**
     * Created on the first non-empty page, then only told to redraw, so it always shares
     * openLockList.
     */
    private var adapter: LockRecordAdapter2? = null                          //适配器
    /**
     * Holds date-header rows and record rows together, so an adapter position indexes this list
     * directly.
     */
    private var openLockList : MutableList<HistoryHolder> = ArrayList()  //开锁记录

    //页码
    private var page = 1                                                 // 开锁记录页码
    /**
     * Starts at 20, but a finished Bluetooth sync reloads with 15.
     */
    private var pageSize = 20                                            // 开锁记录数
    /**
     * True from a load-more request until its reply, so showError knows to undo the page
     * increment.
     */
    private var loadingMore = false

    /**
     * Raw address from the intent, sent to the presenters; the Bluetooth calls use the derived mac
     * instead.
     */
    private var mac_id: String? = ""                                     //门锁的MAC地址
    private var lock_id = 0                                                //门锁ID
    private var bluetooth: String? = ""                                  //蓝牙类型
    private var manage_id = 0                                            //管理员ID
    private var uid = 0                                                   //用户ID
    /**
     * 1 allows swipe delete and opening any user; 2 opens only non-admin users; 0 disables the tap
     * action.
     */
    private var isAdmin = 0//是否是管理员
    private var isAccessControl = 0
    private var p = 0
    private var f = 0
    private var c = 0

    /**
     * mac_id and bluetooth are dereferenced with !!, so both extras must be present or this
     * throws.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id",0)
        mac_id = intent.getStringExtra("mac_id")
        bluetooth = intent.getStringExtra("bluetooth")
        isAccessControl = intent.getIntExtra("isAccessControl",0)
        isLadder = intent.getIntExtra("isLdder",0)
        p = intent.getIntExtra("p",0)
        f = intent.getIntExtra("f",0)
        c = intent.getIntExtra("c",0)

        isAdmin = intent.getIntExtra("admin",0)
        // The Bluetooth address is the raw one with every "FALSE" replaced by "00".
        mac = mac_id!!.replace("FALSE", "00")
        //COS 类型的锁 MAC 地址需倒序
        if (bluetooth!!.contains("COS")){
            // Reverses the colon-separated groups, e.g. "A1:B2:C3" becomes "A1:B2:C3:" reversed to
            // "C3:B2:A1:".
            var split = mac.split(":")
            val buffer = StringBuffer()
            split.reversed().forEach {
                buffer.append(it).append(":")
            }
            mac = buffer.toString()
            // Drops the trailing colon the loop adds after the last group.
            mac = mac.substring(0, mac.length - 1)
        }

    }
    override fun initView() {
        // Presenters must be attached before the first request below, whose reply calls back into
        // this view.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        extendView(findViewById(R.id.naviView))
        tv_title.text = resources.getString(R.string.pin_record)
        iv_back.setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID,0)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Only full admins get the delete swipe menu; for other values no menu or click listener
        // is installed.
        if (isAdmin == 1) {
            recyclerView!!.setSwipeMenuCreator { _, rightMenu, viewType ->
                val item: SwipeMenuItem = SwipeMenuItem(this)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.delete))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(this, 80F))
                    .setHeight(MATCH_PARENT)
                item.setText(getString(R.string.delete))
                // The delete item is added only to rows whose adapter view type is 1; other rows
                // get an empty menu.
                if (viewType == 1) {
                    rightMenu.addMenuItem(item)
                }
            }

            recyclerView.setSwipeMenuItemClickListener { menuBridge ->
                menuBridge.closeMenu()
                val surfaceArrange: Int = menuBridge.getAdapterPosition() // 删除时具体位置

                // Safe to index because adapter positions and openLockList positions coincide.
                val data = openLockList[surfaceArrange]
                showProgressDialog("")
                // Header rows carry a null bean, so no delete request is sent for them.
                if (data.bean != null){
                    presenter3.deleteHistory(uid, data.bean?.history_id!!,surfaceArrange)
                }
            }
        }
        /**
         * 初始化刷新控件
         */
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        //上拉加载、下拉刷新
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setEnableRefresh(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // EventBus registration happens only here, so Bluetooth events reach acceptEvent only
        // after the first pull.
        smartRefresh.setOnRefreshListener {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            presenter.getOpenLog(uid, mac_id!!)
            // Schedules the spinner to close after 30000 ms; a scan or connect failure, a
            // disconnect, or getInfo's final branch closes it earlier.
            smartRefresh.finishRefresh(30000)

        }
        smartRefresh.setOnLoadMoreListener {
            // Incremented before the request; showError decrements it if the request fails, so the
            // same page is retried.
            page ++
            loadingMore = true
            presenter.getOpenLockList(uid,lock_id,page,pageSize)
            it.finishLoadMore()
        }

        showProgressDialog("")
        presenter.getOpenLockList(uid,lock_id,page,pageSize)
    }

    /**
     * Persist across pages so a day continuing from one page into the next gets no second header;
     * refreshAddMarkStatue resets them on reload.
     */
    var isTodayAdd = false
    var newAddDay = ""

    /**
     * Compares only the text before the first space of each timestamp, i.e. the day part.
     */
    private fun isToday(time:String):Boolean{
        val d1 = Util.getFormatDate(Date(),1)
        val split = d1.split(" ")[0]
        val split2 = time.split(" ")[0]
        return (split2 == split)
    }

    /**
     * Returns true when the record belongs to the day of the last header added, meaning no new
     * header is needed; with no header yet it returns false so the first non-today record gets
     * one.
     */
    private fun isNewDay(time:String):Boolean{
        if (newAddDay == ""){
            return false
        }

        val split2 = time.split(" ")[0]
        return (split2 == newAddDay)
    }

    private fun refreshAddMarkStatue(){
        isTodayAdd = false
        newAddDay = ""
    }

    override fun showOpenLockList(list:BaseList<OpenLockHistory>) {
        cancelProgressDialog()
        loadingMore = false
        // At or past the last page, further load-more is disabled.
        if (list.current_page>=list.last_page){
            smartRefresh.setNoMoreData(true)
        }else{
            smartRefresh.setEnableLoadMore(true)
        }
        if (list.data.isNotEmpty()) {
            iv_list_empty.visibility = View.GONE
            // E.g. two records from today then two from an earlier day yield: Today header,
            // record, record, that day's header, record, record.
            list.data.forEach {
                //这里要加上标记 然后在适配器中处理
                if (isToday(it.create_time)){
                    if (!isTodayAdd){
                        isTodayAdd = true
                        openLockList.add(HistoryHolder(true,getString(R.string.today),null))
                    }
                }else{
                    if (!isNewDay(it.create_time)){
                        newAddDay = it.create_time.split(" ")[0]
                        // The header label is the day part with hyphens changed to slashes.
                        openLockList.add(HistoryHolder(true,newAddDay.replace("-","/"),null))
                    }
                }

                openLockList.add(HistoryHolder(false,"",it))
            }

            // The space view is hidden once any row exists; nothing here shows it again.
            if (openLockList.isNotEmpty()){
                space.visibility = View.GONE
            }

            if (adapter == null) {
                adapter = LockRecordAdapter2(this,openLockList)

                adapter?.listener = (object:LockRecordAdapter2.UserClick{
                    override fun onClick(manage_id: Int, lock_id: Int) {
                        // Any non-zero admin level fetches user info; showUserInfo then decides
                        // whether to navigate.
                        if (isAdmin != 0){
                            this@LockRecordActivity.manage_id =  manage_id
                            presenter2.getUserInfo(uid,manage_id)
                        }
                    }

                })
                recyclerView.adapter = adapter
            }else{
                adapter?.notifyDataSetChanged()
            }
        } else {

            // An empty page shows the empty image only if nothing was loaded before, so a final
            // empty page keeps earlier rows.
            if (openLockList.isEmpty()) {
                iv_list_empty.visibility = View.VISIBLE
            }
            adapter?.notifyDataSetChanged()

        }


    }

    // 蓝牙连接状态
    private var coonect = false

    @Throws(InterruptedException::class)
    override fun getInfo(isContinue: Int, list: List<LockInfo>) {
        // Cleared on every call, so after the final call no items remain for a later reconnect to
        // write.
        info.clear()
        Log.i("api", "is = " + isContinue)
        if (isContinue != 2) {

            info.addAll(list)

            // When this returns true the connected path runs here; otherwise the same steps run
            // from the BLE_CONNECT_SUC event.
            if (MyApp.instance!!.globalConnect(mac, localClassName) ) {
                coonect = true
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (info.isNotEmpty()){              //用于调节与蓝牙连接
                    // Waits 200 ms after enabling notifications before writing, on the calling
                    // thread.
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, BLE_REQUEST_DATA_SUC, BLE_REQUEST_DATA_FAIL)
                }
            }
        } else {
            cancelProgressDialog()
            // Rebuilds the list from scratch: paging, header markers and rows are all reset before
            // page 1 is requested.
            page = 1
            pageSize = 15
            smartRefresh.finishRefresh()
            refreshAddMarkStatue()
            openLockList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getOpenLockList(uid,lock_id,page,pageSize)
            // Disconnects after the reload request, so a new refresh must reconnect.
            MyApp.instance!!.disConnectBle()

        }
    }

    override fun showUserInfo(info: UserBean) {
        // A full admin can open any user; a level-2 admin only users whose is_admin is 0.
        if (isAdmin == 1 || (isAdmin == 2 && info.is_admin == 0)){
            val bundle = Bundle().apply {
                putInt("id" ,lock_id)
                putInt("mId" ,manage_id)
                putInt("p", p)
                putInt("c", c)
                putInt("f", f)
                putInt("mobile_password_power",info.mobile_password_power)
                putInt("isAccessControl",isAccessControl)
                putInt("isLadder",isLadder)

            }
            // Forwards the lock, the tapped manager, the pass-through extras and the user's
            // mobile_password_power.
            goPage(AuthorityManageActivity::class.java,bundle)

        }



    }

    override fun deleteSuccess(position:Int) {
        cancelProgressDialog()
        // Removes only the record row; a date header stays even if its last record is deleted.
        openLockList.removeAt(position)
        adapter!!.notifyDataSetChanged()
    }

    override fun setCoercionStatusSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        // Rolls back the page increment of a failed load-more before showing the message.
        super.showError(msg)
        if (loadingMore) {
            loadingMore = false
            page --
        }
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()

    }

    override fun showSuccess(msg:String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }




    private var isFirst = true
    /**
     * Accumulates hex text of notification chunks until a shorter chunk marks the end.
     */
    private var result = ""
    // 连接后返回消息处理
    private var dataLength = 0
    /**
     * LockInfo items written to the lock once connected.
     */
    private var info: ArrayList<LockInfo> = arrayListOf()                //同步开锁日志

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    private var mac = ""
    private var isLadder:Int = 0
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are ignored; untagged events are handled.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            Log.i("api", "数据来自上一个界面 , className = " + notify.className)
            return
        }
        when (notify.type) {
            // Bluetooth is available, so scanning for this lock's derived mac starts.
            BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, localClassName)

            }

            BLE_UNSPPORTS -> {
                val toast = Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                toast.show()
            }
            BLE_SCAN_FAIL -> {
                smartRefresh.finishRefresh()
            }
            BLE_SCAN_SUCCESS -> {
            }

            // Same steps as getInfo's connected path, using the items already stored in info.
            BLE_CONNECT_SUC -> {
                coonect = true
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (info.isNotEmpty()){              //用于调节与蓝牙连接
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info, BLE_REQUEST_DATA_SUC, BLE_REQUEST_DATA_FAIL)
                }
            }
            BLE_CONNECT_FAIL -> {
                smartRefresh.finishRefresh()
            }
            BLE_CONNECT_DISCON -> {
                coonect = false
                smartRefresh.finishRefresh()
            }
            BLE_REQUEST_DATA_SUC -> {
            }

            BLE_REQUEST_DATA_FAIL -> {
            }

            BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

            BLE_NOTIFY_DATA -> {
                // E.g. with dataLength 40, a 40-character chunk is stored and waits; a following
                // 24-character chunk is appended and the whole string parsed.
                val byteData = notify.byteData!!
                val str = ByteTool.bytesToHex(byteData)
                LogUtil.i("api", "data === " + str)

                // Parsing happens only when a chunk shorter than dataLength arrives.
                if (str.length < dataLength) {    //除了第一条数据外的其余数据
                    result += ByteTool.bytesToHex(byteData)
                    LogUtil.i("api", "result === " + result)
                    val data = ProtocalUtils.parse16ToObject(result)
                    LogUtil.i("api", "isBleEnd === " + data.isBleEnd)
                    // Cleared before the value is used, so the next reply starts fresh.
                    result = ""
                    // Only the entry under key "1a" is forwarded to syncOpenLog; replies without
                    // it are dropped.
                    if (data.mapStr!!["1a"] != null) {
                        val value = data.mapStr!!["1a"]!!
                        LogUtil.i("api", "value === " + value)
                        presenter.syncOpenLog(uid,mac_id!!,value)
                    }
                } else {
                    dataLength = str.length
                    Log.i("api", "datalength = $dataLength ")
                    result += ByteTool.bytesToHex(byteData)
                }
                //本方法是用于监听手机发送数据成功后返回的值 解析后根据需要处理


            }
            BLE_NOTIFY_SUC -> {
                // Notifications are on, so stale partial data is discarded and the full-chunk
                // length is reset.
                Log.i("api", "i =7 ")

                result = ""
                dataLength = 40
            }
        }

    }

    /**
     * A list row: isMark true is a date header with dayInfo and no bean; false is a record row
     * with an empty dayInfo and its bean.
     */
    data class HistoryHolder(
        var isMark:Boolean,
        var dayInfo:String?,
        var bean: OpenLockHistory?
    )
}
