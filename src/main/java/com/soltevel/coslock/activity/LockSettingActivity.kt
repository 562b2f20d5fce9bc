/*
 * Shows and edits the settings of a single lock, access-control unit or elevator device. It reads
 * the device's identity and flags from the launching Intent and shows or hides controls by admin
 * level and device kind. It then loads the current values through the presenters. Each setting
 * change goes to a presenter, which answers through the view callbacks here (showDta, resetLock,
 * syncTime) with command lists. Those lists are written to the device over BLE through MyApp's
 * global connection. BLE progress comes back as Notify events on EventBus, handled in acceptEvent,
 * which branches on connectType and reports each outcome to the server. EventBus registration is
 * added lazily before BLE work and dropped in onPause.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.RoomImageListAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.BleData
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AbandonLockPresenter
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.presenter.SetPresenter
import com.soltevel.coslock.mvp.presenter.UpdateDeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.AbandonLockView
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.mvp.view.SetView
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import kotlinx.android.synthetic.main.activity_lock_setting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

/**
 * Implements five view contracts so every presenter can call back into this one activity; initView
 * attaches all presenters to it before any request is made.
 */
class LockSettingActivity : BaseActivity(),LockSettingView.View
        ,UpdateDeviceInfoView.View
        ,UploadFileView.View
        ,AbandonLockView.View
        ,SetView.View{
    // Used for time sync, factory reset and reset reporting (syncTime, resetLock, resetCallback).
    val presenter by lazy { LockSettingPresenter()}
    // Used only by showEditDialog to send the admin password.
    val presenter1 by lazy { UpdateDeviceInfoPresenter()}
    // Used only by the abandon dialog; success arrives in abandonSuccess.
    val presenter2 by lazy { AbandonLockPresenter()}
    // Handles loading settings (lockInfo, lockSet), each individual setting change, and reporting
    // BLE outcomes through setCallBack and uploadLockData.
    val presenter4 by lazy { SetPresenter()}
    var version: String? = ""
    var pwd :String? = ""
    var model :String? = ""
    // BLE address derived from mac_id in initIntentData and used for scanning and connecting,
    // while mac_id itself is what the server calls receive.
    var mac : String = ""
    var resetTime : String? = null
    // Passage mode: 0 for tv_normal, 1 for tv_pass and 2 for tv_public, as set by their click
    // handlers and by showSet.
    var s1 = 0;
    // Mirrors sw2 so that assigning sw2.isChecked in showSet hits the early return in its listener
    // instead of sending a request.
    var s2 = false;
    var s3 = false;
    // Mirrors sw4 in the same way s2 mirrors sw2.
    var s4 = false;
    var s5 = 0;

    // Stays false until the first BLE_SCAN_FAIL, which only sets it, so the "not found" toast
    // appears from the second scan failure on.
    var isSet = false;

    /*是否是已重置
    * */
    var isResetSuccess = false;

    /*是否搜索到蓝牙
    * */
    var coonecting = false;
    /*是否连接成功
    * */
    var isCoonect = false;
    var noPassword = 0;
    // Number of notify packets received since the last reset; the read path parses the joined data
    // when it reaches 3.
    var dataCount = 0;
    var isDataShow = false;
    private var mac_id: String? = null;
    // Command list from the latest presenter callback; it is replaced on each callback and written
    // to the device either at once or after BLE_CONNECT_SUC.
    private var infos:ArrayList<LockInfo>? = ArrayList();
    private var is_admin:Int = -1;
    private var uid:Int? = 0;
    private var manage_id:Int? = -1;
    private var bluetooth:String? = null;
    private var lock_id : Int? = -1
    private var note :String? = null
    private var notice :String? = null
    private var adapter: RoomImageListAdapter? = null
    // Chooses what BLE_CONNECT_SUC writes: 0 reset commands, 1 admin password commands, 2 the time
    // in resetTime, 3 setting commands.
    var connectType : Int = 0;
    // Last passage mode confirmed by the server or the device, used to restore the button
    // highlight when a passage write fails.
    var oldS1 : Int = 0;
    var retryCount = 0
    private var img:String? = null
    private var room_category_name:String? = null
    private var mobile:String? = null;
    private var cover :String? = ""
    private var desc :String? = ""
    var isAccessControl = 0;
    var isLadder = 0;
    var lora_id :String?= ""
    var isLora :String?= ""
    val presenter3 by lazy { UploadFilePresenter()}
    var  paths : ArrayList<String> = ArrayList();
    var  imgCount  : Int =0;
    var images : List<String> = ArrayList();
    var paramater : String? = null;
    // Gate for syncTime and resetLock(list); only syncTime clears it, and every terminal BLE event
    // sets it back to true.
    var clickAble = true;
    // Door direction, where 0 shows the corotation label and any other value shows the reverse
    // label; it changes only through showSet or a successful type-7 callback.
    var s6 = 0;
    // Type passed to showDta; 6 is handled as a read whose reply is parsed and uploaded, and every
    // other value as a write acknowledged by a single packet.
    var setType = -1;
    // Value sent along with setType; it is echoed back in setCallBack and becomes oldS1 when the
    // device acknowledges.
    var openValue = -1;
    // Hex text built up from notify packets on the read path; it is cleared on each new showDta,
    // showSuccess and BLE_NOTIFY_SUC.
    var result : String = "";
    // True for any write type, meaning any setType other than 6, and decides how BLE_NOTIFY_DATA
    // reads a packet.
    var isSetNotGet : Boolean = false;
    override fun getLayoutId(): Int {
        return R.layout.activity_lock_setting;
    }

    // Reads all extras and also adjusts views for elevator and access-control devices. mac_id and
    // bluetooth are dereferenced with !!, so the caller must supply both extras.
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id");
        model = intent.getStringExtra("model");
        pwd = intent.getStringExtra("pwd");
        is_admin = intent.getIntExtra("is_admin",0);
        noPassword = intent.getIntExtra("pass",0);
        version = intent.getStringExtra("version");
        note = intent.getStringExtra("note");
        notice = intent.getStringExtra("notice");
        img = intent.getStringExtra("img");
        room_category_name = intent.getStringExtra("room_category_name");
        mobile = intent.getStringExtra("mobile");
        cover = intent.getStringExtra("cover");
        desc = intent.getStringExtra("desc");
        isAccessControl = intent.getIntExtra("isAccessControl",0);
        isLadder = intent.getIntExtra("isLadder",0);
        lock_id = intent.getIntExtra("lock_id",-1);
        isLora = intent.getStringExtra("islora");
        // A nonzero isLadder hides the public-mode button, relabels the abandon entry and opens
        // LadderSetActivity with lock_id, which is -1 when the extra is absent.
        if(isLadder !=0){
            tv_public.visibility =View.GONE
            tv_abandon.text="废弃电梯"
            fl_ladder.visibility = View.VISIBLE
            fl_ladder.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("id",lock_id!!)
                goPage(LadderSetActivity::class.java, bundle)
            }
        }
        if(isAccessControl != 0){
            tv_abandon.text="废弃门禁"
        }
        bluetooth = intent.getStringExtra("bluetooth");
        manage_id = intent.getIntExtra("manage_id",-1)
        lora_id = intent.getStringExtra("lora");
        if(!Util.isEmpty(lora_id)){
            tv_lora.text = lora_id
        }
        // For bluetooth names containing "COS" the octets are reversed. For example
        // "AA:BB:CC:DD:EE:FF" becomes "FF:EE:DD:CC:BB:AA:" in the loop, and the substring call
        // removes the trailing colon.
        mac = mac_id!!.replace("FALSE", "00");
        if(bluetooth!!.contains("COS")){
            var mac_strs = mac.split(":");
            var stringBuffer = StringBuffer()
            for (amac_strs in mac_strs.reversed()) {
                stringBuffer.append(amac_strs);
                stringBuffer.append(":");
            }
            mac =  stringBuffer.toString()
            mac = mac.substring(0, mac.length - 1);
        }
    }


    // Highlights tv_normal with white text on line_color_bb and greys the other two; setPassView
    // and setPublicView do the same for their own button, so exactly one of the three appears
    // selected.
    private fun setNormalView(){
        tv_public.textColorResource = R.color.line_color_bb;
        tv_public.backgroundResource = R.color.text_color5_f2;
        tv_pass.textColorResource = R.color.line_color_bb;
        tv_pass.backgroundResource = R.color.text_color5_f2
        tv_normal.textColorResource = R.color.white;
        tv_normal.backgroundResource = R.color.line_color_bb
    }

    private fun setPassView(){
        tv_normal.textColorResource = R.color.line_color_bb;
        tv_normal.backgroundResource = R.color.text_color5_f2;
        tv_public.textColorResource = R.color.line_color_bb;
        tv_public.backgroundResource = R.color.text_color5_f2
        tv_pass.textColorResource = R.color.white;
        tv_pass.backgroundResource = R.color.line_color_bb
    }

    private fun setPublicView(){
        tv_normal.textColorResource = R.color.line_color_bb;
        tv_normal.backgroundResource = R.color.text_color5_f2;
        tv_pass.textColorResource = R.color.line_color_bb;
        tv_pass.backgroundResource = R.color.text_color5_f2
        tv_public.textColorResource = R.color.white;
        tv_public.backgroundResource = R.color.line_color_bb
    }
    // Attaches every presenter before the first request and asks for lockInfo at once. Further
    // controls and the lockSet load depend on is_admin: nonzero shows the shared admin rows, and
    // only 1 adds the ownership, firmware, reset and abandon rows.
    override fun initView() {
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        extendView(naviView)
        presenter4.lockInfo(uid!!,manage_id!!)
        LogUtil.i("api", is_admin.toString()+" ---- "+lora_id + "   "+isAccessControl)
        if (is_admin !=0 ){
            // The Wi-Fi and remote rows appear only for admins of devices with no lora id.
            if (Util.isEmpty(lora_id)){
                fl_wifi.visibility = View.VISIBLE
                fl_wifi.setOnClickListener {
                    var bundle = Bundle()
                    bundle.putString("mac",mac_id)
                    bundle.putInt("lock",lock_id!!)
                    bundle.putString("bluetooth",bluetooth)
                    // Access control is checked before elevator, so a device flagged as both gets
                    // type "2".
                    var type = "0"
                    if (isAccessControl == 1){
                        type = "2"
                    }else if(isLadder == 1){
                        type = "5"
                    }
                    bundle.putString("type",type)
                    goPage(WifiActivity::class.java,bundle)
                }
                // The remote row appears only for plain locks, meaning neither access control nor
                // elevator.
                if (isAccessControl == 0 && isLadder == 0){
                    fl_remote.visibility =View.VISIBLE
                    fl_remote.setOnClickListener {
                        var bundle = Bundle()
                        bundle.putInt("lock",lock_id!!)
                        bundle.putString("mac",mac_id)
                        goPage(RemoteActivity::class.java,bundle)
                    }
                }

            }

        }
        if (is_admin ==1 ){
            fl_move_admin.visibility = View.VISIBLE
            fl_update_version.visibility = View.VISIBLE
            fl_resetLock.visibility = View.VISIBLE
            fl_abandon_lock.visibility = View.VISIBLE
        }
        if(is_admin != 0){
            fl_update_lock_time.visibility = View.VISIBLE
            fl1.visibility = View.VISIBLE
            fl3.visibility = View.VISIBLE
            if(isLadder == 0){
                fl2.visibility = View.VISIBLE
                fl_direct.visibility = View.VISIBLE
            }
            fl_lora.visibility =View.VISIBLE
            fl_lora.setOnClickListener {
                var intent = Intent(this,LoraActivity::class.java)
                intent.putExtra("id",lock_id!!)
                intent.putExtra("lora",tv_lora.text.toString())
                // Request code 111 is the one onActivityResult handles to refresh the lora label.
                startActivityForResult(intent,111);
            }
            // The dialog shown here stays open until a later callback, showSuccess or showError
            // closes it.
            showProgressDialog("")
            presenter4.lockSet(uid!!,mac_id!!);

        }
        tv_title.text =getString(R.string.door_lock_set)
        iv_back.setOnClickListener {
            finish()
        }

        fl_about.setOnClickListener {
            var intent = Intent(this,DeviceInfoActivity::class.java);
            var bundle = Bundle()
            if(!Util.isEmpty(note)){
                bundle.putString("note",note)
            }
            bundle.putInt("is_admin",is_admin)
            bundle.putString("notice",notice)
            bundle.putString("bluetooth",bluetooth)
            bundle.putString("img",img)
            bundle.putString("room_category_name",room_category_name)
            bundle.putString("mac_id",mac_id)
            bundle.putString("mobile",mobile)
            bundle.putInt("manage_id",manage_id!!)
            bundle.putString("cover",cover)
            bundle.putString("desc",desc)
            bundle.putInt("ladder", isLadder);
            LogUtil.i("api", "isLadder == "+isLadder)
            intent.putExtras(bundle)
            startActivityForResult(intent,Constants.REQUEST_STRING)
        }
        fl_move_admin.setOnClickListener {
            var bundle = Bundle()
            bundle.putString("mac_id",mac_id)
            goPage(MoveLockAdminActivity::class.java, bundle)
        }
        fl_abandon_lock.setOnClickListener {
            showAbandonDialog()
        }
        fl_update_version.setOnClickListener {
            var bundle = Bundle()
            bundle.putString("version",version!!)
            bundle.putString("mac",mac_id)
            bundle.putString("bluetooth",bluetooth)
            bundle.putString("model",model)
            goPage(UpdateLockVersionActivity::class.java, bundle)
        }
        fl_update_lock_time.setOnClickListener {
            var bundle = Bundle();
            bundle.putString("mac",mac_id)
            bundle.putInt("ladder",isLadder)
            bundle.putString("lora",isLora)
            goPage(LockTimeActivity::class.java, bundle)
        }
        fl_resetLock.setOnClickListener {
            resetLock()
        }
        fl_direct.setOnClickListener {
            // Toggles direction: s6 of 0 sends 1 and any other value sends 0. s6 itself changes
            // only when callback confirms type 7.
            var value = if(s6 == 0) 1 else 0
            showProgressDialog("")
            presenter4.setDirection(uid!!,mac_id!!,value)
        }
        // The mode buttons set s1 and the highlight before the server or device confirms; a failed
        // write restores the highlight from oldS1.
        tv_normal.setOnClickListener {
            s1 = 0;
            showProgressMessage("");
            setNormalView();
            presenter4.passageway(uid!!,mac_id!!,s1)
        }
        tv_pass.setOnClickListener {
            s1 = 1;
            showProgressMessage("");
            setPassView();
            presenter4.passageway(uid!!,mac_id!!,s1)
        }
        tv_public.setOnClickListener {
            s1 = 2;
            showProgressMessage("");
            setPublicView();
            presenter4.passageway(uid!!,mac_id!!,s1)
        }
        // Returns early when the new state equals s2, which is the case when showSet changes the
        // switch, so only user toggles reach the presenter.
        sw2.setOnCheckedChangeListener { buttonView, isChecked ->
             if(s2 == isChecked){
                 return@setOnCheckedChangeListener
             }
            s2 = isChecked;
            showProgressDialog("");
            presenter4.preventOpen(uid!!,mac_id!!,if(isChecked) 1 else 0)
        }
        sw4.setOnCheckedChangeListener { buttonView, isChecked ->
            if(s4 == isChecked){
                return@setOnCheckedChangeListener
            }
            s4 = isChecked;
            showProgressDialog("");
            presenter4.cardEncryption(uid!!,mac_id!!,if(isChecked) 1 else 0)
        }
        // Volume is sent only when the user lifts off the seek bar, so one drag produces a single
        // request.
        sb_volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                LogUtil.i("api", "progress === "+seekBar.progress)
                useSetVolumeApi(seekBar.progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }
        })
    }

    private fun useSetVolumeApi(volume : Int){
        showProgressDialog("");
        presenter4.setVolume(uid!!,mac_id!!,volume)
    }
    // Submitting closes the dialog before calling abandonLock2 with lock_id; abandonSuccess then
    // disconnects BLE and opens MainActivity.
    fun showAbandonDialog(){
        var dialog = Dialog(this, R.style.TransparentDialog);
        var view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_aban,null);
        var tv_submit = view.findViewById<TextView>(R.id.tv_submit)
        var tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }
        tv_submit.setOnClickListener {
            dialog.dismiss()
            showProgressDialog("");
            presenter2.abandonLock2(uid!!,lock_id!!)
        }
        dialog.setContentView(view)
        dialog.show()
    }

    // Proceeds only when uid is not 0 and mac_id is set. It registers for EventBus so the BLE
    // events that follow syncTime reach acceptEvent.
    fun updateLockTime(){
        if(uid === null || uid != 0){

            if(Util.isEmpty(mac_id)){
                return
            }
            presenter.syncTime(uid!!,mac_id!!);
            showProgressDialog(getString(R.string.sync_time));
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }
    }

    // Registers for EventBus before asking for reset commands, so events from the write started in
    // resetLock(list) are received.
    fun resetLock(){
        if(uid === null || uid != 0){
            if(Util.isEmpty(mac_id)){
                return;
            }
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
            presenter.resetLock(uid!!,mac_id!!);
            showProgressDialog(getString(R.string.reset_lock));
        }
    }

    // Sets connectType 2 and stores the time before connecting. If globalConnect returns false,
    // the time is sent later from the BLE_CONNECT_SUC branch for type 2. clickAble stays false
    // until a terminal BLE event.
    override fun syncTime(info: LockInfo) {
        if(clickAble){
            clickAble = false;
            connectType = 2;
            resetTime = info.v;
            if(MyApp.instance!!.globalConnect(mac, getLocalClassName()) && !Util.isEmpty(resetTime)){
                LogUtil.i("api","11111")
                MyApp.instance!!.resetTime(MyApp.globalLock!!.bledevice,resetTime!!);
            }
        }
    }

    override fun getTime(info: LockInfo) {

    }

    // Runs only while clickAble is true; it keeps the list in infos so the BLE_CONNECT_SUC branch
    // for type 0 can write it if the connection is not ready yet. globalLock is cleared once the
    // write is handed off.
    override fun resetLock(list: List<LockInfo>) {
        if(clickAble){
            connectType = 0;
            infos!!.clear()
            infos!!.addAll(list)
            if(MyApp.instance!!.globalConnect(mac, getLocalClassName())){
                if(infos!!.isEmpty()){

                }else{
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,
                            infos!!,
                            Constants.BLE_RESET_SUC,
                            Constants.BLE_RESET_FAIL);
                    MyApp.globalLock = null
                }
            }
        }

    }

    override fun setPassword(list: List<LockInfo>) {

    }
    override fun setSuccess() {
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }


    // Registers for events, records the type and value for the later reply, and clears result so
    // the read path starts from empty. When connected, it enables notifications and waits 300 ms
    // before writing, so the device's answer arrives as BLE_NOTIFY_DATA.
    override fun showDta(data: List<LockInfo>,type:Int,opentype:Int) {
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        isSetNotGet = type!=6
        setType = type
        openValue = opentype
        connectType = 3;
        this.infos!!.clear()
        this.infos!!.addAll(data)
        result = ""
        if(MyApp.instance!!.globalConnect(mac, getLocalClassName())){
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            Thread.sleep(300)
            if(infos!!.isEmpty()){

            }else{
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,
                        infos!!,
                        Constants.BLE_SET_SUC,
                        Constants.BLE_SET_FAIL);
            }

        }
    }

    // Applies the server's values. Any passageway other than 0 or 1 shows the public highlight,
    // and s1 is copied into oldS1 as the baseline for rollback. s2 and s4 are set before their
    // switches so the listeners return early.
    override fun showSet(device: Device) {
        s1 = device.passageway;
        oldS1 =s1;
        if(device.passageway == 0){
            setNormalView();
        }else if(device.passageway == 1){
            setPassView()
        }else{
            setPublicView()
        }
        s2 = device.prevent_open == 1;
        sw2.isChecked = s2
        s3 = device.double_auth == 1;
        s4 = device.card_encryption == 1;
        sw4.isChecked = s4
        s5 = device.volume;
        sb_volume.progress = device.volume;
        s6 = device.direction_opendoor
        if(s6 == 0){
            tv_direct.text  = getString(R.string.corotation)
        }else{
            tv_direct.text = getString(R.string.reverse)
        }
    }


    override fun doWhitImageUrl(path: String, order: Int) {

    }

    // Only a successful type-7 report changes s6 and its label; every call closes the progress
    // dialog.
    override fun callback(setType: Int, result: Int,value : Int) {
        // type 7: door opening direction
        if(setType == 7 && result ==1 ){
            s6 = value
            if(value == 0){
                tv_direct.text  = getString(R.string.corotation)
            }else{
                tv_direct.text = getString(R.string.reverse)
            }
        }
        cancelProgressDialog()

    }

    // Closes any open progress dialog and shows the message as a toast.
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    }

    override fun setUpdateSuccess() {
        TODO("Not yet implemented")
    }

    // Closes the dialog and opens MainActivity after a 300 ms pause.
    override fun resetSucceed() {
        cancelProgressDialog();
        Thread.sleep(300)
        goPage(MainActivity::class.java)
    }

    // For a read (type 6) it closes the dialog and reloads lockInfo. Otherwise it toasts and
    // closes the dialog after 2000 ms, posted on tv_title.
    override fun showSuccess(msg: String) {
        result = ""
        dataCount = 0
        if(setType == 6){
            cancelProgressDialog()
            presenter4.lockInfo(uid!!,manage_id!!)
        }else{
            Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
            tv_title.postDelayed({ cancelProgressDialog() }, 2000)
        }

    }

    override fun abandonSuccess() {
        cancelProgressDialog();
        MyApp.instance!!.disConnectBle()
        goPage(MainActivity::class.java)
    }
    // Events whose className is set but names a different screen are dropped after closing the
    // dialog; events with an empty className are processed here.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        var json : String = GsonUtils.toJson(notify)
        if (!Util.isEmpty(notify.className)){
            if (notify.className != getLocalClassName()){
                cancelProgressDialog()
                LogUtil.i("api", "数据来自上一个界面 , className = "+ notify.className+ " notify == "+json);
                return
            }
        }
        when (notify.type) {
            // Bluetooth is available, so scanning starts for the derived mac under this screen's
            // name.
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, getLocalClassName());
            }
            Constants.BLE_UNSPPORTS -> {
                val toast = Toast.makeText(this, getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT)
                toast.show()
                clickAble = true
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> {
                if (isSet){
                    val toast = Toast.makeText(this, getString(R.string.davice_not_find), Toast.LENGTH_SHORT)
                    toast.show()
                }else{
                    isSet = true
                }
                clickAble = true
                cancelProgressDialog()
            }
            // Stops scanning before connecting to the found device, and coonecting stays true
            // until a connect result arrives.
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                coonecting = true
                MyApp.instance!!.connectBle(notify.device!!, getLocalClassName())
            }
            // Enables notifications and waits 300 ms before writing, then writes whatever the last
            // callback prepared according to connectType. Empty infos or an empty resetTime write
            // nothing.
            Constants.BLE_CONNECT_SUC -> {
                coonecting = false
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                Thread.sleep(300)
                 when(connectType){
                     0 -> {
                         if (infos!!.isEmpty()) {
                         }else{
                             MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,
                                     infos!!,
                                     Constants.BLE_RESET_SUC,
                                     Constants.BLE_RESET_FAIL);
                             MyApp.globalLock = null;
                         }
                     }
                     1 -> {
                         if (infos!!.isEmpty()) {

                         }else{
                             MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,
                                     infos!!,
                                     Constants.BLE_ADD_PSWD_SUC,
                                     Constants.BLE_ADD_PSWD_FAIL);
                             showProgressDialog( "连接成功，开始设置管理员密码,请不要离开当前页面")
                         }
                     }
                     2 -> {
                         if(Util.isEmpty(resetTime)){

                         }else{
                             MyApp.instance!!.resetTime(MyApp.globalLock!!.bledevice,resetTime!!)
                         }
                     }
                     3 -> {
                         if (infos!!.isEmpty()) {

                         }else{
                             MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,
                                     infos!!,
                                     Constants.BLE_SET_SUC,
                                     Constants.BLE_SET_FAIL);
                         }

                     }
                 }
            }
            Constants.BLE_CONNECT_FAIL -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_DISCON -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            // Leaves the dialog open and sets isResetSuccess, so the next notify packet is read as
            // the reset reply in BLE_NOTIFY_DATA.
            Constants.BLE_RESET_SUC -> {
                coonecting = false
                clickAble = true
                isResetSuccess = true
                notify.currentPro
                notify.totalPro
                paramater =null
            }
            Constants.BLE_RESET_FAIL -> {
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            Constants.BLE_SET_SUC ->{

            }
            // For writes, a type-1 failure puts the highlight back to oldS1, and the failure is
            // reported with result 0; for reads only the dialog is closed.
            Constants.BLE_SET_FAIL -> {
                coonecting = false
                clickAble = true
                if(setType == 6){
                    cancelProgressDialog()

                }else{
                    when(setType){
                        1 ->{
                            when(oldS1){
                                0 -> {
                                    setNormalView()
                                }
                                1 -> {
                                    setPassView()
                                }
                                else ->{
                                    setPublicView()
                                }
                            }
                        }
                    }
                    presenter4.setCallBack(uid!!,mac_id!!,setType,0,openValue)
                }
            }
            // Clears resetTime so a later connect with connectType 2 sends nothing.
            Constants.BLE_RESETTIME_SUC -> {
                coonecting = false
                clickAble = true
                resetTime = null
                cancelProgressDialog()
            }
            Constants.BLE_RESETTIME_FAIL ->{
                coonecting = false
                clickAble = true
                cancelProgressDialog()
            }
            // Each packet is converted to hex. A pending reset reply takes priority; otherwise
            // isSetNotGet decides between a write acknowledgement and a packet of read data.
            Constants.BLE_NOTIFY_DATA -> {
                var data : ByteArray = notify!!.byteData!!;
                var ble = ByteTool.bytesToHex(data!!);
                isDataShow = true;
                dataCount ++

                LogUtil.i("api","ble = "+ble+" "+ble.length+" --"+isResetSuccess+" --"+dataCount)
                if(!isResetSuccess){
                    if(isSetNotGet){
                        // A reply equal to this fixed hex string counts as success: it reports
                        // result 1, makes openValue the new oldS1 and reloads settings with
                        // lockSet. Any other reply is treated like BLE_SET_FAIL.
                        if("4c000b020a0103020067a9" == ble){
                            result = ""
                            dataCount = 0
                            coonecting = false
                            clickAble = true
                            LogUtil.i("api","st === "+setType+" v === "+openValue)
                            oldS1 = openValue!!;
                            presenter4.setCallBack(uid!!,mac_id!!,setType,1,openValue)
                            paramater = null
                            presenter4.lockSet(uid!!,mac_id!!);
                        }else{
                            coonecting = false
                            clickAble = true
                            if(setType == 6){
                                cancelProgressDialog()
                            }else{
                                when(setType){
                                    1 ->{
                                        when(oldS1){
                                            0 -> {
                                                setNormalView()
                                            }
                                            1 -> {
                                                setPassView()
                                            }
                                            else ->{
                                                setPublicView()
                                            }
                                        }
                                    }
                                }
                                presenter4.setCallBack(uid!!,mac_id!!,setType,0,openValue)
                            }
                        }
                    }else{
                        // Read replies come in several packets, and each one is appended to
                        // result. When dataCount reaches 3 the joined hex is parsed and every
                        // value in mapStr is uploaded. For example, packets 1 and 2 only append,
                        // and packet 3 appends and then parses. Later packets only append.
                        if(dataCount == 3){
                            result = result+ByteTool.bytesToHex(notify!!.byteData!!)
                            var data : BleData = ProtocalUtils.parse16ToObject(result)
                            LogUtil.i("api","ble = "+data)
                            var mapStr = data.mapStr!!;
                            for (entry in mapStr.entries) {
                                LogUtil.i("api", "value = " + entry.value+"")
                                LogUtil.i("api", "key = " + entry.key+"")
                                var value = entry.value;
                                presenter4.uploadLockData(uid!!,mac_id!!,lock_id!!,value!!);
                            }
                        }else{
                            result = result+ByteTool.bytesToHex(notify!!.byteData!!)
                        }
                    }

                }else{
                    // The flag is consumed by the first packet. A match with the same fixed reply
                    // reports the reset to the server and disconnects every BLE device; a mismatch
                    // toasts and closes the dialog.
                    isResetSuccess = false
                    if("4c000b020a0103020067a9" == ble){
                        presenter.resetCallback(uid!!,mac_id!!)
                        BleManager.getInstance().disconnectAllDevice();

                    }else{
                        Toast.makeText(this, "恢复出厂失败，请确认是否已经是恢复出厂状态了", Toast.LENGTH_SHORT).show()
                        cancelProgressDialog()
                    }
                }
            }
            // Clears the accumulated hex and packet count so each read starts counting from zero.
            Constants.BLE_NOTIFY_SUC -> {
                result = ""
                dataCount = 0
            }
            else -> {

            }
        }
    }

    // Asks for the admin password. A non-empty value is sent with version and "1", an empty value
    // only shows a toast, and the dialog closes either way.
    fun showEditDialog() {
        var builder = AlertDialog.Builder(this, R.style.TransparentDialog)
        var dialog: AlertDialog = builder.create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_notice, null)
        var fl_cancel = view.findViewById<FrameLayout>(R.id.fl_cancel)
        var fl_sure = view.findViewById<FrameLayout>(R.id.fl_sure)
        var tv_content = view.findViewById<TextView>(R.id.tv_content)
        tv_content.text = "请输入管理员密码"
        var et_name = view.findViewById<EditText>(R.id.et_name)
        et_name.visibility =View.VISIBLE
        fl_cancel.setOnClickListener {
            dialog.dismiss();
        }

        fl_sure.setOnClickListener {
            var value = et_name.text.toString();
            if(!Util.isEmpty(value)){
                presenter1.setPassWord(uid!!,mac_id!!,version!!.toString(),"1",value)
            }else{
                Toast.makeText(this, "密码为空", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss();
        }
        dialog.setView(view)
        dialog.show()
    }

    // Unregisters on every pause, so Notify events are not delivered to this screen until a method
    // that starts BLE work registers it again.
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Only request code 111 with RESULT_OK is handled, and the lora label is set from the returned
    // "lora" extra.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK && requestCode ==111){
            var lora = data!!.getStringExtra("lora");
            tv_lora.text = lora
        }
    }
}
