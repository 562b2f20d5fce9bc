/*
 * Lists a lock's fingerprints page by page and lets a swipe menu either delete one or flip its
 * coercion flag. Deletion runs in two phases: the presenter hands lock commands back through
 * deleteFingerprint, which connects over BLE through the MyApp singleton and writes them, and
 * replies arrive as EventBus Notify events in acceptEvent. A matching notify reply sends the
 * removal to the server, whose deleteSuccess reloads page one. EventBus registration is switched
 * on and off in deleteFingerprint, the add button, onStop, onRestart and onDestroy, so BLE events
 * reach this screen only after a deletion starts or after returning to it.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.FingerPrintAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FingerPrintInfo
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ManagerFingerprintPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.view.ManagerFingerprintView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FingerPrintManageActivity : BaseActivity(), ManagerFingerprintView.View, RecordView.View {
    override fun getLayoutId(): Int = R.layout.activity_finger_print_manage


    /**
     * Filled by clear and addAll, never reassigned; swipe clicks and setCoercionStatusSuccess
     * index into it by adapter position, so it must stay in the order the adapter shows.
     */
    var list: MutableList<FingerPrintInfo>? = mutableListOf()
    var adapter: FingerPrintAdapter? = null
    var uid: Int? = 0
    var mac_id: String? = "0"
    var manage_id: Int? = 0
    var is_admin: Int? = 0
    /**
     * One-based page number: load-more increments it, while refresh, deleteSuccess and onRestart
     * set it back to 1 and pageSize back to 15.
     */
    var page: Int = 1
    var pageSize: Int = 15
    var bluetooth: String? = ""
    /**
     * Address used for globalConnect and startScanBle; for example mac_id "AA:BB:FALSE" becomes
     * "AA:BB:00", and for a COS lock "00:BB:AA".
     */
    var mac: String = ""
    val presenter by lazy { ManagerFingerprintPresenter() }
    val presenter2 by lazy { RecordPresenter() }

    override fun initIntentData(intent: Intent) {
        // mac_id and bluetooth are dereferenced with !! below, so the intent must carry both
        // extras or this method throws.
        mac_id = intent.getStringExtra("mac_id")
        manage_id = intent.getIntExtra("manage_id", 0)
        is_admin = intent.getIntExtra("isAdmin", 0)
        bluetooth = intent.getStringExtra("bluetooth")
        mac = mac_id!!.replace("FALSE", "00")
        // COS locks expect the MAC address with its byte order reversed
        if (bluetooth!!.contains("COS")) {
            // For "AA:BB:CC" the parts are appended reversed as "CC:BB:AA:", and the substring
            // then drops the trailing colon.
            val strings = mac.split(":")
            val b = StringBuffer()
            for (string in strings.reversed()) {
                b.append(string).append(":")
            }
            val data = b.toString()
            mac = data.substring(0, data.length - 1)
        }
    }

    override fun initView() {
        // Both presenters are attached before the first list request so their callbacks have a
        // view to report to.
        presenter.attachView(this)
        presenter2.attachView(this)
        extendView(findViewById(R.id.naviView))
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title)!!.text = getString(R.string.finger_manage)
        // Passes on the same extras and unregisters from EventBus before leaving; onRestart
        // reloads the list and registers again when the user comes back.
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("mac_id", mac_id)
            bundle.putInt("manage_id", manage_id!!)
            bundle.putInt("isAdmin", is_admin!!)
            bundle.putString("bluetooth", bluetooth)
            if (EventBus.getDefault().isRegistered(this)) {
                LogUtil.i("api", "rere---------4444")
                EventBus.getDefault().unregister(this)
            }
            goPage(AddFingerPrintManagerActivity::class.java, bundle)
        }
        // The first page is requested before the adapter is built, and showFingerprintList
        // dereferences adapter with !!, so the response has to arrive after this method has
        // returned.
        presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
        this.adapter = FingerPrintAdapter(this, list!!)
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)!!.layoutManager =
            WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Each row gets two items: a red 80dp item whose text ends as delete, and a 140dp item
        // whose label depends only on the row position, row 0 showing set-as-coercion and every
        // other row cancel-coercive-mode, not on the row's is_coercion value.
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator { _, rightMenu, position ->
            // 1. MATCH_PARENT 自适应高度，保持和Item一样高;
            // 2. 指定具体的高，比如80;
            // 3. WRAP_CONTENT，自身高度，不推荐;
            val width = AndroidSizeUtil.dp2px(this@FingerPrintManageActivity, 80f)
            val height = AndroidSizeUtil.dp2px(this@FingerPrintManageActivity, 114f)
            var deleteItem = SwipeMenuItem(this@FingerPrintManageActivity).setBackground(R.color.red)
                .setText(getString(R.string.reset)) // 文字。
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(width)
                .setHeight(height)
            rightMenu!!.addMenuItem(deleteItem) // 添加一个侧滑菜单到左侧或右侧的侧滑菜单中。
            deleteItem.text = getString(R.string.delete)
            deleteItem = SwipeMenuItem(this@FingerPrintManageActivity).setBackground(R.color.colorPrimary)
                .setText(getString(R.string.reset)) // 文字。
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this@FingerPrintManageActivity, 140f))
                .setHeight(height)
            rightMenu.addMenuItem(deleteItem)
            deleteItem.text = if (position == 0) getString(R.string.set_as_coercion) else getString(R.string.cancel_coercive_mode)

        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(object : SwipeMenuItemClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge?) {
                //可以打开右侧菜单，可以删除右侧菜单，可以获取侧滑菜单。
                val position = menuBridge!!.adapterPosition
                val info = list!![position]
                LogUtil.i("api", "uid = $uid  card = ${info.fingerprint_id} ")
                menuBridge.closeMenu() // 关闭被点击的菜单。
                var china = menuBridge.position
                // Menu item 0 deletes; any other item requests the opposite coercion state, so
                // is_coercion 0 sends 1 and any other value sends 0, and the row position is
                // passed along for setCoercionStatusSuccess.
                if (china == 0) {
                    presenter.deleteFingerprint(uid!!, info.fingerprint_id)
                } else {
                    val coercionStatus = if (info.is_coercion == 0) 1 else 0
                    presenter2.setCoercionStatus(uid!!, info.fingerprint_id, 0, 0, 0, coercionStatus, position)
                }


            }
        })
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView)!!.adapter = adapter
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Refresh empties the list, reloads from page 1, and ends the header animation after 1000
        // ms whether or not the response has arrived.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener { refreshlayout ->
            list!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            refreshlayout.finishRefresh(1000)
        }
        // Load-more asks for the next page and ends the footer animation at once; the rows are
        // appended later by showFingerprintList.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener { refreshlayout ->
            page++
            presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
            refreshlayout.finishLoadMore()
        }
    }

    override fun showFingerprintList(list: BaseList<FingerPrintInfo>) {

        // With current_page 2 and last_page 2 the footer reports no more data; with current_page 1
        // and last_page 3 load-more stays enabled.
        if (list.current_page >= list.last_page) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        cancelProgressDialog()
        // Pages accumulate, so the empty image is shown only when no page so far has returned any
        // fingerprint.
        this.list!!.addAll(list.data)
        if (this.list!!.isEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty)!!.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_list_empty)!!.visibility = View.GONE
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Lock commands kept from deleteFingerprint so the BLE_CONNECT_SUC branch can write them once
     * a connection comes up; fingerprint_id is kept for the server call made after the lock
     * replies.
     */
    var infos: ArrayList<LockInfo>? = ArrayList()
    var fingerprint_id = 0
    @Throws(InterruptedException::class)
    override fun deleteFingerprint(list: List<LockInfo>, fingerprint_id: Int) {
        // Registering here is what lets the BLE results of this deletion reach acceptEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------")
            EventBus.getDefault().register(this)
        }
        infos!!.clear()
        infos!!.addAll(list)
        showProgressDialog(getString(R.string.delete_in))
        // When globalConnect returns true the commands are written right here; when it returns
        // false nothing is written now, and the write happens only in the BLE_CONNECT_SUC branch
        // of acceptEvent.
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (!infos!!.isEmpty()) {
                // Blocks the calling thread for 200 ms before writing, which is why
                // InterruptedException is declared.
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_DELETE_FIN_SUC, Constants.BLE_DELETE_FIN_FAIL)
            } else {
                cancelProgressDialog()
            }
        }
        // Read later by the BLE_NOTIFY_DATA branch to tell the server which fingerprint was
        // removed.
        this.fingerprint_id = fingerprint_id
    }

    /**
     * After the server confirms the removal, paging is reset and the whole list is reloaded from
     * page 1.
     */
    override fun deleteSuccess() {
        page = 1
        pageSize = 15
        list!!.clear()
        adapter?.notifyDataSetChanged()
        LogUtil.i("api", "size = " + list!!.size)
        presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)

    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Flips the flag locally with the same 0-to-1, otherwise-to-0 rule as the click handler
     * instead of reloading, so position must still point at the same row.
     */
    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        list!![position].is_coercion = if (list!![position].is_coercion == 0) 1 else 0
        adapter!!.notifyItemChanged(position)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unregisters if any earlier path left this screen subscribed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------2222")
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * While stopped, BLE events are not received, so a removal in progress is not finished from
     * the background.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            LogUtil.i("api", "rere---------1111")
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Coming back from the add screen reloads the list and re-registers, since onStop and the add
     * button both unregister.
     */
    override fun onRestart() {
        super.onRestart()
        page = 1
        pageSize = 15
        list!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getFingerprintList(uid!!, manage_id!!, page, pageSize)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Runs on the main thread, so the 200 ms sleep in the BLE_CONNECT_SUC branch blocks the UI for
     * that long.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        // Events tagged with another screen's class name are ignored; events with an empty class
        // name are handled here.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            //不是本类推送
            LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className}")
            return
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {//蓝牙可用，扫描蓝牙设备
                // Bluetooth is usable, so a scan for this lock's address starts; its result
                // arrives as BLE_SCAN_SUCCESS or BLE_SCAN_FAIL.
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            Constants.BLE_UNSPPORTS -> {//蓝牙不可用
                showBleWorngDialog2(true)
            }
            Constants.BLE_SCAN_FAIL -> {//蓝牙扫描失败
                showBleWorngDialog2(true)
            }
            Constants.BLE_SCAN_SUCCESS -> {
                // The scan is stopped before connecting to the device it found, and the outcome
                // comes back as BLE_CONNECT_SUC or BLE_CONNECT_FAIL.
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!, localClassName)
            }

            Constants.BLE_CONNECT_SUC -> { //连接成功
                // Notifications are enabled before the write so the lock's reply can come back as
                // BLE_NOTIFY_DATA; with no pending commands the dialog is simply closed.
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                if (!infos!!.isEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_DELETE_FIN_SUC, Constants.BLE_DELETE_FIN_FAIL)
                } else {
                    cancelProgressDialog()
                }
            }
            Constants.BLE_CONNECT_FAIL -> { //连接失败
                showBleWorngDialog2(true)
            }
            Constants.BLE_DELETE_FIN_SUC -> {//请求删除指纹成功

                // Only logs once the last packet is reported; whether the removal worked is
                // decided by the reply in BLE_NOTIFY_DATA.
                if (notify.currentPro == notify.totalPro) {
                    LogUtil.i("device", "success1")
                }
            }
            Constants.BLE_DELETE_FIN_FAIL -> {//请求删除指纹失败
                showBleWorngDialog2(true)
            }
            Constants.BLE_CONNECT_DISCON -> {//断开连接
                // A disconnect only closes the progress dialog; the list is left unchanged.
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {//开启notify失败
                showBleWorngDialog2(true)
            }
            Constants.BLE_NOTIFY_DATA -> {//notify数据推送
                // The reply is turned into a hex string and compared with two fixed replies;
                // either one sends the stored fingerprint_id to the server as a string, which
                // leads to deleteSuccess, and any other reply just closes the dialog.
                var data = ByteTool.bytesToHex(notify.byteData!!)
                LogUtil.i("api", "data == $data")
                if (data == "4c000b020a0103020067a9" || data == "4c000b020a010302062ea8") {//删除成功
                    presenter.removeFingerCallBack(uid!!, fingerprint_id.toString(), "remove", 0)

                } else {//删除失败
                    cancelProgressDialog()
                }
            }
            Constants.BLE_NOTIFY_SUC -> {//开启notify成功
                LogUtil.i("device", "success2")
            }
        }
    }
}
