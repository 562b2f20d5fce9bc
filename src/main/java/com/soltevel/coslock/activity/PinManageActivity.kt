/*
 * Shows a lock's passwords in two tabs: a paged normal list from the server and a second list
 * loaded through presenter2. Swiping a normal row deletes it or toggles its coercion flag. Deletes
 * and syncs then continue by one of three routes: a server call, a TCP status check, or BLE writes
 * whose progress comes back as EventBus Notify events. mList, page and pageSize are reset together
 * before every full reload, because showPwdList only appends. sync(updateData) must first register
 * for events and seed overLengthList, info and order; later BLE_SYNC_MANAGER_SUC events then send
 * the remaining commands one at a time.
 */
package com.soltevel.coslock.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.GAdapter
import com.soltevel.coslock.adapter.PasswordAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.GBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.PassWordBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_DISCON
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_CONNECT_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_NOTIFY_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_SCAN_SUCCESS
import com.soltevel.coslock.constants.Constants.Companion.BLE_SPPORT
import com.soltevel.coslock.constants.Constants.Companion.BLE_SYNC_MANAGER_FAIL
import com.soltevel.coslock.constants.Constants.Companion.BLE_SYNC_MANAGER_SUC
import com.soltevel.coslock.constants.Constants.Companion.BLE_UNSPPORTS
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GPresenter
import com.soltevel.coslock.mvp.presenter.GetPwdListPresenter
import com.soltevel.coslock.mvp.presenter.PasswordCallbackPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.GView
import com.soltevel.coslock.mvp.view.GetPwdListView
import com.soltevel.coslock.mvp.view.PasswordCallView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.clj.fastble.BleManager
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import kotlinx.android.synthetic.main.activity_pin_manage.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 密码管理，普通/管理员的切换
 */
class PinManageActivity : BaseActivity(), GetPwdListView.View, PasswordCallView.View, GView.View, SyncView.View, RecordView.View {

    private var isDelete = false
    /**
     * Every presenter is attached in initView, and its results come back through the View
     * callbacks this class implements.
     */
    val presenter: GetPwdListPresenter by lazy { GetPwdListPresenter() }
    val presenter1: PasswordCallbackPresenter by lazy { PasswordCallbackPresenter() }
    val presenter2: GPresenter by lazy { GPresenter() }
    val presenter3: SyncPresenter by lazy { SyncPresenter() }
    val presenter4: RecordPresenter by lazy { RecordPresenter() }
    /**
     * Taken from the device and forwarded to the add page; not the same as isAdmin, which only
     * tracks the selected tab.
     */
    var is_admin: Int? = 0
    var manage_id: Int? = 0
    /**
     * Compared with "0" to choose between a direct remote delete and the sync dialog, and to pick
     * the "5_" TCP key.
     */
    var lora_id: String? = ""
    private var paramaer = ""
    private var infos = arrayListOf<LockInfo>()
    /**
     * Set back to 1 and 15 before every full reload of the normal list.
     */
    var page = 1
    var pageSize = 15
    var device: Device? = null
    var mac = ""
    private var password_id = 0
    /**
     * Rows of the normal tab; swipe positions index into it, and callers clear it before asking
     * for page 1 because showPwdList appends.
     */
    var mList: MutableList<PassWordBean>? = mutableListOf()
    var gList: MutableList<GBean>? = mutableListOf()
    var dataLength = 0
    var mac_id: String? = null
    var uid: Int? = 0
    /**
     * 0 means the normal tab and 1 the second tab; this value decides the swipe menu, the
     * pull-to-refresh action and load-more.
     */
    var isAdmin = 0
    var isGateway: Int = 0
    var isWifi: Int = 0 // 是否是wifi门锁
    var mTcpClient2: TcpClient2? = null
    /**
     * Set when a TCP reply with what 1001 arrives; remoteFail reads it to tell a reply from a
     * timeout.
     */
    var isRemoteSuccess = false
    /**
     * One shared Runnable instance, so removeCallbacks in remoteConnect can cancel the previously
     * scheduled timeout.
     */
    private val remoteFailTask = Runnable { remoteFail() }
    /**
     * Holds every command returned by sync(updateData); info carries only the single command being
     * written, and order counts how many have been sent.
     */
    var overLengthList: ArrayList<LockInfo>? = arrayListOf()
    var info: ArrayList<LockInfo>? = arrayListOf()
    var adapter: PasswordAdapter? = null
    var gAdapter: GAdapter? = null
    var isAccessControl: Int = 0  // 权限开启
    var lock_id = 0
    /**
     * Id of the swiped password, shared by showDialogOrUseLora, the sync listener and
     * setCoercionStatus.
     */
    var deleteId = 0

    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("id", 0)
        lora_id = intent.getStringExtra("lora")
        isGateway = intent.getIntExtra("gateway", 0)
        isWifi = intent.getIntExtra("isWifi", 0)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        LogUtil.i("api", "gggg2 ==== $isGateway")
        lock_id = intent.getIntExtra("lock_id", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pin_manage
    }

