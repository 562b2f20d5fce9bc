/*
 * Shows a paged list of palm records for one lock and lets the user delete a palm or toggle its
 * coercion flag from a swipe menu. HandPresenter fetches pages of 15 that are appended to hList,
 * and a refresh or restart starts again at page 1. A delete runs through either a gateway request
 * or Bluetooth. On the Bluetooth path, addHand stores LockInfo rows, connects through MyApp and
 * writes them to the device, and Bluetooth results come back as Notify events on the main thread.
 * A presenter success then sends a TCP request whose reply code either reloads the list or shows a
 * failure toast. deleteId and isDeleteByGateWay carry state between the swipe handler, the sync
 * dialog, the event handler and the TCP request.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.HandAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_DISCON
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_DELETE_PSWD_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_DELETE_PSWD_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_DATA
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_SUCCESS
import com.soltevel.coslock.constants.Constants.Companion.BLE_SPPORT
import com.soltevel.coslock.constants.Constants.Companion.BLE_UNSPPORTS
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.HandPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.view.HandView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import kotlinx.android.synthetic.main.activity_hand.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the view for both HandPresenter and RecordPresenter, so callbacks from both arrive
 * here.
 */
class HandActivity : BaseActivity(), HandView.View, RecordView.View {


    /**
     * Appended after the "3_" or "5_" prefix in remoteConnect to form the TCP payload; stays 0
     * when the intent has no "id" extra.
     */
    private var lock_id = 0  //8916远程上线需要用到的
    private var mac_id: String? = ""
    /**
     * Passed to handList as the list filter and forwarded to AddHandActivity under the "id" key.
     */
    private var manage_id = 0
    private val pageSize = 15

    /**
     * One-based page index: load-more increments it, while refreshAndGetList and a "1" TCP reply
     * reset it to 1.
     */
    private var page = 1
    /**
     * Reads the lock's identifiers. isLora keeps the raw "lora" string, and any value other than
     * "0" selects the gateway path in the swipe handler.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        manage_id = intent.getIntExtra("manage_id", 0)
        isLora = intent.getStringExtra("lora")
        lock_id = intent.getIntExtra("id", 0)
    }


    private val presenter by lazy {
        HandPresenter()
    }


    private val presenter2 by lazy {
        RecordPresenter()
    }

    private var uid = 0

    /**
     * 0:bluetooth
     * 1:gateway
     */
    private var isLora: String? = "0"

