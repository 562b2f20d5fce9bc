/*
 * Lets the user register a face for one lock: it takes a numeric face id, a note and either a
 * permanent or a timed validity window, and sends them to the presenter through `emFace`. The
 * presenter answers through the `FaceView.View` callbacks. `showAddFaceId` then picks the delivery
 * route. On the Bluetooth route, `EventBus` notifications drive a chained sequence of writes
 * through the app's global lock connection. On the remote route, a TCP client sends a request and
 * waits up to 31 seconds for a reply. Fields such as `isBleWay`, `isGateWay`, `nowInfo`, `step`
 * and `mTcpClient2` carry the state between these asynchronous steps, so each callback depends on
 * earlier ones having set them.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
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
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.exception.BleException
import kotlinx.android.synthetic.main.activity_face_set.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.toast
import java.util.Date

class FaceSetActivity : BaseActivity(), FaceView.View{


    override fun getLayoutId() = R.layout.activity_face_set


    /**
     * Created on first use; `initView` attaches this activity as its view before any button can
     * trigger a request.
     */
    val presenter by lazy { FacePresenter()}
    /**
     * Filled from preferences in `initView`; later calls unwrap it with `!!`, so `initView` must
     * run first.
     */
    var uid: Int? = 0
    var lock_id: Int? = 0
    /**
     * A value of 3 makes every `emFace` call pass version flag 1; any other value passes 0.
     */
    var feature_version = 0
    /**
     * Compared with "0" to pick the route: "0" opens the sync-method dialog, and any other value,
     * including null when the extra is missing, goes straight to the remote path.
     */
    var lora_id: String? = ""
    var isGate = 0
    var mac: String? = ""
    var isForever = true

    /**
     * Start and end of the validity window sent to `emFace` as strings; both stay 0 for a
     * permanent face.
     */
    var s = 0
    var e = 0



    /**
     * Missing int extras fall back to 0; missing string extras become null.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id",0)
        feature_version = intent.getIntExtra("version",0)
        lora_id = intent.getStringExtra("lora")
        isGate = intent.getIntExtra("isGate",0)
        mac = intent.getStringExtra("mac")
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        rl_back.setOnClickListener { finish() }
        // The history screen's answer is handled in `onActivityResult`, which copies the returned
        // id into `ed_id`.
        tv_history.setOnClickListener { startActivityForResult(Intent(this, FaceHistoryActivity::class.java), Constants.REQUEST_STRING)  }
        tv_tittle.text = getString(R.string.face_remote)
        tv_forever.setOnClickListener {
            showForever()
            isForever = true
        }
        tv_limit.setOnClickListener {
            showLimit()
            isForever = false
        }
        // Checks run in order (time window, then note, then id), and any failed check returns
        // before the presenter is called.
        tv_sure.setOnClickListener {
            if(isForever){
                s = 0
                e = 0
            }
            else{
                // Both values are parsed from the label text that `showTime` or the pickers wrote
                // into `tv_from` and `tv_to`.
                s = Util.String2Integer(tv_from.text.toString(), 1)
                e = Util.String2Integer(tv_to.text.toString(), 1)
            }
            val note = ed_note.text.toString()
            if(Util.isEmpty(note)){
                toast(getString(R.string.set_note_name))
                return@setOnClickListener
            }
            val i = ed_id.text.toString()
            LogUtil.i("api","i == $i is ==${Util.isEmpty(i)}  is === ${Util.isOnNum(i)} ")
            // `toInt` below is reached only when `Util.isOnNum` has accepted the text.
            if(Util.isEmpty(i) || !Util.isOnNum(i)){
                toast(getString(R.string.face_id_hint))
                return@setOnClickListener
            }
            closeKeyBord(ed_note,this)
            // A lock with a non-"0" `lora_id` skips the dialog and passes an extra trailing
            // argument 1 to `emFace`.
            if(lora_id != "0"){
                if(feature_version == 3){
                    presenter.emFace(uid!!, lock_id!!,1,i.toInt(),note,s.toString(), e.toString(),1)
                }
                else{
                    presenter.emFace(uid!!, lock_id!!,0,i.toInt(),note,s.toString(), e.toString(),1)
                }
                showProgressDialog("")
            }
            else{
                showSyncDialog(i.toInt(),note)
            }

        }
        // Matches the initial `isForever = true`, so the time rows start hidden.
        showForever()
    }


    /**
     * After this, notifications are not delivered until something registers again; the shown code
     * registers only on the Bluetooth choice in `showSyncDialog` and in `addOrDeletePwd`.
     */
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the pending 31-second timeout in `remoteFail` from touching dialogs of a finished
        // screen.
        isAlive = false
        mTcpClient2?.release()
    }


    /**
     * Set from the dialog choice and read later by `showAddFaceId` to pick the route.
     */
    var isBleWay = false
    var isGateWay = false
    /**
     * Passed to `syncAllFace`; when it is 1 at the end of a write, `acceptEvent` resets it to 0
     * and requests the sync again.
     */
    var isFirst = 0
    /**
     * Stored by `showAddFaceId` and sent with `addFacePwd` once the lock answers with the "9400"
     * frame.
     */
    var addFaceGenerateId = 0
    /**
     * All three choices call `emFace`. Only the Bluetooth choice registers for `EventBus` first,
     * so the lock's notifications are received; the gateway choice adds the trailing arguments 0
     * and 1.
     */
    fun showSyncDialog(id : Int,note : String){
        showFaceSyncDialog(isGate,false)
        setSyncListener(object : SyncListener{
            override fun onChoose() {
                LogUtil.i("api","suc ==== $syncWay")
                isBleWay = syncWay == SYNC_BY_BLE
                isGateWay = syncWay == SYNC_BY_GATEWAY
                if(syncWay == SYNC_BY_BLE){
                    // Registration happens before the request, so events raised by the presenter's
                    // answer are not lost.
                    if (!EventBus.getDefault().isRegistered(this@FaceSetActivity)) {
                        EventBus.getDefault().register(this@FaceSetActivity)
                    }
                    if(feature_version == 3){
                        presenter.emFace(uid!!, lock_id!!,1,id,note,s.toString(), e.toString())
                    }
                    else{
                        presenter.emFace(uid!!, lock_id!!,0,id,note,s.toString(), e.toString())
                    }
                    showProgressDialog("")
                }
                else if(syncWay == SYNC_BY_GATEWAY){
                    val version = if(feature_version == 3) 1 else 0
                    presenter.emFace(uid!!, lock_id!!, version,id,note, s.toString(), e.toString(),0,1)
                    showProgressDialog("")
                }
                else{
                    if(feature_version == 3){
                        presenter.emFace(uid!!, lock_id!!,1,id,note,s.toString(), e.toString())
                    }
                    else{
                        presenter.emFace(uid!!, lock_id!!,0,id,note,s.toString(), e.toString())
                    }
                    showProgressDialog("")
                }

            }
        })
    }


    var mBleStr = ""
    /**
     * Kept in a field because the write happens later, inside the MTU callback, and only if
     * `globalConnect` reports a connection.
     */
    override fun showFaceBleBean(bleStr: String) {
        mBleStr = bleStr
        if(MyApp.instance!!.globalConnect(mac!!,localClassName)) {
            LogUtil.i("api","connnect suc11")
            // Requests an MTU of 250; the string is written only after the change succeeds, and a
            // failure is just logged.
            BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice,250,object : BleMtuChangedCallback(){
                override fun onSetMTUFailure(exception: BleException) {
                    LogUtil.i("api","exc -- == --- $exception")
                }

                override fun onMtuChanged(mtu: Int) {
                    LogUtil.i("api","SETmtu suc")
                    // 247 is the negotiated 250 minus the 3-byte ATT header, so each chunk fills
                    // one packet; completion comes back as `BLE_SET_SUC` or `BLE_SET_FAIL` in
                    // `acceptEvent`.
                    BleManager.getInstance().setSplitWriteNum(247)
                    val app = MyApp.instance!!
                    val device = MyApp.globalLock!!.bledevice!!
                    app.writeReadyStringIntoDevice(device,mBleStr,Constants.BLE_SET_SUC,Constants.BLE_SET_FAIL)
                }
            })
        }
    }

    override fun showFaceList(list: BaseList<FaceBean>) {


    }



    /**
     * Set by any TCP reply and cleared in `remoteConnect`; `remoteFail` acts only while it is
     * false.
     */
    var isRemoteSuccess = false
    var isAlive = true
    override fun notifySuccess() {
        cancelProgressDialog()
        // Result code 1001 is this screen's success signal to its caller, the same code
        // `onActivityResult` expects from the history screen.
        setResult(1001)
        finish()
    }



    var mTcpClient2 : TcpClient2? = null
    override fun addFace(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    @Throws(InterruptedException::class)
    override fun addOrDeletePwd(list: List<LockInfo>) {
        // Registers so the `BLE_ADD_PSWD_SUC` and `BLE_ADD_PSWD_FAIL` events produced by the write
        // below reach `acceptEvent`.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        info!!.clear()
        info!!.addAll(list)
        if(MyApp.instance!!.globalConnect(mac!!,localClassName)){
            if(info!!.isNotEmpty()){
                // Blocks the calling thread for 300 ms before writing the list to the connected
                // lock.
                Thread.sleep(300)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,info!!,Constants.BLE_ADD_PSWD_SUC,Constants.BLE_ADD_PSWD_FAIL)
            }
        }
    }

    /**
     * Routes the result: Bluetooth starts `syncAllFace`; a non-"0" `lora_id` or the gateway choice
     * starts the TCP check; otherwise the screen closes with success at once.
     */
    override fun showAddFaceId(addFaceGenerateId: Int) {
        this.addFaceGenerateId = addFaceGenerateId
        LogUtil.i("api","is === $isBleWay  IS === $isFirst")
        if(isBleWay){
            presenter.syncAllFace(uid!!,lock_id!!,isFirst)
        }
        else{
            if(lora_id != "0"){
                remoteCheckByTcp()
            }
            else{
                if(isGateWay){
                    remoteCheckByTcp()
                }
                else{
                    cancelProgressDialog()
                    setResult(1001)
                    finish()
                }
            }
        }
    }

    /**
     * The request is a prefix plus the lock id, for example "3_42" through the gateway or "5_42"
     * otherwise for lock 42. `mTcpClient2` must already exist, which `remoteCheckByTcp` ensures.
     */
    fun remoteConnect(){
        val prefix = if(isGateWay) "3_" else "5_"
        // Cleared before sending so a reply to an earlier request cannot cancel this request's
        // timeout.
        isRemoteSuccess = false
        // Reuses an open connection; otherwise it connects first and sends once connected.
        if(mTcpClient2!!.connectStatus){
            mTcpClient2!!.sendData(prefix + lock_id)
        }
        else{
            mTcpClient2!!.connectServerAndSendData(prefix + lock_id)
        }
        // give up if no reply has arrived after 31 seconds
        tv_sure.postDelayed({
            remoteFail()
        },31000)
    }



    /**
     * Does nothing if a reply arrived or the activity was destroyed; otherwise it closes the
     * client and reports failure.
     */
    fun remoteFail(){
        if(!isRemoteSuccess && isAlive){
            cancelProgressDialog()
            mTcpClient2!!.release()
            toast("操作失败")
        }
    }

    /**
     * The client and its handler are created only once per activity; both branches end in
     * `remoteConnect`.
     */
    fun remoteCheckByTcp(){
        if(mTcpClient2 == null){
            // `Handler()` without an explicit looper binds to the looper of the thread that first
            // reaches this line, and replies are handled there.
            mTcpClient2 = TcpClient2("203.0.113.10",8916,object : Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    msg.apply {
                        // Only messages with `what` 1001 count as replies. A reply of "1" closes
                        // the screen with success; "3", "4" and "5" each show their own message;
                        // anything else shows a generic failure. Every non-"1" reply releases the
                        // client.
                        if(what == 1001){
                            isRemoteSuccess = true
                            LogUtil.i("api","data ==== $obj")
                            when(obj){
                                "1" ->{
                                    cancelProgressDialog()
                                    setResult(1001)
                                    finish()
                                }
                                "3" ->{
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
        }
        else{
            remoteConnect()
        }

    }

    /**
     * Used for every failing reply, so the dialog is closed and the connection freed before the
     * message shows.
     */
    private fun releaseAndToast(msg : String){
        cancelProgressDialog()
        mTcpClient2!!.release()
        toast(msg)
    }



    var startTime = "0"
    var endTime = "0"
    var result: String = ""
    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    /**
     * Any presenter error ends the progress dialog, whichever route was running.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        toast(msg)
    }


    /**
     * Reused buffer; `addOrDeletePwd` clears it and copies the presenter's list into it before
     * writing.
     */
    var info: ArrayList<LockInfo>? = ArrayList()
    /**
     * Each switch to limited mode calls `showTime`, which resets both times to now and now plus 24
     * hours.
     */
    fun showLimit(){
        tv_limit.textColorResource = R.color.white
        tv_limit.backgroundResource = R.color.main_color3
        tv_forever.textColorResource = R.color.main_color3
        tv_forever.backgroundResource = R.drawable.shape_rect_main3
        fl_from.visibility = View.VISIBLE
        fl_to.visibility = View.VISIBLE
        showTime()
    }

    fun showForever(){
        tv_forever.textColorResource = R.color.white
        tv_forever.backgroundResource = R.color.main_color3
        tv_limit.textColorResource = R.color.main_color3
        tv_limit.backgroundResource = R.drawable.shape_rect_main3
        fl_from.visibility = View.GONE
        fl_to.visibility = View.GONE
    }

    /**
     * 86400000 ms is 24 hours. Each label keeps the first 14 characters of the formatted date and
     * appends "00:00", so the format must yield at least 14 characters; the pickers start from the
     * unrounded `startTime` and `endTime`.
     */
    fun showTime(){
        startTime = Util.getFormatDate(Date(),1)
        endTime = Util.getFormatDate(System.currentTimeMillis() + 86400000,1)
        tv_from.text = startTime.substring(0,14) + "00:00"
        tv_to.text = endTime.substring(0,14) + "00:00"
        fl_from.setOnClickListener {
            Util.onHourMimuteTimePickerAndSubMinute(this,tv_from,startTime)
        }
        fl_to.setOnClickListener {
            Util.onHourMimuteTimePickerAndSubMinute(this,tv_to,endTime)
        }
    }

    var overLengthList: ArrayList<LockInfo>? = ArrayList()
    var order = 0
    var dataLength = 0

    var count = 0
    /**
     * 0 means the current face's first half ("one") is being written, and 1 means the second half
     * ("two").
     */
    var step = 0
    var mList: MutableList<FaceBleBean>? = ArrayList()
    /**
     * Resets the write position and opens notifications; the first write starts only when
     * `BLE_NOTIFY_SUC` arrives. That handler reads `mList[nowInfo]`, so the list must hold at
     * least one entry.
     */
    override fun showBleInfoList(list: List<FaceBleBean>) {
        mList!!.clear()
        mList!!.addAll(list)
        count = 0
        step = 0
        nowInfo = 0
        if(MyApp.instance!!.globalConnect(mac!!,localClassName)) {
            BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice,250,object : BleMtuChangedCallback(){
                override fun onSetMTUFailure(exception: BleException) {
                    LogUtil.i("api","exc -- == --- $exception")
                }

                override fun onMtuChanged(mtu: Int) {
                    BleManager.getInstance().setSplitWriteNum(247)
                    val app = MyApp.instance!!
                    app.notifyData(MyApp.globalLock!!.bledevice)
                    LogUtil.i("api","SETmtu suc")
                }
            })
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a 1001 answer from the history screen fills the id field; that answer must carry
        // data, as it is unwrapped with `!!`.
        if(requestCode == Constants.REQUEST_STRING && resultCode == 1001){
            data!!.apply {
                ed_id.setText(getIntExtra("id",0).toString(), TextView.BufferType.EDITABLE);
            }
        }
    }




    /**
     * Index into `mList` of the face being written; it equals `mList.size` once every face has
     * been sent.
     */
    var nowInfo = 0
    /**
     * Runs on the main thread. Events tagged with another screen's class name are ignored, while
     * untagged events are accepted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        GsonUtils.toJson(notify)
        if(!Util.isEmpty(notify.className) && notify.className != localClassName){
            LogUtil.i("api","数据来自上一个界面 , className = " + notify.className +" ")
            return
        }
        when(notify.type){
            Constants.BLE_SPPORT -> {
                // Bluetooth is available, so scanning starts; later events report the scan and
                // connection results.
                MyApp.instance!!.startScanBle(mac!!,localClassName)
            }
            Constants.BLE_UNSPPORTS ->{
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_SCAN_SUCCESS -> {
            }
            Constants.BLE_CONNECT_SUC -> {
                // After a connection it uses the same MTU setup as `showBleInfoList`, then enables
                // notifications, which leads to `BLE_NOTIFY_SUC`.
                BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice,250,object : BleMtuChangedCallback(){
                    override fun onSetMTUFailure(exception: BleException) {
                        LogUtil.i("api","exc -- == --- $exception")
                    }

                    override fun onMtuChanged(mtu: Int) {
                        BleManager.getInstance().setSplitWriteNum(247)
                        val app = MyApp.instance!!
                        app.notifyData(MyApp.globalLock!!.bledevice)
                        LogUtil.i("api","SETmtu suc")
                    }
                })
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(true)
            }
            Constants.BLE_CONNECT_DISCON ->{
                cancelProgressDialog()
            }
            Constants.BLE_SET_SUC ->{
                // Partial-progress events are ignored; the chain advances only when a whole string
                // is written. With two faces the order is [0].one, [0].two, [1].one, [1].two;
                // after the last one `nowInfo` reaches 2, equal to the size, and no more writes
                // are made.
                if(notify.currentPro == notify.totalPro){
                    if(isFirst == 1){
                        isFirst = 0
                        presenter.syncAllFace(uid!!,lock_id!!,isFirst)
                    }
                    else{
                        // each face is written in two parts: "one" then "two"
                        if(step == 0){
                            step = 1
                            val app = MyApp.instance!!
                            app.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,mList!![nowInfo].two,Constants.BLE_SET_SUC,Constants.BLE_SET_FAIL)
                        }
                        else{
                            step = 0
                            nowInfo ++
                            if(nowInfo != mList!!.size){
                                val app = MyApp.instance!!
                                app.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,mList!![nowInfo].one,Constants.BLE_SET_SUC,Constants.BLE_SET_FAIL)
                            }
                        }
                    }
                }
            }
            Constants.BLE_ADD_CARD_TWO_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_CARD_TWO_SUC -> {
                // After the second card step succeeds, the presenter is told that the Bluetooth
                // add completed.
                presenter.emFaceByBleNotify(uid!!,lock_id!!)
            }
            Constants.BLE_SET_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_PSWD_SUC -> {
                showProgressDialog("添加中")
            }
            Constants.BLE_ADD_PSWD_FAIL ->{
                showBleWorngDialog(false)
            }
            Constants.BLE_NOTIFY_FAIL ->{
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_SUC ->{
                val app = MyApp.instance!!
                // Starts the chain with the first half of the face at `nowInfo`, which
                // `showBleInfoList` reset to 0.
                app.writeReadyStringIntoDevice(MyApp.globalLock!!.bledevice!!,mList!![nowInfo].one,Constants.BLE_SET_SUC,Constants.BLE_SET_FAIL)
            }
            Constants.BLE_NOTIFY_DATA ->{
                val byteData = notify.byteData
                val s = ByteTool.bytesToHex(byteData!!)
                LogUtil.i("api","data == $s")
                // The hex string has two characters per byte, so characters 14 to 17 are the key
                // and value of the frame's first attribute (bytes 7 and 8, after the count and
                // length). The notification must carry at least 9 bytes.
                val substring = s.substring(14,18)
                // After this frame, the MTU drops back to 23 with 20-byte chunks (23 minus the
                // 3-byte header) before `addFacePwd` is sent with the stored id.
                if(substring == "9400"){
                    BleManager.getInstance().setMtu(MyApp.globalLock!!.bledevice,23,object : BleMtuChangedCallback(){
                        override fun onSetMTUFailure(exception: BleException) {
                            LogUtil.i("api","exc -- == --- $exception")
                        }

                        override fun onMtuChanged(mtu: Int) {
                            BleManager.getInstance().setSplitWriteNum(20)
                            presenter.addFacePwd(uid!!,addFaceGenerateId)
                        }
                    })
                }
                else if(s == "4c000b020a0103020067a9"){
                    setResult(1001)
                    finish()
                }
            }
        }
    }

    override fun showSuccess(msg: String) {
    }
}
