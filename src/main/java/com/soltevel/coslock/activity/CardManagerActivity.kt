/*
 * Shows the cards registered to one lock and keeps the lock in step with the server after a card
 * is deleted. The normal tab pages through the card list with CardManagePresenter. The admin tab
 * loads a single unpaged list through GPresenter. A swipe menu deletes a card or toggles its
 * coercion flag. Deleting an NFC card first asks for the physical card to be read and rewritten.
 * After a server-side delete, showSuccess picks a sync route from syncWay: gateway, BLE or
 * delayed. Gateway results arrive over TCP in remoteCheckByTcp. BLE writes go out one record at a
 * time, driven by EventBus notifications in acceptEvent and counted with order and overLengthList.
 * Most paths end by reloading page 1 of the card list.
 */
package com.soltevel.coslock.activity

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.CardAdapter
import com.soltevel.coslock.adapter.GCAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.CardInfo
import com.soltevel.coslock.bean.GBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CardManagePresenter
import com.soltevel.coslock.mvp.presenter.GPresenter
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.presenter.ReadCardPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.CardManageView
import com.soltevel.coslock.mvp.view.GView
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.mvp.view.ReadCardView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.soltevel.coslock.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem

import java.math.BigInteger

import kotlinx.android.synthetic.main.activity_card_manager.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CardManagerActivity : BaseNfcActivity(), CardManageView.View, GView.View, ReadCardView.View, SyncView.View, NfcView.View, RecordView.View {

    val presenter by lazy { CardManagePresenter() }
    val presenter2 by lazy { GPresenter() }
    val presenter3 by lazy { ReadCardPresenter() }
    val presenter4 by lazy { SyncPresenter() }
    val presenter5 by lazy { NfcPresenter() }
    val presenter6 by lazy { RecordPresenter() }
    var manage_id: Int? = 0
    var uid: Int? = 0
    var mac_id: String? = ""
    /**
     * Lock address used for BLE connection and scanning, derived from mac_id in initIntentData.
     */
    var mac: String = ""
    var lock_id: Int = 0
    var bluetooth: String? = ""
    var is_admin: Int = 0
    var manage_uid: Int = 0
    /**
     * Compared with "0" in two places: any other value, including null, sends non-NFC deletes
     * straight to the access-control endpoint and uses the "5_" TCP prefix.
     */
    var lora_id: String? = ""
    var isAccessControl = 0
    var isWifi = 0
    var isLadder: Int? = 0
    var isGate = 0
    /**
     * Selected tab, 0 for normal cards and 1 for admin entries; it decides the swipe menu,
     * pull-to-refresh, load-more and onRestart behaviour.
     */
    var isAdmin = 0
    /**
     * Page number for getCardList; every full reload resets it to 1 with pageSize 15 and clears
     * list before fetching.
     */
    var page = 1
    var pageSize = 15
    var adapter: CardAdapter? = null
    var list: MutableList<CardInfo>? = mutableListOf()
    var gAdapter: GCAdapter? = null
    val gList = mutableListOf<GBean>()
    var infos: ArrayList<LockInfo>? = ArrayList()
    /**
     * Card chosen for a non-NFC delete; SyncListener.onChoose and deleteCard both send this id, so
     * it must be set before the sync dialog is shown.
     */
    var deleteCardId: Int = -1
    var isStart = false
    /**
     * Counts how many overLengthList records have been handed to the BLE writer; sync(updateData)
     * sets it to 1 after queuing the first record.
     */
    var order: Int = 0
    var mTcpClient2: TcpClient2? = null
    /**
     * Cleared before each TCP request and set when any reply with code 1001 arrives; remoteFail
     * reads it 30 seconds later.
     */
    var isRemoteSuccess = false
    /**
     * Set while the NFC delete dialog is active, so onResume re-arms NFC reading after the
     * activity comes back to the foreground.
     */
    var isNfcOn = false
    var dialog: Dialog? = null
    /**
     * Number of the NFC card being deleted, taken from the card note; idGet only accepts a card
     * with this number.
     */
    var deleteNum: String = ""
    /**
     * Repaired, incremented card number written in readNum; nfcFinish sends it to the server as
     * the check data.
     */
    var syncDataAfterAdd: String = ""
    //是否有卡片被删除
    var isDelete: Boolean = false
    /**
     * Blocks waiting to be written to the NFC card; write(bean) fills it and readNum updates its
     * first entry.
     */
    var cardInfo = ArrayList<NfcWriteBean>()
    var key: String = ""
    /**
     * Every record the server asked to send to the lock; they go out one per BLE write.
     */
    var overLengthList: ArrayList<LockInfo>? = ArrayList()
    /**
     * Batch handed to the BLE writer, holding one record at a time during sync.
     */
    var info: ArrayList<LockInfo>? = ArrayList()
    var dataLength = 0
    /**
     * Cleared in onDestroy so the delayed remoteFail check does nothing once the activity is gone.
     */
    var isAlive = true

    override fun getLayoutId(): Int {
        return R.layout.activity_card_manager
    }

    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("manage_id", 0)
        mac_id = intent.getStringExtra("mac_id")
        bluetooth = intent.getStringExtra("bluetooth")
        is_admin = intent.getIntExtra("is_admin", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        manage_uid = intent.getIntExtra("manage_uid", 0)
        isWifi = intent.getIntExtra("isWifi", 0)
        lora_id = intent.getStringExtra("lora")
        //是否为门禁
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
        //是否为闸机
        isGate = intent.getIntExtra("isGate",0)
        //是否为联动梯控
        isLadder = intent.getIntExtra("isLadder", 0)
        // mac_id and bluetooth must both be present in the intent, because of the !! calls here
        // and below.
        mac = mac_id!!.replace("FALSE", "00")
        //兼容coset系统  mac地址需要反过来上传
        if (bluetooth!!.contains("COS")) {
            // Reverses the colon-separated groups, e.g. "AA:BB:CC" builds "CC:BB:AA:", and the
            // substring below drops the trailing colon to give "CC:BB:AA".
            val strings: List<String>? = mac.split(":")
            val stringBuffer = StringBuffer()
            if (strings != null) {
                for (item in strings.reversed()) {
                    stringBuffer.append(item).append(":")
                }
            }
            val substring = stringBuffer.toString().substring(0, stringBuffer.toString().length - 1)
            mac = substring
        }
    }

    fun gatewaySync() {
        showProgressDialog("")
        // The gateway sync type is 0 for a Wi-Fi lock and 1 for every other lock; isWifi is passed
        // as well.
        val type = if (isWifi == 1) {
            0
        } else {
            1
        }
        presenter4.syncPwdAndCard(uid!!, lock_id, type, 0, isWifi)
    }

    fun syncByBle() {
        showProgressDialog("")
        presenter4.syncManager(uid!!, lock_id.toString())
    }

    fun setBleOn() {
        try {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Asks the user to switch Bluetooth on with request code 1, since BLE sync needs it;
            // any failure is only printed.
            startActivityForResult(enableBtIntent, 1)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        presenter6.attachView(this)
        ll_normal.setOnClickListener { showNormal() }
        ll_admin.setOnClickListener { showAdmin() }
        // Runs after the user picks a sync way for a delete. A Wi-Fi lock with delayed sync uses
        // the access-control delete and shows progress. Every other case calls deleteCard, and the
        // reply reaches showSuccess.
        setSyncListener(object : BaseActivity.SyncListener {
            override fun onChoose() {
                if (isWifi == 1) {
                    if (syncWay == SYNC_DELAY) {
                        showProgressDialog("")
                        presenter.deleteCardInAccessControl(uid!!, deleteCardId)
                    } else {
                        presenter.deleteCard(uid!!, deleteCardId)
                    }
                } else {
                    presenter.deleteCard(uid!!, deleteCardId)
                }
            }
        })
        if (BluetoothAdapter.getDefaultAdapter().state == BluetoothAdapter.STATE_OFF) {
            setBleOn()
        }
        // uid must be read before the first getCardList call at the end of this method; the
        // listeners above read it only later.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = getString(R.string.room_card)
        iv_add.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("manage_id", manage_id!!)
            bundle.putString("mac_id", mac_id!!)
            bundle.putString("bluetooth", bluetooth)
            bundle.putInt("is_admin", is_admin)
            bundle.putInt("lock_id", lock_id)
            bundle.putInt("manage_uid", manage_uid)
            bundle.putString("lora", lora_id)
            bundle.putInt("isGate", isGate)
            bundle.putInt("isWifi", isWifi)
            bundle.putInt("isAccessControl", isAccessControl)
            bundle.putInt("isLadder", isLadder!!)
            goPage(AddCardActivity::class.java, bundle)
        }
        recyclerView.layoutManager = WrapContentLinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        // Menus are built only on the normal tab. Item 0 is delete and item 1 is coercion.
        // viewType 0 gives the "set as coercion" label and any other viewType gives the cancel
        // label.
        recyclerView.setSwipeMenuCreator { _, rightMenu, viewType ->
            if (isAdmin == 0) {
                val deleteItem = SwipeMenuItem(this)
                        .setBackground(R.color.red)
                        .setText(getString(R.string.reset))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                        .setHeight(AndroidSizeUtil.dp2px(this, 94f))
                rightMenu!!.addMenuItem(deleteItem)
                deleteItem.text = getString(R.string.delete)

                val coercion = SwipeMenuItem(this)
                        .setBackground(R.color.colorPrimary)
                        .setText(getString(R.string.reset))
                        .setTextColor(Color.WHITE)
                        .setTextSize(18)
                        .setWidth(AndroidSizeUtil.dp2px(this, 140f))
                        .setHeight(AndroidSizeUtil.dp2px(this, 94f))
                rightMenu.addMenuItem(coercion)
                coercion.text = if (viewType == 0) {
                    getString(R.string.set_as_coercion)
                } else {
                    getString(R.string.cancel_coercive_mode)
                }
            }

        }
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            val adapterPosition = menuBridge!!.getAdapterPosition()
            // The position indexes list directly, so list must stay in step with what the adapter
            // shows.
            val info = list!![adapterPosition]
            LogUtil.i("api", "uid = $uid  card = ${info.card_id}")
            menuBridge.closeMenu()
            if (menuBridge.position == 0) {
                if (info.is_nfc == 1) {
                    // The card number is the second dash-separated part of the note, e.g. note
                    // "A-1F2E" gives "1F2E"; a note without a dash throws here.
                    deleteNum = info.note.split("-")[1]
                    initNfc()
                    isNfcOn = true
                    initListener()
                    showNfcDialog()
                } else {
                    deleteCardId = info.card_id
                    // A lock with a lora id skips the sync-way dialog and deletes straight away
                    // with flag 1.
                    if (lora_id!="0") {
                        showProgressDialog("")
                        presenter.deleteCardInAccessControl(uid!!, deleteCardId, 1)
                    } else {
                        showSyncDialog(SYNC_DELETE, isGate, isAccessControl, isWifi)
                    }
                }
            } else {
                // Toggles the flag, 0 becoming 1 and anything else becoming 0; adapterPosition is
                // passed along so setCoercionStatusSuccess can flip the same row locally.
                var coercion = 0
                if (info.is_coercion == 0) {
                    coercion = 1
                }
                presenter6.setCoercionStatus(uid!!, 0, 0, 0, info.card_id, coercion, adapterPosition)
            }
        }
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // On the normal tab a pull clears and reloads page 1; on the admin tab it reloads the
        // whole pass list.
        smartRefresh.setOnRefreshListener {
            it.finishRefresh()
            if (isAdmin == 0) {
                page = 1
                pageSize = 15
                list!!.clear()
                adapter?.notifyDataSetChanged()
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            } else {
                refresh()
            }
        }
        smartRefresh.setOnLoadMoreListener {
            // page is advanced on either tab, but only the normal tab fetches; showPass turns
            // load-more off for the admin tab.
            page++
            if (isAdmin == 0) {
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            }
            it.finishLoadMore()
        }
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
    }

    fun useRefreshApi() {
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before initNfc, so a later resume does not re-arm NFC unless the
        // flag is set again.
        if (isNfcOn) {
            isNfcOn = false
            initNfc()
        }
    }

    fun showNfcDialog() {
        // The dialog is built once and reused; its cancel button also clears isNfcOn so onResume
        // stops re-arming NFC.
        if (dialog == null) {
            dialog = Dialog(this, R.style.TransparentDialog)
            val inflate = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc, null)
            inflate.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dialog!!.dismiss()
                isNfcOn = false
            }
            dialog!!.setContentView(inflate)
            dialog!!.show()
        } else {
            dialog!!.show()
        }
    }

    fun initListener() {
        setListener(object : BaseNfcActivity.NfcListener {
            override fun idGet(id: String) {
                // Matching ignores case, e.g. read id "1f2e" matches deleteNum "1F2E"; an empty
                // deleteNum or any other card only shows the wrong-card toast.
                if (!Util.isEmpty(deleteNum)) {
                    if (id.uppercase() == deleteNum.uppercase()) {
                        presenter3.quitCardDecode(uid!!)
                        return
                    }
                }
                Toast.makeText(this@CardManagerActivity, getString(R.string.card_wrong), Toast.LENGTH_SHORT).show()
            }

            override fun onError(code: Int) {
                if (code == NFC_NOT_SUPPORT) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.nfc_not_support), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_KEY_WRONG) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.nfc_card_read_fail), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_CARD_WRONG) {
                    Toast.makeText(this@CardManagerActivity, getString(R.string.not_your_card), Toast.LENGTH_SHORT).show()
                } else if (code == NFC_CARD_TYPE_WRONG) {
                    Toast.makeText(this@CardManagerActivity, "非m1卡", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@CardManagerActivity, "未知错误", Toast.LENGTH_SHORT).show()
                }
            }

            override fun nfcFinish() {
                // A ladder-linked lock reports the quit at once and closes the dialog. Other locks
                // first upload syncDataAfterAdd through updateCheckData, and updateSuccess then
                // does the same quit and close.
                if (isLadder == 1) {
                    presenter3.quitCardDecodeSyntony(uid!!, deleteNum)
                    deleteNum = ""
                    if (dialog != null) {
                        isNfcOn = false
                        dialog!!.dismiss()
                    }
                } else {
                    presenter5.updateCheckData(uid!!, card_id!!, syncDataAfterAdd)
                }
            }

            override fun readNum(number: String) {
                LogUtil.i("api", "number == $number")
                //16进制卡号加一后写回卡片
                val num = BigInteger(number, 16) + BigInteger.ONE
                val toString = num.toString(16).uppercase()
                // Nothing is written unless write(bean) has filled cardInfo; the repaired value
                // replaces the first block's data, and writing starts at index 0.
                if (!cardInfo.isNullOrEmpty()) {
                    syncDataAfterAdd = NfcUtil.dataRepair(toString)
                    cardInfo[0].syncdata = syncDataAfterAdd
                    writeDataInSameSectionAndSetSkip(key,cardInfo,0)
                }

            }

            override fun nfcOn() {
            }

            override fun onEncode(isFinish: Boolean) {
            }
        })
    }

    fun refresh() {
        // Both lists are emptied before the admin list, type 3, is requested, so the adapters show
        // nothing until showPass fills gList.
        gList.clear()
        list!!.clear()
        adapter?.notifyDataSetChanged()
        gAdapter?.notifyDataSetChanged()
        presenter2.getPassList(uid!!, manage_id!!, 3)
    }

    fun showNormal() {
        // Switching tabs restyles the headers, resets paging, clears both lists and fetches page
        // 1.
        showProgressDialog("")
        isAdmin = 0
        tv_normal.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.typeface = Typeface.DEFAULT_BOLD
        tv_admin.typeface = Typeface.DEFAULT
        v_normal.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        page = 1
        pageSize = 15
        list!!.clear()
        gList.clear()
        adapter?.notifyDataSetChanged()
        gAdapter?.notifyDataSetChanged()
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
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

    override fun showCardList(list: BaseList<CardInfo>) {
        cancelProgressDialog()
        // Once current_page reaches last_page, load-more reports no more data; results are
        // appended to list, not swapped in.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        this.list!!.addAll(list.data)
        if (this.list!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The adapter is created once over this.list, so appends show up through notify; it is
        // attached only when page 1 arrives, which also replaces the admin adapter.
        if (adapter == null) {
            adapter = CardAdapter(this, this.list!!)
        } else {
            adapter!!.notifyDataSetChanged()
        }
        if (page == 1) {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = WrapContentLinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        }
    }

    override fun deleteCard(info: List<LockInfo>, card_id: Int) {
        // Confirms the removal to the server using deleteCardId; the info list passed in is not
        // used here.
        presenter.deleteCallback(uid!!, deleteCardId, "remove")
    }

    override fun syncCard(info: List<LockInfo>) {
        // Copies the records and connects to the lock by mac; if connected, the batch is written
        // after a short pause, and an empty batch just closes progress.
        infos!!.clear()
        infos!!.addAll(info)
        showProgressDialog("getString(R.string.sync_in)")
        if (MyApp.instance!!.globalConnect(mac, localClassName)) {
            if (!infos!!.isEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, infos, Constants.BLE_ADD_PSWD_SUC, Constants.BLE_ADD_PSWD_FAIL)
            } else {
                cancelProgressDialog()
            }
        }
        isStart = true
        isDelete = false
    }

    override fun remoteCheck() {
        remoteCheckByTcp()
    }

    override fun showPass(list: List<GBean>) {
        cancelProgressDialog()
        gList.clear()
        gList.addAll(list)
        if (gList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The admin list has no paging, so load-more is switched off and this adapter and layout
        // manager replace the card adapter.
        smartRefresh.setEnableLoadMore(false)
        if (gAdapter == null) {
            gAdapter = GCAdapter(this, gList)
        }
        recyclerView.adapter = gAdapter
        recyclerView.layoutManager = LinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        gAdapter!!.notifyDataSetChanged()
    }

    override fun showInfo(list: List<UserInfo>?) {
    }

    override fun write(bean: NfcBean) {
        // For a non-ladder lock, the section data and a zeroed block 54 are queued and the section
        // is read first; readNum then fills in the number and writes. A ladder lock writes only a
        // zeroed block 60, starting at index 2.
        if (isLadder != 1) {
            cardInfo.clear()
            cardInfo.add(NfcWriteBean(bean.section, bean.syncdata))
            cardInfo.add(NfcWriteBean(54, "00000000000000000000000000000000"))
            key = bean.key
            readData(bean.key, bean.section)
        } else {
            cardInfo.clear()
            cardInfo.add(NfcWriteBean(60, "00000000000000000000000000000000"))
            key = bean.key
            writeDataInSameSectionAndSetSkip(key,cardInfo,2)
        }
    }

    override fun writeData(bean: NfcBean, order: Int) {
        TODO("Not yet implemented")
    }

    override fun updateSuccess() {
        // Reached after updateCheckData succeeds and ends the NFC delete the same way nfcFinish
        // does for ladder locks.
        presenter3.quitCardDecodeSyntony(uid!!, deleteNum)
        deleteNum = ""
        if (dialog != null) {
            isNfcOn = false
            dialog!!.dismiss()
        }
    }

    override fun cardType(isOut: String?) {
        TODO("Not yet implemented")
    }

    override fun showOrder(order: Int) {
        TODO("Not yet implemented")
    }

    override fun showDeleteSuccess() {
        page = 1
        pageSize = 15
        list!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
    }

    override fun update(updateData: BaseData<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun deleteSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun setCoercionStatusSuccess(position: Int) {
        cancelProgressDialog()
        // Flips the local flag, 0 becoming 1 and anything else becoming 0, so the row can be
        // redrawn without a reload.
        list!![position].is_coercion = if (list!![position].is_coercion == 0) {
            1
        } else {
            0
        }
        adapter!!.notifyItemChanged(position)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // Picks the follow-up to a successful delete from syncWay. Gateway sync goes through
        // SyncPresenter and later TCP, and BLE sync goes through syncManager and sync(updateData).
        // Delayed sync uses the gateway only for Wi-Fi locks; otherwise it, like any other way,
        // just reloads page 1.
        when (syncWay) {
            SYNC_BY_GATEWAY -> {
                gatewaySync()
            }
            SYNC_BY_BLE -> {
                syncByBle()
            }
            SYNC_DELAY -> {
                //如果是延时同步
                if (isWifi == 1) {
                    gatewaySync()
                } else {
                    page = 1
                    pageSize = 15
                    list!!.clear()
                    adapter?.notifyDataSetChanged()
                    presenter.getCardList(uid!!, manage_id!!, page, pageSize)
                }
            }
            else -> {
                page = 1
                pageSize = 15
                list!!.clear()
                adapter?.notifyDataSetChanged()
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
            }
        }
    }

    override fun showCheckDataStatus(status: Int) {
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from another screen, such as AddCardActivity, reloads whichever tab is
        // active.
        if (isAdmin == 0) {
            page = 1
            pageSize = 15
            list!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.getCardList(uid!!, manage_id!!, page, pageSize)
        } else {
            refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        // Registration happens only in sync(updateData), so BLE events reach acceptEvent from that
        // call until the activity pauses.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another screen's class name are dropped; events with an empty class
        // name are handled.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            LogUtil.i("api", "数据来自上一个界面 , className = ${notify.className} notify == ${GsonUtils.toJson(notify)}")
            return
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, localClassName)
            }
            Constants.BLE_UNSPPORTS, Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {

            }
            Constants.BLE_CONNECT_SUC -> {
                // When a connect that globalConnect could not finish at once succeeds later, the
                // batch queued in info is written here; an empty batch shows the BLE error dialog.
                if (!info!!.isEmpty()) {
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)

                } else {
                    showBleWorngDialog(false)
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_SYNC_MANAGER_SUC -> {
                showProgressDialog("添加中")
                // Acts only when a write has fully finished. Worked trace with 3 records: sync
                // sends record 0 with order 1. The first success sends record 1 and sets order to
                // 2. The second sends record 2 and sets order to 3. The third has order equal to
                // the size, so it calls syncNotify and order becomes 4. With one record, the first
                // success notifies at once.
                if (notify.currentPro == notify.totalPro) {
                    if (notify.currentPro == notify.totalPro) {
                        if (order == overLengthList!!.size) {
                            //通知
                            presenter4.syncNotify(uid!!, lock_id.toString())
                        }
                        if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
                            //逐条下发剩余数据
                            order++
                            info!!.clear()
                            info!!.add(overLengthList!![order - 1])
                            Thread.sleep(1000)
                            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)

                        } else {
                            order++
                        }
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
        }
    }

    override fun notifySuccess() {
        // The server confirmed the sync notify, so the card list is reloaded from page 1.
        page = 1
        pageSize = 15
        list!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getCardList(uid!!, manage_id!!, page, pageSize)
    }

    override fun sync(updateData: BaseData<LockInfo>) {
        // Registers for BLE events before any write so the success and fail notifications reach
        // acceptEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Nothing is sent unless the server flags an update. The first record goes out now; if
        // globalConnect returns false, it is written on BLE_CONNECT_SUC from info instead.
        if (updateData.is_update == 1) {
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)

            //先下发第一条
            info!!.clear()
            info!!.add(updateData.sendLockData[0])
            if (MyApp.instance!!.globalConnect(mac, localClassName)) {
                if (!info!!.isEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    override fun sync() {
        remoteCheckByTcp()
    }

    /**
     * 通过TCP协议和云端通信
     */
    private fun remoteCheckByTcp() {
        // The client and its handler are built once and reused; each later call only sends a new
        // request through remoteConnect.
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    when (msg.what) {
                        // Code 1001 carries the server's text reply. "1" waits 2 seconds for the
                        // server before reloading page 1. "3", "4", "5" and any other reply
                        // release the client and each show their own message.
                        1001 -> {
                            isRemoteSuccess = true
                            LogUtil.i("api", "data ==== ${msg.obj}")
                            val data = msg.obj
                            if (data == "1") {
                                //服务器处理数据需要时间，延时后刷新列表
                                iv_add.postDelayed({
                                    page = 1
                                    pageSize = 15
                                    list!!.clear()
                                    adapter?.notifyDataSetChanged()
                                    presenter.getCardList(uid!!, manage_id!!, page, pageSize)
                                    cancelProgressDialog()
                                }, 2000)
                            } else if (data == "3") {
                                releaseAndToast("网关掉线")
                            } else if (data == "4") {
                                releaseAndToast("门锁掉线")
                            } else if (data == "5") {
                                releaseAndToast("通道被占")
                            } else {
                                releaseAndToast("操作失败")
                            }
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
        // Closes progress and drops the TCP connection; the next request reconnects because
        // remoteConnect checks connectStatus.
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        if (mTcpClient2 != null) {
            mTcpClient2!!.release()
        }
    }

    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == ${mTcpClient2!!.connectStatus}")
        var data: String = ""
        // The request is a prefix plus lock_id, e.g. a Wi-Fi lock 27 sends "4_27" and a non-Wi-Fi
        // lock sends "3_27". A lora id other than "0" overrides both with "5_", giving "5_27".
        data = if (isWifi == 1) {
            "4_"
        } else {
            "3_"
        }
        if (lora_id!="0") {
            data = "5_"
        }
        isRemoteSuccess = false
        // Connects first when needed, otherwise reuses the open socket.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(data + lock_id)
        } else {
            mTcpClient2!!.sendData(data + lock_id)
        }
        //检测状态
        tv_tittle.postDelayed({ remoteFail() }, 1000 * 30)
    }

    fun remoteFail() {
        // Runs 30 seconds after each request. If no 1001 reply came and the activity is alive, it
        // drops the connection, reloads page 1 and reports failure.
        if (!isRemoteSuccess) {
            if (isAlive) {
                cancelProgressDialog()
                mTcpClient2!!.release()
                page = 1
                pageSize = 15
                list!!.clear()
                adapter?.notifyDataSetChanged()
                presenter.getCardList(uid!!, manage_id!!, page, pageSize)
                Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