    fun gatewaySync() {
        showProgressDialog("")
        // A wifi lock uses way 0 and any other lock uses 1; isWifi is passed along as well.
        val way = if (isWifi == 1) 0 else 1
        presenter3.syncPwdAndCard(uid!!, lock_id, way, 0, isWifi)
    }

    /**
     * 通过蓝牙同步
     */
    fun syncByBle() {
        showProgressDialog("")
        // The response arrives in sync(updateData), which writes the returned commands over BLE.
        presenter3.syncManager(uid!!, lock_id.toString())
    }

    fun setBleOn() {
        try {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Request code 1; this screen does not read the result.
            startActivityForResult(enableBtIntent, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.pin)
        extendView(naviView)
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        ll_admin.setOnClickListener { showAdmin() }
        ll_normal.setOnClickListener { showNormal() }
        if (BluetoothAdapter.getDefaultAdapter().state == BluetoothAdapter.STATE_OFF) {
            setBleOn()
        }
        device = intent.getSerializableExtra("device") as Device?
        mac_id = device!!.mac_id
        // Any "FALSE" in mac_id becomes "00" in mac, which is used for BLE scan and connect;
        // mac_id itself stays unchanged for server calls.
        mac = mac_id!!.replace("FALSE", "00")
        // When the bluetooth name contains "COS", the octet order is reversed, e.g.
        // "11:22:33:44:55:66" becomes "66:55:44:33:22:11"; the substring drops the trailing colon
        // the loop adds.
        if (device!!.bluetooth!!.contains("COS")) {
            val split = mac.split(":")
            val buffer = StringBuffer()
            split.reversed().forEach {
                buffer.append(it).append(":")
            }
            mac = buffer.toString().let { it.substring(0, it.length - 1) }
        }
        is_admin = device!!.is_admin
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        setSyncListener(object : SyncListener {
            override fun onChoose() {
                //删除密码
                if (isWifi == 1 && syncWay == SYNC_DELAY) {  // 不立即同步，走wifi的远程接口
                    showProgressDialog("")
                    presenter.deletePasswordInAccessControl(uid!!, mac_id!!, deleteId) // 远程删除密码
                } else {
                    presenter.deletePassword(uid!!, mac_id!!, deleteId)
                }
            }
        })
        // The second tab gets no swipe items, so only normal passwords can be swiped; viewType 0
        // labels the second item as setting coercion, any other value as cancelling it.
        recyclerview.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
            if (isAdmin == 0) {
                //普通密码列表显示删除和胁迫码菜单
                val item = SwipeMenuItem(this).setBackground(R.color.red).setText(getString(R.string.reset)).setTextColor(Color.WHITE).setTextSize(18).setWidth(AndroidSizeUtil.dp2px(this, 80f)).setHeight(AndroidSizeUtil.dp2px(this, 94f))
                rightMenu!!.addMenuItem(item)
                item.setText(getString(R.string.delete))
                //修改为胁迫码
                val item2 = SwipeMenuItem(this).setBackground(R.color.colorPrimary).setText(getString(R.string.reset)).setTextColor(Color.WHITE).setTextSize(18).setWidth(AndroidSizeUtil.dp2px(this, 140f)).setHeight(AndroidSizeUtil.dp2px(this, 94f))
                rightMenu.addMenuItem(item2)
                item2.setText(if (viewType == 0) getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode))
            }
        }
        recyclerview.setSwipeMenuItemClickListener {
            // adapterPosition indexes mList, while position is the menu item index: 0 is the
            // delete item added first, and anything else is the coercion item.
            var mIndex = it!!.adapterPosition
            var bean = mList!![mIndex]
            deleteId = bean.password_id
            if (it.position == 0) {
                LogUtil.i("api", "uid = $uid  card = ${bean.password_id}")
                showDialogOrUseLora()
            } else {
                // 设置胁迫码
                val mark = if (bean.is_coercion == 0) {
                    1
                } else {
                    0
                }
                presenter4.setCoercionStatus(uid!!, 0, deleteId, 0, 0, mark, mIndex)
            }
            it.closeMenu()
        }
        presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
        iv_add.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("mac_id", mac_id)
            bundle.putInt("isAdmin", is_admin!!)
            bundle.putString("bluetooth", device!!.bluetooth)
            bundle.putString("lora", lora_id)
            bundle.putInt("gateway", isGateway)
            bundle.putInt("lock_id", lock_id)
            bundle.putInt("isWifi", isWifi)
            bundle.putInt("isAccessControl", isAccessControl)
            goPage(AddPinAdmianActivity::class.java, bundle)
        }
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)//设置主题颜色
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))//经典刷新脚布
        smartRefresh.setOnRefreshListener {
            // The refresh indicator closes after 1000 ms whether or not the request has finished.
            it.finishRefresh(1000)
            if (isAdmin == 0) {
                mList!!.clear()
                adapter?.notifyDataSetChanged()
                page = 1
                pageSize = 15
                presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
            } else {
                refresh()
            }
        }
        smartRefresh.setOnLoadMoreListener {
            // page also advances on the second tab, where showPass disables load-more; the next
            // reset sets it back to 1.
            page++
            if (isAdmin == 0) presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
            it.finishLoadMore()
        }
    }

    private fun showDialogOrUseLora() {
        // Any value other than "0" deletes remotely at once, passing the extra argument 1; "0"
        // shows the sync dialog instead.
        if (lora_id != "0") {
            showProgressDialog("")
            presenter.deletePasswordInAccessControl(uid!!, mac_id!!, deleteId, 1)
        } else {
            showSyncDialog(SYNC_DELETE, isGateway, isAccessControl, isWifi)
        }
    }

    /**
     * Reloads the second tab by clearing gList and calling presenter2.getPassList with manage_id
     * and 1; the results land in showPass.
     */
    fun refresh() {
        gList!!.clear()
        gAdapter?.notifyDataSetChanged()
        presenter2.getPassList(uid!!, manage_id!!, 1)
    }

    /**
     * Cleared in onDestroy, so a remoteFail that is still pending does nothing.
     */
    var isAlive = true
    fun showNormal() {
        showProgressDialog("")
        // Switches the tab styling, resets paging and refetches page 1 of the normal list.
        isAdmin = 0
        tv_normal.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        page = 1
        pageSize = 15
        mList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
    }

    fun showAdmin() {
        showProgressDialog("")
        isAdmin = 1
        tv_normal.textSize = 14f
        tv_admin.textSize = 16f
        tv_normal.typeface = Typeface.DEFAULT
        tv_admin.typeface = Typeface.DEFAULT_BOLD
        v_normal.visibility = View.INVISIBLE
        v_admin.visibility = View.VISIBLE
        refresh()
    }

    override fun showPwdList(list: BaseList<PassWordBean>) {
        cancelProgressDialog()
        // Once current_page reaches last_page (e.g. page 2 of 2) the footer reports no more data;
        // otherwise load-more stays on.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        mList!!.addAll(list.data)
        iv_list_empty.visibility = if (mList!!.isNotEmpty()) View.GONE else View.VISIBLE
        LogUtil.i("api", "-----${mList!!.size}----------")
        if (adapter == null) {
            adapter = PasswordAdapter(this, mList!!)
            adapter!!.listener = (object : PasswordAdapter.ChildButtonClickListener {
                override fun onUpdate(pin: PassWordBean) {
                    val bundle = Bundle()
                    bundle.putInt("start", pin.start_time)
                    bundle.putInt("end", pin.end_time)
                    // Keeps the text after the first "-": "3-Front" gives "Front", and a note with
                    // no "-" gives indexOf -1, so the whole note is kept.
                    val index = pin.note.indexOf("-")
                    val substring = pin.note.substring(index + 1)
                    bundle.putString("note", substring)
                    bundle.putInt("id", pin.password_id)
                    bundle.putInt("custom", pin.is_custom)
                    bundle.putString("pwd", pin.password)
                    goPage(UpdatePinInfoActivity::class.java, bundle)
                }
            })
            recyclerview.visibility = View.VISIBLE
            recyclerview.adapter = adapter
            recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        // The adapter and layout manager are attached again on every call, because showPass swaps
        // gAdapter into the same recyclerview.
        recyclerview.adapter = adapter
        recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter!!.notifyDataSetChanged()
    }

    override fun update(updateData: BaseData<LockInfo>) {

    }

    override fun deletePasswordFinish(list: List<LockInfo>, password_id: Int) {
        // After the server delete, the removal of password_id is reported through presenter1 with
        // action "remove".
        presenter1.passwordCallback(uid!!, device!!.mac_id, password_id, "remove")
    }

    override fun remoteCheck() {
        remoteCheckByTcp()
    }

    override fun addPassword(value: String, password_id: Int) {

    }

    /**
     * The second list arrives unpaged, so gList is replaced entirely and load-more is switched
     * off.
     */
    override fun showPass(list: List<GBean>) {
        cancelProgressDialog()
        gList!!.clear()
        gList!!.addAll(list)
        iv_list_empty.visibility = if (gList!!.isNotEmpty()) View.GONE else View.VISIBLE
        smartRefresh.setEnableLoadMore(false)
        if (gAdapter == null) {
            gAdapter = GAdapter(this, gList!!)
            recyclerview.adapter = gAdapter
            recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            recyclerview.adapter = gAdapter
            recyclerview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            gAdapter!!.notifyDataSetChanged()
        }
    }

    override fun sync(updateData: BaseData<LockInfo>) {
        // Registers here so that Notify events from the BLE writes reach acceptEvent; onPause
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Only an is_update of 1 sends anything; with any other value the method does nothing.
        if (updateData.is_update() == 1) {
            overLengthList!!.clear()
            // The first command is sent from here and counted as order 1; the remaining commands
            // go out from BLE_SYNC_MANAGER_SUC.
            order = 1
            overLengthList!!.addAll(updateData.sendLockData) //命令数组
            info!!.clear()
            info!!.add(updateData.sendLockData[0])

            // If globalConnect returns false, the first command stays in info, and acceptEvent
            // writes it on BLE_CONNECT_SUC.
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, BLE_SYNC_MANAGER_SUC, BLE_SYNC_MANAGER_FAIL)
                }
            }
        }

    }

    override fun sync() {
        remoteCheckByTcp()
    }

    override fun notifySuccess() {
        page = 1
        pageSize = 15
        mList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    var result = ""
    /**
     * Flips is_coercion on the local row and redraws only that item, without reloading the list.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        val bean = mList!![position]
        bean.is_coercion = if (mList!![position].is_coercion == 0) 1 else 0
        adapter!!.notifyItemChanged(position)

    }

    /**
     * 通过TCP判断锁的状态,
     */
    private fun remoteCheckByTcp() {
        // The client and its Handler are created once; later calls reuse the same client through
        // remoteConnect.
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only replies with what 1001 count; "1" reloads the list after 2 seconds, and
                    // every other payload ends in releaseAndToast.
                    if (msg.what == 1001) {
                        isRemoteSuccess = true
                        LogUtil.i("api", "data ==== ${msg.obj}")
                        when {
                            msg.obj == "1" -> {
                                recyclerview.postDelayed({ useRefreshApi() }, 2000)
                            }
                            msg.obj == "3" -> releaseAndToast("网关掉线") //网关离线
                            msg.obj == "4" -> releaseAndToast("门锁掉线") //门锁离线
                            msg.obj == "5" -> releaseAndToast("通道被占") // 通道被占
                            else -> releaseAndToast("操作失败") // 操作失败
                        }
                    }
                }
            })
            remoteConnect()
        } else {
            remoteConnect()
        }
    }

    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Same reset and reload as the other paths, then closes the progress dialog that the remote
     * operation opened.
     */
    fun useRefreshApi() {
        page = 1
        pageSize = 15
        mList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
        cancelProgressDialog()
    }

    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient2!!.connectStatus)
        // The key prefix is "4_" for wifi and "3_" otherwise, and "5_" overrides both when lora_id
        // is not "0"; lock 27 on a wifi lock sends "4_27".
        var key = if (isWifi == 1) "4_" else "3_"
        if (lora_id != "0") {
            key = "5_"
        }
        isRemoteSuccess = false
        // Connects first when the client is not connected; otherwise it sends over the existing
        // connection.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(key + lock_id)
        } else {
            mTcpClient2!!.sendData(key + lock_id)
        }
        // Restarts a single 30-second timeout, so repeated checks do not stack up several
        // remoteFail calls.
        tv_tittle.removeCallbacks(remoteFailTask)
        tv_tittle.postDelayed(remoteFailTask, 30000)
    }

    fun remoteFail() {
        // Acts only when no 1001 reply has arrived since the last remoteConnect and the screen is
        // not destroyed; it reloads so the list shows the server state.
        if (!isRemoteSuccess && isAlive) {
            cancelProgressDialog()
            mTcpClient2!!.release()
            page = 1
            pageSize = 15
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
            val toast = Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }


    override fun showSuccess(msg: String) {
        // Picks the follow-up by syncWay: gateway leads to gatewaySync and BLE to syncByBle;
        // SYNC_DELAY runs gatewaySync for wifi locks and a reload for others; every other value
        // reloads.
        if (syncWay == SYNC_BY_GATEWAY) {
            gatewaySync()
        } else if (syncWay == SYNC_BY_BLE) {
            syncByBle()
        } else if (syncWay == SYNC_DELAY) {
            if (isWifi == 1) {
                gatewaySync()
            } else {
                page = 1
                pageSize = 15
                mList!!.clear()
                adapter?.notifyDataSetChanged()
                presenter.getPwdList(uid!!, mac_id!!, page, pageSize)

            }
        } else {
            page = 1
            pageSize = 15
            mList!!.clear()
            adapter?.notifyDataSetChanged()

            presenter.getPwdList(uid!!, mac_id!!, page, pageSize)

        }
    }

    /**
     * Count of sync commands already sent; sync(updateData) sets it to 1.
     */
    var order = 0

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Ignores an event whose className is non-empty and names another screen; events with an
        // empty className are handled.
        if (!Util.isEmpty(notify.className)) {
            if (notify.className != localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className} notify == ${GsonUtils.toJson(notify)}")
                return
            }
        }
        when (notify.type) {
            BLE_SPPORT -> {
                // Starts a scan for the converted mac address.
                MyApp.instance!!.startScanBle(mac, localClassName)
            }

            BLE_UNSPPORTS -> {
                showBleWorngDialog(false)
            }

            BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }

            BLE_SCAN_SUCCESS -> {

            }

            BLE_CONNECT_SUC -> {
                // Writes the pending command once connected; an empty info shows the BLE error
                // dialog.
                if (info!!.isNotEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, BLE_SYNC_MANAGER_SUC, BLE_SYNC_MANAGER_FAIL)
                } else {
                    showBleWorngDialog(false)
                }
            }
            BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            BLE_SYNC_MANAGER_SUC -> {
                showProgressDialog("添加中")
                // Progress events in between are ignored; the code acts only when currentPro
                // equals totalPro, meaning one command was fully written.
                if (notify.currentPro == notify.totalPro) {
                    if (notify.currentPro == notify.totalPro) {
                        // With 3 commands: after the 1st write, order goes 1→2 and the 2nd is
                        // sent; next, order goes 2→3 and the 3rd is sent; after that write, order
                        // is 3, so syncNotify runs and order becomes 4, and later events do
                        // nothing.
                        if (order == overLengthList!!.size) {
                            presenter3.syncNotify(uid!!, lock_id.toString()) //通知后台同步成功
                        }

                        if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
                            order++
                            info!!.clear()
                            info!!.add(overLengthList!![order - 1])
                            Thread.sleep(1000)
                            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, BLE_SYNC_MANAGER_SUC, BLE_SYNC_MANAGER_FAIL)
                        } else {
                            order++
                        }

                    }
                }
            }
            BLE_SYNC_MANAGER_FAIL -> {
                showBleWorngDialog(false)
            }
            BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        // isAlive is cleared so that any pending remoteFail skips its work, and the TCP client is
        // released.
        adapter?.recycleListener()
        if (mTcpClient2 != null) {
            mTcpClient2!!.release()
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Reloads whichever tab is active on return, because the add and update pages change
        // passwords.
        if (isAdmin == 0) {
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.getPwdList(uid!!, mac_id!!, page, pageSize)
        } else {
            refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        // Disconnects BLE only while Bluetooth is on, and stops receiving events while the screen
        // is in the background; onRestart registers again.
        if (BleManager.getInstance().isBlueEnable) {
            MyApp.instance!!.disConnectBle()
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }


}
