/*
 * Shows a paged list of one lock's faces and deletes a face when its swipe menu is tapped,
 * choosing among a Bluetooth request for local faces, a gateway request when lora_id is not "0",
 * and a sync way the user picks otherwise. Server replies come back through the FaceView
 * callbacks, which reload the list, write returned lock commands over the Bluetooth connection
 * shared through MyApp, or confirm a remote delete over a TCP client. Bluetooth progress arrives
 * as EventBus Notify events in acceptEvent, whose lock reply bytes decide whether the server
 * record is then removed. The flags isBleWay, isDeleteRemote and isDeleteByGateWay carry the
 * chosen path from the click to these later callbacks, so they are set before each request goes
 * out.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LockFaceAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.FacePresenter
import com.soltevel.coslock.mvp.view.FaceView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FaceActivity : BaseActivity(), FaceView.View {

    /**
     * Filled from UserPreference in initView; every presenter call unwraps it with !!.
     */
    var uid: Int? = 0

    /**
     * The first load asks for page 1 of 50; every reset afterwards uses 15, so after a
     * pull-to-refresh a load-more asks for page 2 of 15.
     */
    var page = 1
    var pageSize = 50

    var lock_id: Int? = 0
    /**
     * Compared with "0" to choose the gateway path; if the "lora" extra is missing, getStringExtra
     * gives null, which is not "0", so the gateway branch is taken.
     */
    var lora_id: String? = ""
    var mac: String? = ""
    /**
     * The adapter is built on this same list object, so clearing or appending here followed by
     * notifyDataSetChanged updates the screen, and swipe positions index it directly.
     */
    var fList: java.util.ArrayList<FaceBean> = java.util.ArrayList()
    var manage_id: Int? = 0
    var bluetooth: String? = ""

    val presenter: FacePresenter by lazy {
        FacePresenter()
    }

    /**
     * Cleared in onDestroy so the delayed remoteFail does nothing once the screen is gone.
     */
    var isAlive = true
    var overLengthList: java.util.ArrayList<LockInfo> = java.util.ArrayList()
    /**
     * Lock commands from the last addFace or addOrDeletePwd call, kept so BLE_CONNECT_SUC can
     * write them when the connection finishes later.
     */
    var info: java.util.ArrayList<LockInfo> = java.util.ArrayList()
    var result: String = ""

    /**
     * Set only when the user picked Bluetooth in the sync dialog; showSuccess consumes and clears
     * it.
     */
    var isBleWay = false
    var deleteBean: FaceBean? = null

    var mTcpClient2: TcpClient2? = null
    var feature_version: Int = 0
    var isGatewayType: Int = 0
    /**
     * face_id on the lock, sent with "remove" in deleteFaceByBlueNotify; notifySuccess resets it
     * to 0.
     */
    var deleteFaceId: Int = 0
    /**
     * Chooses the "3_" or "5_" TCP prefix and whether a confirmed TCP reply also deletes the
     * server record.
     */
    var isDeleteByGateWay = false
    /**
     * Picks the write result constants in BLE_CONNECT_SUC and which lock reply bytes count as
     * success in BLE_NOTIFY_DATA.
     */
    var isDeleteRemote = false
    var order: Int = 0
    /**
     * Server record id (bean.id), unlike deleteFaceId which is the face id on the lock.
     */
    var deleteId: Int = 0
    var dataLength: Int = 0
    var adapter: LockFaceAdapter? = null

    /**
     * Keys match those re-sent to AddFaceByBlueActivity from the add button; missing int extras
     * become 0.
     */
    override fun initIntentData(intent: Intent) {
        intent.apply {
            mac = getStringExtra("mac")
            lock_id = getIntExtra("id", 0)
            feature_version = getIntExtra("version", 0)
            isGatewayType = getIntExtra("isGate", 0)
            lora_id = getStringExtra("lora")
            manage_id = getIntExtra("manage_id", 0)
            bluetooth = getStringExtra("bluetooth")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_face
    }

    /**
     * Also dismisses the progress dialog so a failed request leaves no spinner behind.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this@FaceActivity, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }

    override fun initView() {

        val view: View = findViewById(R.id.naviView)
        extendView(view)

        // Attached before getList runs at the end of initView, so the first reply has a view to
        // reach.
        presenter.attachView(this)

        (findViewById<View>(R.id.tv_title) as TextView).text = getString(R.string.face_manage)
        (findViewById<View>(R.id.iv_back) as ImageView).setOnClickListener { view: View? -> finish() }
        (findViewById<View>(R.id.iv_add) as ImageView).setOnClickListener { view: View? ->
            val bundle = Bundle()
            // lock_id and manage_id come from getIntExtra and are never null here.
            bundle.putInt("id", lock_id!!)
            bundle.putInt("version", feature_version)
            bundle.putString("lora", lora_id)
            bundle.putInt("isGate", isGatewayType)
            bundle.putString("mac", mac)
            bundle.putString("bluetooth", bluetooth)
            bundle.putInt("manage_id", manage_id!!)
            goPage(AddFaceByBlueActivity::class.java, bundle)
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)


        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(
            MyClassicsFooter(this)
                .setSpinnerStyle(SpinnerStyle.Scale)
        )
        // Refresh clears the list before getList because showFaceList only appends.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener({
            page = 1
            pageSize = 15
            fList.clear()
            adapter?.notifyDataSetChanged()
            getList()
            it.finishRefresh(1000)
        })
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener({
            // showFaceList appends the next page to fList.
            page += 1
            getList()
            it.finishLoadMore()
        })

        // 侧滑删除
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(SwipeMenuCreator { swipeLeftMenu: SwipeMenu?, swipeRightMenu: SwipeMenu?, viewType: Int ->
            val width = AndroidSizeUtil.dp2px(this, 80f)
            // Width is 80 dp; a height of -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
            val item = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(width)
                .setHeight(-1)
            swipeRightMenu!!.addMenuItem(item)
            item.text = getString(R.string.delete)
        })

        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(
            SwipeMenuItemClickListener { menuBridge: SwipeMenuBridge ->
                val position = menuBridge.adapterPosition

                menuBridge.closeMenu()

                // Valid because the adapter shows fList in the same order.
                val bean: FaceBean = fList[position]


                // A face with is_remote 0 lives only on the lock and is deleted over Bluetooth;
                // deleteFaceId is kept for the lock reply check.
                if (bean.is_remote == 0) { // 本地人脸
                    isDeleteRemote = false
                    deleteFaceId = bean.face_id
                    presenter.deleteFaceByBlue(uid!!, mac!!, bean.face_id)
                    showProgressDialog("")
                } else {
                    isDeleteRemote = true
                    deleteFaceId = bean.face_id
                    // A lock with a gateway deletes the remote face by the server id, with no
                    // dialog.
                    if (lora_id != "0") { // 有网关
                        presenter.deleteEmFaceByGateway(uid!!, bean.id)
                        showProgressDialog("")
                    } else {
                        // deleteId is stored before the dialog because onChoose and syncByBle read
                        // it later.
                        deleteId = bean.id
                        showSyncDialog(fList[position])
                    }
                }
            })


        getList()
    }


    fun getList() {
        presenter.lockFaceList(uid!!, manage_id!!, page, pageSize)
    }


    /**
     * onChoose reads syncWay after the dialog has set it: Bluetooth registers for Notify events
     * and asks for commands, the gateway way asks the server for a gateway delete, and any other
     * value deletes the server record directly.
     */
    fun showSyncDialog(bean: FaceBean) {
        showFaceSyncDialog(isGatewayType, true)
        setSyncListener(object : SyncListener {
            override fun onChoose() {
                LogUtil.i("api", "suc ==== " + syncWay)
                val syncWay: Int = this@FaceActivity.syncWay
                isDeleteByGateWay = syncWay == SYNC_BY_GATEWAY
                if (syncWay == SYNC_BY_BLE) {
                    // Registration is needed before the Bluetooth request so Notify events reach
                    // acceptEvent; onPause removes it again.
                    if (!EventBus.getDefault().isRegistered(this@FaceActivity)) {
                        EventBus.getDefault().register(this@FaceActivity)
                    }
                    isBleWay = true

                    deleteBean = bean


                    showProgressDialog("")
                    syncByBle()
                } else if (syncWay == SYNC_BY_GATEWAY) {
                    showProgressDialog("")
                    presenter.deleteFaceByGateWay(uid!!, deleteId)
                } else {
                    presenter.deleteEmFace(uid!!, deleteId)
                    showProgressDialog("")
                }
            }
        })
    }

    override fun showAddFaceId(faceId: Int) {
    }

    /**
     * Paging: on the last page, a first page with data shows "no more data" and an empty first
     * page turns load-more off. For example current_page 2, last_page 2 while page is 2 gives
     * setNoMoreData(true).
     */
    override fun showFaceList(list: BaseList<FaceBean>) {
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (!(list.data.isEmpty())) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }

        fList.addAll(list.data)
        // The empty image follows the whole list, not only this page.
        if (fList.isEmpty()) {
            (findViewById<View>(R.id.iv_list_empty) as ImageView).visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.iv_list_empty) as ImageView).visibility = View.GONE
        }

        // The adapter is created on the first reply only; later replies just refresh it.
        if (adapter == null) {
            adapter = LockFaceAdapter(this, fList)
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: List<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    /**
     * Copies the returned commands into info and connects with localClassName as the tag that
     * acceptEvent filters on. If globalConnect returns false, nothing is written here and
     * BLE_CONNECT_SUC writes info once connected.
     */
    override fun addFace(list: List<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info.clear()
        info.addAll(list)


        if (MyApp.getInstance()!!.globalConnect(
                mac!!,
                localClassName
            )
        ) {
            MyApp.getInstance()!!.notifyData(MyApp.globalLock!!.bledevice)

            if (!info.isEmpty()) {
                Thread.sleep(200)
                MyApp.getInstance()!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice, info,
                    Constants.BLE_DELETE_FIN_SUC, Constants.BLE_DELETE_FIN_FAIL
                )

            } else {
                // An empty command list closes the dialog here, as it does in addOrDeletePwd.
                cancelProgressDialog()
            }


        }
    }

    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    /**
     * Same flow as addFace, but waits 300 ms and reports through the password delete result
     * constants.
     */
    override fun addOrDeletePwd(list: List<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info.clear()
        info.addAll(list)

        if (MyApp.getInstance()!!.globalConnect(
                mac!!,
                localClassName
            )
        ) {
            MyApp.getInstance()!!.notifyData(MyApp.globalLock!!.bledevice)

            if (!info.isEmpty()) {
                Thread.sleep(300)
                MyApp.getInstance()!!.writeIntoDevice(
                    MyApp.globalLock!!.bledevice, info,
                    Constants.BLE_DELETE_PSWD_SUC, Constants.BLE_DELETE_PSWD_FAIL
                )
            } else {
                cancelProgressDialog()
            }
        }
    }


    // 通过本地删除人脸
    fun syncByBle() {
        // Asks the server for the lock commands for deleteId; the flag set in onChoose routes the
        // later showSuccess.
        showProgressDialog("")
        presenter.deleteFacePwd(uid!!, deleteId)
    }

    /**
     * The client is created once with a handler for its replies and reused on later calls. Message
     * 1001 carries the reply: "1" is success, "3", "4" and "5" show gateway offline, lock offline
     * and channel busy, and any other value shows a generic failure.
     */
    fun remoteCheckByTcp() {
        if (mTcpClient2 == null) {
            mTcpClient2 =
                TcpClient2("203.0.113.10", 8916, @SuppressLint("HandlerLeak")
                object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1001) {
                            // Set for any reply, so the 31 s timeout in remoteFail stays silent
                            // even when the reply is a failure code.
                            isRemoteSuccess = true
                            LogUtil.i("api", "data ==== " + msg.obj)

                            val obj: Any? = msg.obj
                            if (obj == "1") {
                                // 成功  同步远程删除人脸
                                if (isDeleteByGateWay) {
                                    presenter.deleteEmFace(uid!!, deleteId)
                                    isDeleteByGateWay = false
                                } else {
                                    // The list reload waits 2 s after the confirmation.
                                    findViewById<TextView>(R.id.tv_title).postDelayed(
                                        {
                                            cancelProgressDialog()

                                            page = 1
                                            pageSize = 15
                                            fList.clear()
                                            adapter?.notifyDataSetChanged()
                                            getList()
                                        }, 2000
                                    )                                }
                            } else if (obj == "3") {
                                releaseAndToast("网关掉线")
                            } else if (obj == "4") {
                                releaseAndToast("门锁掉线")
                            } else if (obj == "5") {
                                releaseAndToast("通道被占")
                            } else {
                                releaseAndToast("操作失败")
                            }
                        }

                    }
                }
                )

            remoteConnect()
        } else {
            remoteConnect()
        }
    }

    /**
     * Releases the connection; the client object is kept, and remoteConnect checks connectStatus
     * to decide whether to reconnect.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        isDeleteByGateWay = false
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    fun remoteConnect() {
        // Prefix plus lock id, e.g. lock_id 42 on a gateway delete sends "3_42".
        val s: String = if (isDeleteByGateWay) "3_" else "5_"
        isRemoteSuccess = false

        // Opens the connection when it is down; otherwise sends on the open one.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(s + lock_id)
        } else {
            mTcpClient2!!.sendData(s + lock_id)
        }
        // The failure check runs 31 s later whether or not a reply has come.
        findViewById<ImageView>(R.id.iv_add).postDelayed(Runnable { remoteFail() }, 31000)
    }

    var isRemoteSuccess = false

    /**
     * Acts only when no reply arrived and the screen is still alive.
     */
    fun remoteFail() {
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            isDeleteByGateWay = false
            mTcpClient2!!.release()
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Routes a server success: a Bluetooth sync reloads the list, a lock with a gateway or a
     * gateway sync checks the result over TCP, and anything else reloads.
     */
    @SuppressLint("HandlerLeak")
    override fun showSuccess(msg: String) {
        LogUtil.i("api", "is ==== $isBleWay")
        if (isBleWay) {
            isBleWay = false
            cancelProgressDialog()

            page = 1
            pageSize = 15
            fList.clear()
            adapter?.notifyDataSetChanged()
            getList()

        } else {
            if (lora_id != "0") {
                remoteCheckByTcp()
            } else {
                if(isDeleteByGateWay){
                    remoteCheckByTcp()
                } else{
                    cancelProgressDialog()
                    page = 1
                    pageSize = 15
                    fList.clear()
                    adapter?.notifyDataSetChanged()
                    getList()
                }

            }

        }
    }

    /**
     * Runs after the server has handled the lock reply; it closes the dialog, clears deleteFaceId
     * and reloads from page 1.
     */
    override fun notifySuccess() {
        cancelProgressDialog()
        deleteFaceId = 0
        page = 1
        pageSize = 15
        fList.clear()
        adapter?.notifyDataSetChanged()
        getList()
    }

    /**
     * Reloads from page 1 when the screen comes back into view, e.g. after adding a face.
     */
    override fun onRestart() {
        super.onRestart()
        page = 1
        pageSize = 15
        fList.clear()
        adapter?.notifyDataSetChanged()
        getList()
    }

    /**
     * Notify events for other screens carry a different className and are ignored; an empty
     * className is handled here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className + " ")
                return
            }
        }

        when (notify.type) {
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so a scan for this lock's mac starts.
                MyApp.getInstance()!!.startScanBle(mac!!, localClassName)
            }
            Constants.BLE_UNSPPORTS, Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {

            }
            // Once connected, notifications are enabled and the stored commands are written, with
            // result constants chosen by isDeleteRemote; with no commands the Bluetooth error
            // dialog shows instead.
            Constants.BLE_CONNECT_SUC -> {
                MyApp.getInstance()!!
                    .notifyData(MyApp.globalLock!!.bledevice)
                if (!info.isEmpty()) {
                    Thread.sleep(200)
                    if (!isDeleteRemote) {
                        MyApp.getInstance()!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, info,
                            Constants.BLE_DELETE_FIN_SUC, Constants.BLE_DELETE_FIN_FAIL
                        )
                    } else {
                        MyApp.getInstance()!!.writeIntoDevice(
                            MyApp.globalLock!!.bledevice, info,
                            Constants.BLE_DELETE_PSWD_SUC, Constants.BLE_DELETE_PSWD_FAIL
                        )
                    }
                } else {
                    showBleWorngDialog(false)
                }
            }
            Constants.BLE_DELETE_FIN_SUC -> {
                // A write counts as finished only when the last packet (currentPro equal to
                // totalPro) is reported.
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("device", "success1")

                }
            }
            Constants.BLE_DELETE_FIN_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_SUC -> {
                cancelProgressDialog()
                LogUtil.i("device", "success2")
            }
            Constants.BLE_NOTIFY_DATA -> {
                // The lock reply as hex is matched against fixed values: two are accepted for a
                // local face and one for a remote face, and any other reply just closes the
                // dialog.
                var data: String = ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("api", "data == $data")
                if(!isDeleteRemote){
                    if(data == "4c000b020a0103020067a9" || data == "4c000b020a010302062ea8"){
                        presenter.deleteFaceByBlueNotify(uid!!, deleteFaceId,"remove")
                    } else{
                        cancelProgressDialog()
                    }
                } else{
                    if(data == "4c000b020a0103020067a9"){
                        presenter.deleteEmFace(uid!!, deleteId)
                    } else{
                        cancelProgressDialog()
                    }
                }

            }
            Constants.BLE_DELETE_PSWD_SUC -> {
                if (notify.currentPro == notify.totalPro) {

                }
            }
            Constants.BLE_DELETE_PSWD_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_NOTIFY_FAIL -> cancelProgressDialog()
        }
    }

    /**
     * Events sent while paused are missed; registration happens again only in addFace,
     * addOrDeletePwd or the Bluetooth choice in onChoose.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        // Cleared before release so a pending remoteFail does not act after the screen is
        // destroyed.
        isAlive = false
        mTcpClient2?.release()
        super.onDestroy()
    }
}
