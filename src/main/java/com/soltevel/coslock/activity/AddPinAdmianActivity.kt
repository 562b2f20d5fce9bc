/*
 * Adds a six-digit lock password, optionally limited to a start and end time, and then pushes it
 * to the lock. Intent extras fix the lock identity and the route: a lora value other than "0"
 * submits straight to the access-control call, otherwise the sync dialog's choice runs addPin.
 * After the server accepts, showSuccess picks by syncWay between a gateway sync, a Bluetooth sync
 * or finishing, and the presenter callbacks then go either over a TCP command with a 31-second
 * timeout or over BLE, where entries are written to the device one per success event. The EventBus
 * subscription is held while the screen is visible and feeds BLE progress into acceptEvent, and
 * isAlive stops a late TCP timeout from acting after destroy.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddPinPresenter
import com.soltevel.coslock.mvp.presenter.PasswordCallbackPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.AddPinView
import com.soltevel.coslock.mvp.view.PasswordCallView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util

import java.util.Date

import kotlinx.android.synthetic.main.activity_add_pin_admian.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundColor

class AddPinAdmianActivity : BaseActivity(),AddPinView.View,PasswordCallView.View,SyncView.View{

    /**
     * Numeric lock id; it is the suffix of the TCP command and the id sent to the sync presenters.
     */
    var lock_id = 0
    var uid: Int? = 0
    /**
     * Lock MAC as received in the intent; server calls use this raw value, while BLE uses the
     * normalized mac below.
     */
    var mac_id: String?=""
    var bluetooth:String?=""
    /**
     * BLE address derived from mac_id in initIntentData: FALSE becomes 00, and for COS devices the
     * byte order is reversed.
     */
    var mac:String = ""
    var lora_id:String?=""
    /**
     * One-based count of overLengthList entries already written over BLE; sync sets it to 1 after
     * queuing the first entry.
     */
    var order = 0
    /**
     * Full batch of entries returned by sync(updateData), written to the lock one entry at a time.
     */
    var overLengthList:ArrayList<LockInfo>? = ArrayList()
    /**
     * Single-entry buffer handed to writeIntoDevice; it holds the entry currently being written.
     */
    var info:ArrayList<LockInfo>? = ArrayList()
    override fun update(updateData: BaseData<LockInfo>) {
    }

    var isAdmin = 0
    /**
     * Nullable; the tv_sure path treats null like true because it tests != false, while addPin
     * only treats true as on.
     */
    var is_switch_on:Boolean?=false
    var isAccessControl =0
    var isWifi = 0
    var isGateway = 0
    private var infos = ArrayList<LockInfo>()
    private var password_id: Int? = 0
    /**
     * Both times are formatted with the same code 8 that String2Integer is later given when the
     * text is parsed back.
     */
    var startTime = Util.getFormatDate(
        Date(),
        8
    )
    /**
     * Default end is one day later: 24 * 60 * 60 * 1000 = 86,400,000 ms added to the current time.
     */
    var endTime = Util.getFormatDate(
        System.currentTimeMillis() + 24 * 60 * 60 * 1000,
        8
    )
    /**
     * Cleared in onDestroy so the delayed remoteFail does nothing after the screen is gone.
     */
    var isAlive = true
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
        isAdmin = intent.getIntExtra("isAdmin",0)
        bluetooth = intent.getStringExtra("bluetooth")
        // Example: a mac_id of FALSE:11:22 becomes 00:11:22. Throws if the mac_id extra is absent,
        // because of the !!.
        mac = mac_id!!.replace("FALSE","00")
        lora_id = intent.getStringExtra("lora")
        isAccessControl = intent.getIntExtra("isAccessControl",0)

        isGateway = intent.getIntExtra("gateway",0)
        // Any lora value other than "0", including a null from a missing extra, forces gateway
        // mode.
        if(lora_id != "0"){
            isGateway = 1
        }
        LogUtil.i("api","gggg3 ==== "+isGateway)
        lock_id = intent.getIntExtra("lock_id",0)
        isWifi = intent.getIntExtra("isWifi",0)
        // COS locks report the MAC address in reversed byte order
        if(bluetooth!!.contains("COS")){
            // Example: AA:BB:CC splits into three parts, is reversed and joined as CC:BB:AA:, then
            // the trailing colon is cut, giving CC:BB:AA.
            val arr = mac.split(":")
            val stringBuffer = StringBuffer()
            arr.reversed().forEach {
                stringBuffer.append(it)
                stringBuffer.append(":")
            }
            val mac2 = stringBuffer.toString()
            mac = mac2.substring(0,mac2.length - 1)
        }
    }
    override fun initView() {
        extendView(naviView)
        root.backgroundColor = Color.parseColor("#00000000")
        // All three presenters are attached here, before any click can reach them, since their
        // results come back through this activity's view callbacks.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        tv_tittle.setText(getString(R.string.add_pwd))

        rl_back.setOnClickListener {
            finish()
        }

        if(isAdmin == 0){
            fl_button.visibility = View.GONE
            et_note.visibility = View.GONE
        }
        // The sync dialog opened from tv_sure calls onChoose once a sync way is picked, which runs
        // the form checks in addPin.
        setSyncListener(object : SyncListener{
            override fun onChoose() {
                addPin()
            }
        })

        switch_limit.setOnCheckedChangeListener { compoundButton, b ->
            if(b){
                setYes()
            }else{
                setNo()
            }
        }

        tv_sure.setOnClickListener {
            closeKeyBord(et_pwd,this)
            closeKeyBord(et_note,this)
            // lora locks skip the sync dialog and go straight to the access-control call with an
            // extra trailing 1 argument.
            if(lora_id != "0"){
                val pwd = et_pwd.text.toString()
                var note = et_note.text.toString()
                if(Util.isEmpty(note)){
                    note = ""
                }
                // Only exactly six characters pass; an empty, 5-character or 7-character entry
                // shows a toast and stops.
                if (Util.isEmpty(pwd) || pwd.length != 6) {
                    var msg = getString(R.string.plz_input_pwd_6)
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                closeKeyBord(et_pwd,this)
                closeKeyBord(et_note,this)

                startTime = tv_from.text.toString()
                endTime = tv_to.text.toString()

                showProgressDialog("")
                // With the time switch off, or no start text, both times are sent as 0.
                if (!Util.isEmpty(startTime) && is_switch_on != false) {
                    presenter.addPwdInAccessControl(
                        uid!!,
                        mac_id!!,
                        Util.String2Integer(startTime, 8),
                        Util.String2Integer(endTime, 8),
                        pwd,
                        note,
                        0,
                        1
                    )
                } else {
                    presenter.addPwdInAccessControl(
                        uid!!,
                        mac_id!!,
                        0,
                        0,
                        pwd,
                        note,
                        0,
                        1
                    )
                }
            }else {
                // Otherwise the user picks a sync way first, and addPin runs through the listener
                // set above.
                showSyncDialog(SYNC_ADD,isGateway,isAccessControl,isWifi)
            }
        }
    }

    /**
     * Resets the window to now through one day later each time the switch is turned on, and wires
     * the pickers that edit tv_from and tv_to.
     */
    private fun setYes(){
        startTime = Util.getFormatDate(Date(),8)
        endTime = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000,8)

        tv_from.setText(startTime)
        tv_to.setText(endTime)
        fl_from.setOnClickListener {
            startTime = tv_from.text.toString()
            Util.onHourMimuteTimePicker(this,tv_from,startTime)
        }

        fl_to.setOnClickListener {
            endTime = tv_to.text.toString()
            Util.onHourMimuteTimePicker(this,tv_to,endTime)
        }

        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        is_switch_on = true
    }

    /**
     * Only hides the pickers; the text stays, but addPin sends 0 for both times while the switch
     * is off.
     */
    private fun setNo(){
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
        is_switch_on = false
    }

    /**
     * Validates the form and calls the server; a Wi-Fi lock with delayed sync uses the
     * access-control call, every other case uses addPwd.
     */
    private fun addPin(){
        startTime = tv_from.text.toString()
        endTime = tv_to.text.toString()
        val pwd = et_pwd.text.toString()
        var note = et_note.text.toString()
        if(Util.isEmpty(note)){
            note = ""
        }
        if (Util.isEmpty(pwd) || pwd.length != 6) {
            var msg = getString(R.string.plz_input_pwd_6)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        if (Util.isEmpty(pwd)) {
            Toast.makeText(this, getString(R.string.plz_input_lock_pwd), Toast.LENGTH_SHORT).show()
            return
        }
        closeKeyBord(et_pwd,this)
        closeKeyBord(et_note,this)

        // If the switch is on but either time is empty, nothing is sent and no progress dialog
        // shows.
        if(is_switch_on == true){
            if(!Util.isEmpty(startTime) && !Util.isEmpty(endTime)){
                showProgressDialog("")
                if (isWifi == 1 && syncWay == SYNC_DELAY) {
                    presenter.addPwdInAccessControl(
                        uid!!,
                        mac_id!!,
                        Util.String2Integer(startTime, 8),
                        Util.String2Integer(endTime, 8),
                        pwd,
                        note,
                        0
                    )
                } else {
                    presenter.addPwd(
                        uid!!,
                        mac_id!!,
                        Util.String2Integer(startTime, 8),
                        Util.String2Integer(endTime, 8),
                        pwd,
                        note,
                        0
                    )
                }
            }

        }else{
            showProgressDialog("")
            if (isWifi == 1 && syncWay == SYNC_DELAY) {
                presenter.addPwdInAccessControl(
                    uid!!,
                    mac_id!!,
                    0,
                    0,
                    pwd,
                    note,
                    0
                )
            } else {
                presenter.addPwd(
                    uid!!,
                    mac_id!!,
                    0,
                    0,
                    pwd,
                    note,
                    0
                )
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_add_pin_admian

    /**
     * Created on first use, which is the attachView call in initView.
     */
    val presenter by lazy {
        AddPinPresenter()
    }

    val presenter1 by lazy {
        PasswordCallbackPresenter()
    }

    val presenter2 by lazy {
        SyncPresenter()
    }
    /**
     * After the add call succeeds, reports the pop value back to the server as an add callback for
     * this lock.
     */
    override fun addPwd(list: List<LockInfo>, pop: Int, is_updateAll: Int) {
        presenter1.passwordCallback(
            uid!!,
            mac_id!!,
            pop,
            "add"
        )
    }

    override fun remoteCheck() {
        remoteCheckByTcp()
    }

    /**
     * Builds the command prefix by lock type, sends it with lock_id, and arms a 31-second timeout.
     */
    fun remoteConnect(){
        LogUtil.i("TcpClient2","isconnect == "+ mTcpClient2!!.connectStatus)
        // This local order shadows the BLE counter field. Example: Wi-Fi lock 12 sends 4_12, and a
        // lora lock sends 5_12 whatever isWifi is.
        var order = when(isWifi){
            1 ->{
                "4_"
            }
            else ->{
                "3_"
            }
        }
        if(lora_id != "0"){
            order = "5_"
        }
        // Reset before sending so the timeout only counts a reply to this command.
        isRemoteSuccess = false
        // An open connection is reused; otherwise connectServerAndSendData is called with the same
        // command.
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(order+ lock_id)
        }else{
            mTcpClient2!!.sendData(order+ lock_id)
        }
        // Runs after 31,000 ms even when a reply came; remoteFail checks isRemoteSuccess and
        // isAlive to decide whether to act.
        tv_sure.postDelayed({
            remoteFail()
        },31000)
    }

    var mTcpClient2: TcpClient2? = null
    var isRemoteSuccess = false
    var dataLength = 0

    fun remoteFail(){
        if(!isRemoteSuccess && isAlive){
            cancelProgressDialog()
            mTcpClient2!!.release()
            Toast.makeText(this,"操作失败",Toast.LENGTH_SHORT).show()
        }
    }
    var isRemote = false

    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Nothing happens unless is_update is 1; sendLockData must then be non-empty, since index
        // 0 is read.
        if(updateData.is_update == 1){
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData!!)
            info!!.clear()
            info!!.add(updateData.sendLockData!![0])
            // If globalConnect returns false, no write happens here; a later BLE_CONNECT_SUC event
            // in acceptEvent writes the same info buffer.
            if(MyApp.instance!!.globalConnect(mac,localClassName)){
                if(!info!!.isEmpty()){
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info!!,Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    /**
     * Creates the TCP client once with a main-thread handler, then sends; later calls reuse the
     * same client.
     */
    fun remoteCheckByTcp(){
        if(mTcpClient2 ==null){
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, @SuppressLint("HandlerLeak")
            object: Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    when (msg.what) {
                        // Any 1001 message marks the reply as received, so the pending timeout
                        // stays quiet whatever the reply value is.
                        1001 -> {
                            isRemoteSuccess = true
                            LogUtil.i("api", "data ==== ${msg.obj}")
                            when(msg.obj){
                                "1" ->{
                                    // Reply 1 is success: after 2,000 ms it toasts, closes the
                                    // screen and the progress dialog; the client is released later
                                    // by onDestroy.
                                    tv_to.postDelayed({
                                        Toast.makeText(this@AddPinAdmianActivity,getString(R.string.add_success),Toast.LENGTH_SHORT).show()
                                        finish()
                                        cancelProgressDialog()
                                    },2000)
                                }
                                "3" ->{
                                    // Replies 3, 4, 5 and any other value each close the dialog,
                                    // release the client and toast their own message.
                                    releaseAndToast("网关掉线")
                                }
                                "4" ->{
                                    releaseAndToast("门锁掉线")
                                }
                                "5" ->{
                                    releaseAndToast("通道被占")
                                }
                                else ->{
                                    releaseAndToast("操作失败")
                                }
                            }
                        }
                    }
                }
            })
            remoteConnect()
        }else{
            remoteConnect()
        }
    }

    private fun releaseAndToast(msg:String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Remote sync path: the progress dialog stays until a TCP reply or the timeout closes it.
     */
    override fun sync() {
        showProgressDialog("")

        remoteCheckByTcp()
    }

    override fun notifySuccess() {
        Toast.makeText(this,getString(R.string.add_success),Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    fun syncByBle(){
        showProgressDialog("")
        presenter2.syncManager(uid!!, lock_id.toString())
    }

    /**
     * Routes a successful add by the inherited syncWay. Example: SYNC_DELAY on a Wi-Fi lock
     * neither toasts nor finishes here, while with isWifi 0 it finishes at once.
     */
    override fun showSuccess(msg: String) {
        val syncWay = this.syncWay
        if (syncWay == SYNC_BY_GATEWAY) {
            gatewaySync()
        } else if (syncWay == SYNC_BY_BLE) {
            syncByBle()
        } else if (syncWay == SYNC_DELAY) {
            if (isWifi == 0) {
                Toast.makeText(this,getString(R.string.add_success),Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this,getString(R.string.add_success),Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    fun gatewaySync(){
        showProgressDialog("")
        // type is 0 for Wi-Fi locks and 1 otherwise; isWifi is also passed on as is.
        val type = if (isWifi == 1) 0 else 1
        presenter2.syncPwdAndCard(uid!!,lock_id,type,0,isWifi)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing isAlive here keeps a pending remoteFail from toasting or releasing the client
        // after destroy.
        isAlive = false
        if(mTcpClient2 != null){
            mTcpClient2!!.release()
        }
    }

    override fun onStop() {
        super.onStop()
        // The subscription is dropped whenever the screen is no longer visible. onRestart and
        // sync register it again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }
    /**
     * Handles BLE progress events, delivered on the main thread, while this screen is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged for another screen are dropped; an event with an empty className is
        // accepted.
        if(!Util.isEmpty(notify.className) && notify.className != localClassName){
            LogUtil.i("api","数据来自上一个界面 , className = "+notify.className+ " notify == "+ GsonUtils.toJson(notify))
            return
        }
        when (notify.type) {
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so scanning starts for the normalized mac.
                MyApp.instance!!.startScanBle(mac,localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_SUCCESS -> {
            }
            Constants.BLE_CONNECT_SUC -> {
                // With nothing queued there is nothing to write, so the error dialog shows
                // instead.
                if(info!!.isEmpty()){
                    showBleWorngDialog(true)
                }else{
                    Thread.sleep(200)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info!!,Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            // Each SUC event where currentPro equals totalPro advances the batch. Example with 3
            // entries: at order 1 index 1 is written, at order 2 index 2, then at order 3
            // syncNotify is sent and order becomes 4, after which further events only show the
            // dialog.
            Constants.BLE_SYNC_MANAGER_SUC ->{
                showProgressDialog("添加中")
                if(notify.currentPro == notify.totalPro){
                    if(notify.currentPro == notify.totalPro){
                        if(order == overLengthList!!.size){
                            presenter2.syncNotify(uid!!,lock_id.toString())
                        }
                        // Write the remaining entries to the lock one at a time
                        if(overLengthList!!.size > 0 && order < overLengthList!!.size){
                            ++ order
                            info!!.clear()
                            info!!.add(overLengthList!![order - 1])
                            Thread.sleep(1000)
                            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info!!,Constants.BLE_SYNC_MANAGER_SUC,Constants.BLE_SYNC_MANAGER_FAIL)
                        }
                        else{
                            ++ order
                        }
                    }
                }
            }
            Constants.BLE_SYNC_MANAGER_FAIL ->{
                // A failed write shows the error dialog; order is not advanced, so the batch stops
                // there.
                showBleWorngDialog(true)
            }
            Constants.BLE_NOTIFY_FAIL ->{
                cancelProgressDialog()
            }
        }
    }
}