    /**
     * Attaches both presenters before getList runs so the first page's callback reaches this view;
     * uid falls back to 0 when no user id is stored.
     */
    override fun initView() {
        tv_title.text = getString(R.string.hand_manage)
        iv_back.setOnClickListener {
            finish()
        }
        extendView(naviView)

        presenter.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        iv_add.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("mac", mac_id)
            bundle.putInt("id", manage_id)
            goPage(AddHandActivity::class.java, bundle)
        }
        // The first page is requested before initRecycler; the adapter itself is only created in
        // showHandList once data arrives.
        getList()
        initSmart()
        initRecycler()
        LogUtil.i("api", "lc == $localClassName isTrue == ${localClassName == "activity.HandActivity"}")

    }

    /**
     * Filled only by addHand and read when a Bluetooth connection succeeds, so it holds the rows
     * most recently supplied for writing.
     */
    private val infoList = ArrayList<LockInfo>()

    fun getInfoList(): ArrayList<LockInfo> {
        return infoList
    }

    /**
     * Replaces infoList and registers for events, with a guard because EventBus rejects a second
     * registration of the same subscriber. When globalConnect returns true, notifications are
     * enabled and the rows are written here. When it returns false, the same steps are left to the
     * BLE_CONNECT_SUC branch of acceptEvent.
     */
    override fun addHand(list: List<LockInfo>, position: Int) {
        //添加手掌
        infoList.clear()
        infoList.addAll(list)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // 连接设备
        if (MyApp.getInstance()!!.globalConnect(mac_id!!, localClassName)) {
            MyApp.getInstance()!!.notifyData(MyApp.globalLock!!.bledevice)
            if (infoList.isNotEmpty()) {
                Thread.sleep(300)
                MyApp.getInstance()!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice,
                    infoList,
                    BLE_DELETE_PSWD_SUC, BLE_DELETE_PSWD_FAIL
                )
            }
        }
    }

    /**
     * 用于标记
     */
    private var deleteId = 0

    /**
     * The sync dialog's listener reads the id through this getter when the user picks a sync way.
     */
    fun getDeleteId(): Int {
        return deleteId
    }

    fun setDeleteId(deleteId: Int) {
        this.deleteId = deleteId
    }

    private fun initRecycler() {
        // Builds two right-side items per row: index 0 is the delete item and index 1 is the
        // coercion item. The swipe click handler relies on this order.
        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, position ->
            val deleteItem = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)

            rightMenu.addMenuItem(deleteItem)

            // Replaces the "reset" text set in the builder, so the first item reads as delete.
            deleteItem.setText(getString(R.string.delete))
            val setItem = SwipeMenuItem(this)
                .setBackground(R.color.colorPrimary)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 140f))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)

            rightMenu.addMenuItem(setItem)
            // Row 0 gets the set-as-coercion label and every other row the cancel label.
            setItem.setText(
                if (position == 0) getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode)
            )
        }

        // bridge.position is the index of the menu item that was tapped, and adapterPosition is
        // the index of the row it belongs to.
        recyclerView.setSwipeMenuItemClickListener { bridge ->
            val adapterPosition = bridge.adapterPosition
            bridge.closeMenu()

            val bean = hList[adapterPosition]
            // Stored before branching because the dialog listener, the Bluetooth notify handler
            // and the gateway call all read deleteId later, after this handler returns.
            deleteId = bean.palm_id

            when (bridge.position) {
                0 -> {
                    // In gateway mode the delete is sent at once with isDeleteByGateWay false, so
                    // a later TCP request uses the "5_" prefix. In Bluetooth mode a sync dialog
                    // asks how to proceed first.
                    if (isLora != "0") {
                        showProgressDialog("")
                        isDeleteByGateWay = false
                        presenter.deleteHandByGateway(uid, deleteId, 0, 1)
                    } else {
                        //删除
                        initDialogListener()
                        showSyncDialog(SYNC_DELETE, 1, 1, 0)
                    }
                }
                else -> {
                    // Inverts the flag: a stored 0 sends 1, and any other value sends 0 (for
                    // example, 1 sends 0).
                    val  isCoercion = if(bean.is_coercion == 0) 1 else 0
                    //强制胁迫模式
                    presenter2.setCoercionStatus(
                        uid,
                        0,0,
                        deleteId,
                        0,
                        isCoercion, adapterPosition
                    )
                }
            }
        }
    }

    /**
     * Chooses the TCP prefix in remoteConnect: true gives "3_", false gives "5_".
     */
    var isDeleteByGateWay = false

    /**
     * Installed again before each sync dialog. The syncWay value set by BaseActivity decides
     * between a gateway delete with arguments (1, 0) and a Bluetooth delete keyed by the lock's
     * mac.
     */
    private fun initDialogListener() {
        setSyncListener(object : BaseActivity.SyncListener {
            override fun onChoose() {
                showProgressDialog("")
                if (syncWay == SYNC_BY_GATEWAY) {
                    //删除数据 走网关
                    isDeleteByGateWay = true
                    presenter.deleteHandByGateway(uid, getDeleteId(), 1, 0)
                } else {
                    //蓝牙id 删掉。。。 继续同步
                    isDeleteByGateWay = false
                    presenter.deleteHandByBlue(uid, mac_id!!, getDeleteId())
                }
            }
        })
    }

    /**
     * Pull-to-refresh reloads from page 1 and holds the header for 1000 ms; load-more moves to the
     * next page and appends it.
     */
    private fun initSmart() {
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            refreshAndGetList()
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            page++
            getList()
            it.finishLoadMore()
        }
    }

    /**
     * Reloads from page 1 whenever the activity comes back to the foreground, for example after
     * AddHandActivity closes.
     */
    override fun onRestart() {
        super.onRestart()
        refreshAndGetList()
    }

    /**
     * Unregisters here, while registration happens only in addHand, so Bluetooth events after a
     * stop are ignored until addHand runs again.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun notifySuccess() {
        refreshAndGetList()
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Flips the flag on the local row and redraws only that row instead of fetching again;
     * position is the adapterPosition passed to setCoercionStatus.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        val bean = hList[position]
        bean.is_coercion = if(hList[position].is_coercion == 0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        val t = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        t.show()
    }

    /**
     * Each request shows a progress dialog, which showHandList or showError closes.
     */
    private fun getList() {
        showProgressDialog("")
        presenter.handList(uid, manage_id, page, pageSize)
    }

    /**
     * Clears the list before fetching so that page 1 is not appended to rows already shown.
     */
    private fun refreshAndGetList() {
        page = 1
        hList.clear()
        adapter?.notifyDataSetChanged()
        getList()
    }

    /**
     * The adapter holds this same list instance, so clearing or appending here followed by a
     * notify call updates the screen.
     */
    val hList = mutableListOf<FaceBean>()
    var adapter = null as HandAdapter?

    override fun showHandList(list: BaseList<FaceBean>) {
        cancelProgressDialog()
        // On the last page, load-more stays enabled but marked finished, unless page 1 came back
        // empty, where load-more is disabled. For example, current_page 2 with last_page 2 marks
        // no more data, and an empty page 1 with last_page 1 disables load-more.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty())
                    smartRefresh.setNoMoreData(true)
                else
                    smartRefresh.setEnableLoadMore(false)
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        hList.addAll(list.data)
        if (hList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The adapter and layout manager are created once; later pages only notify the existing
        // adapter.
        if (adapter == null) {
            adapter = HandAdapter(this, hList)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Events tagged with another screen's className are dropped, while events with an empty
     * className are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(messageEvent: Notify) {
        GsonUtils.toJson(messageEvent)
        if (!Util.isEmpty(messageEvent.className)) {
            //表示数据来自哪一个界面  不是当前界面数据  return掉
            if(messageEvent.className!=localClassName){
                LogUtil.i("api", "数据来自上一个界面 , className = ${messageEvent.className} ")
                return
            }
        }
        val type = messageEvent.type
        when (type) {
            // Bluetooth is available, so a scan starts for this lock's mac, tagged with this
            // screen's class name.
            BLE_SPPORT -> {
                //蓝牙支持
                // 扫描 blue
                MyApp.getInstance()!!.startScanBle(mac_id!!, localClassName)
            }
            BLE_UNSPPORTS, BLE_SCAN_FAIL -> {
                //  蓝牙不支持 or 扫描蓝牙失败
                showBleWorngDialog(false)
            }
            BLE_SCAN_SUCCESS -> {
                //扫描成功
            }
            // Repeats the addHand sequence after the connection is made. An empty infoList shows
            // the Bluetooth error dialog instead of writing.
            BLE_CONNECT_SUC -> {
                //连接成功
                // 密码同步
                MyApp.getInstance()!!.notifyData(MyApp.globalLock!!.bledevice)
                if (infoList.isNotEmpty()) {
                    Thread.sleep(200)
                    MyApp.getInstance()!!.writeIntoDevice(
                        MyApp.globalLock!!.bledevice,
                        infoList,
                        BLE_DELETE_PSWD_SUC, BLE_DELETE_PSWD_FAIL
                    )
                } else {
                    //待写入数据为空
                    showBleWorngDialog(false)
                }
            }
            BLE_CONNECT_FAIL -> {
                //蓝牙连接失败
                showBleWorngDialog(false)
            }
            BLE_CONNECT_DISCON -> {
                //蓝牙连接已断开
                cancelProgressDialog()
            }
            BLE_NOTIFY_SUC -> {
                cancelProgressDialog()
                //蓝牙 notify 成功
                LogUtil.i("device", "success2")
            }
            BLE_NOTIFY_DATA -> {
                //蓝牙回调数据
                val data = ByteTool.bytesToHex(messageEvent.byteData!!)
                LogUtil.i("api", "data == $data")
                // Only this exact hex reply asks the server to remove deleteId; any other reply
                // just closes the progress dialog.
                when (data) {
                    "4c000b020a0103020067a9" -> {
                        presenter.deleteHandByBlueNotify(uid, deleteId, "remove")
                    }
                    else -> cancelProgressDialog()
                }
            }
            BLE_DELETE_PSWD_SUC -> {
                //密码同步进度
            }
            BLE_DELETE_PSWD_FAIL -> {
                // 密码同步失败
                showBleWorngDialog(false)
            }
            BLE_NOTIFY_FAIL -> {
                //蓝牙回调失败
                cancelProgressDialog()
            }
        }

    }

    /**
     * Every success message from the presenters, whatever its text, starts the remote TCP check.
     */
    override fun showSuccess(msg: String) {
        remoteCheckByTcp()
    }

    /** 远程部分 */

    //TCP客户端
    var mTcpClient2: TcpClient2? = null
    /**
     * Set by the handler when any 1001 message arrives, so the 31-second timeout stays silent
     * after a reply. isAlive turns false in onDestroy so the timeout does nothing on a destroyed
     * screen.
     */
    var isRemoteSuccess = false
    var isAlive = true

    /**
     * Builds the payload from the prefix and lock_id; for example, a gateway delete with lock_id
     * 42 sends "3_42". It connects first if the client is not connected and otherwise just sends.
     * A timeout is then scheduled on a view.
     */
    fun remoteConnect() {
        isRemoteSuccess = false
        val sendString = if (isDeleteByGateWay) "3_" else "5_"
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(sendString + lock_id)
        } else {
            mTcpClient2!!.sendData(sendString + lock_id)
        }
        //超时31秒
        iv_add.postDelayed({ remoteFail() }, 31000)
    }

    /**
     * Runs when the timeout fires. If no reply has come and the screen is still alive, it releases
     * the client and shows a failure toast.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            val t = Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT)
            t.show()
        }
    }


    @SuppressLint("HandlerLeak")
    fun remoteCheckByTcp() {
        if (mTcpClient2 == null) {
            // The client is created only once and reused by later requests; its handler receives
            // the replies.
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only message 1001 is handled. A reply of "1" reloads page 1 after 2000 ms,
                    // and any other reply releases the client with a toast matching the code.
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== " + msg.obj)
                        when (msg.obj) {
                            "1" -> {
                                tv_title.postDelayed({
                                    cancelProgressDialog()
                                    page = 1
                                    hList.clear()
                                    adapter?.notifyDataSetChanged()
                                    getList()
                                }, 2000)
                            }
                            "3" -> releaseAndToast("网关掉线")
                            "4" ->  releaseAndToast("门锁掉线")
                            "5" ->  releaseAndToast("通道被占")
                            else ->  releaseAndToast("操作失败")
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
     * Closes the progress dialog, releases the TCP client and shows the given message as a short
     * toast.
     */
    private fun releaseAndToast(msg:String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        val t = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        t.show()
    }

    override fun onDestroy() {
        // Cleared before the client is released so that a timeout still pending does not act on
        // this activity.
        isAlive = false
        mTcpClient2?.release()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_hand
    }
}
