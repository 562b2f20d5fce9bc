/*
 * Adds a hand entry to a lock over Bluetooth. The user picks permanent or time-limited validity
 * and types a remark, and the HandPresenter posts this to the server. The server returns LockInfo
 * payloads and an id, and the activity then registers on EventBus and brings up the BLE link
 * through MyApp. Once notifications are enabled it writes the payloads to the device. Reply frames
 * from BLE_NOTIFY_DATA events are reassembled in result: key 1D00 closes the screen, while any
 * other key, or no answer within 15 s, asks the server to remove the entry by addId.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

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
import com.soltevel.coslock.mvp.presenter.HandPresenter
import com.soltevel.coslock.mvp.view.FaceView
import com.soltevel.coslock.mvp.view.HandView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddHandActivity : BaseActivity(),HandView.View,FaceView.View {
    /**
     * Set only by a reply frame whose key is 1D00; the delayed timeout reads it to skip removal.
     */
    var isAddSuccess:Boolean = false
    /**
     * Set when a failure frame has already requested removal, so the timeout does not send a
     * second removal.
     */
    private var isHandRemoved:Boolean = false
    /**
     * The caller must supply the "mac" extra, because later uses assert it is non-null with !!.
     */
    private var mac_id: String? = ""
    private var manage_id:Int = 0
    private var uid:Int = 0
    var isNotify: Boolean = false
    //false  永久  true 指定
    private var isTime:Boolean = false
    /**
     * Id returned by the server in addHand; both failure paths pass it to deleteHandByBlueNotify.
     */
    var addId:Int = 0


    override fun getLayoutId(): Int {
       return R.layout.activity_add_hand
    }
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        manage_id = intent.getIntExtra("id",0)
        LogUtil.i("api","mac == "+mac_id+",id == "+manage_id)
    }
    override fun initView() {
        extendView(findViewById(R.id.naviView))
        val root:LinearLayout = findViewById(R.id.root)
        root.setBackgroundColor(Color.parseColor("#00000000"))
        // Uses the Chinese literal when Util.isChinese is true, otherwise the string resource.
        findViewById<TextView>(R.id.tv_tittle).text = if (Util.isChinese(this)) "添加掌静脉" else getString(R.string.add)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        // Falls back to 0 when no user id is stored.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        // Both presenters are attached here, before any click handler can reach presenter.addHand.
        presenter.attachView(this)
        presenter2.attachView(this)
        findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                //有效期
                isTime = true
                findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
                // Defaults are now and now + 86,400,000 ms (1000*60*60*24, one day), both
                // formatted with mode 8.
                start = Util.getFormatDate(Date(),8)
                end = Util.getFormatDate(System.currentTimeMillis()+1000*60*60*24,8)
                findViewById<TextView>(R.id.tv_from).text = start
                findViewById<TextView>(R.id.tv_to).text = end
                // Turning the switch on again installs fresh listeners, which replace the previous
                // ones. The picker writes into the TextView, and onPick copies its int and text.
                findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
                    Util.onHourMimuteTimePickerWithListener(this,findViewById(R.id.tv_from),start,object : Util.CallbackListener{
                        override fun onPick(time: Int) {
                            starTime = time
                            start = findViewById<TextView>(R.id.tv_from).text.toString()
                        }
                    })
                }
                findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
                    Util.onHourMimuteTimePickerWithListener(this,findViewById(R.id.tv_to),end,object : Util.CallbackListener{
                        override fun onPick(time: Int) {
                            endTime = time
                            end = findViewById<TextView>(R.id.tv_to).text.toString()
                        }
                    })
                }
            }else{
                // start and end keep their old values, but tv_next ignores them while isTime is
                // false.
                isTime = false
                //永久
                findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
                findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if(isTime){
                start = findViewById<TextView>(R.id.tv_from).text.toString()
                end = findViewById<TextView>(R.id.tv_to).text.toString()
                // Re-parsing the displayed text overwrites whatever onPick stored in starTime and
                // endTime, so the text is what gets sent.
                starTime = Util.String2Integer(start,8)
                endTime = Util.String2Integer(end,8)
            }else{
                // Zero for both times marks a permanent entry.
                starTime = 0
                endTime = 0
            }
            val pwd:String = findViewById<EditText>(R.id.et_pwd).text.toString()
            // An empty remark stops here, before any progress dialog or request.
            if (Util.isEmpty(pwd)) {
                Toast.makeText(this,"请先输入备注",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            LogUtil.i("api","s=="+starTime+"  e == "+endTime)

           // This dialog is dismissed by showError, by the last BLE_ADD_FIN_SUC part, or by
           // BLE_CONNECT_DISCON.
           showProgressMessage("")
            presenter.addHand(uid,mac_id!!,manage_id,starTime,endTime,pwd)
        }

    }


     /**
      * Integer times sent to addHand; start and end hold the matching display strings.
      */
     var starTime:Int = 0
     var endTime:Int = 0
     var start:String = ""
     var end:String = ""
     /**
      * Unregistering here means BLE events arriving while the screen is stopped are not received;
      * addHand registers again.
      */
     override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
    /**
     * Server success callback. infoList must be filled before BLE_NOTIFY_SUC arrives, because that
     * handler writes whatever infoList holds.
     */
    override fun addHand(list: List<LockInfo>,addId:Int) {
        infoList.clear()
        infoList.addAll(list)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        this.addId = addId
        // When globalConnect returns true, notification setup is requested at once. Otherwise the
        // BLE_* events below (scan, connect, BLE_CONNECT_SUC) lead to notifyData.
        if(MyApp.instance!!.globalConnect(mac_id!!, localClassName)){
            MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
        }
        //超过15s 设置失败
        val tittle:TextView = findViewById(R.id.tv_tittle)
        // If no success frame arrives within 15 s, the same removal runs, unless a failure frame
        // already removed it. It reads this.addId, so addId must be set before this is posted.
        tittle.postDelayed( {
            // Both flags are checked so that success or an earlier removal suppresses the
            // timeout's own removal and failure display.
            if(!isAddSuccess && !isHandRemoved) {
                presenter.deleteHandByBlueNotify(uid,this.addId,"remove")
                val hand:ImageView = findViewById(R.id.iv_hand)
                hand.setImageResource(R.drawable.tab1_denied)
                val status:TextView = findViewById(R.id.tv_status)
                status.text = "添加失败"
            }
        },15*1000L)
    }

    override fun showHandList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }

    override fun showFaceList(list: BaseList<FaceBean>) {
        TODO("Not yet implemented")
    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: List<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    override fun addFace(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Closes the screen once the presenter reports success.
     */
    override fun notifySuccess() {
        finish()
        
    }

    override fun addOrDeletePwd(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun showDecryptResult(result: String) {
    }
    override fun showAddFaceId(addFaceId: Int) {
        TODO("Not yet implemented")
    }
    /**
     * Swaps the first panel for the second; called once the device reports the last part of the
     * write.
     */
    fun setNormalView(){
        findViewById<LinearLayout>(R.id.ll_first).visibility   = View.GONE
        findViewById<RelativeLayout>(R.id.rl_second).visibility = View.VISIBLE
    }

    override fun showSuccess(msg: String) {
    }
    /**
     * Shows the message as a toast and also dismisses the progress dialog opened in tv_next.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }
    /**
     * 40 hex characters, which is 20 bytes; a chunk shorter than this is treated as the end of a
     * frame.
     */
    var dataLength = 40
    /**
     * Hex text of the frame being reassembled across BLE_NOTIFY_DATA events.
     */
    var result:String = ""
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // The JSON string produced here is not used.
        GsonUtils.toJson(notify)
        // Handles events with no className or with this activity's class name; events addressed to
        // other screens are ignored.
        if(  Util.isEmpty(  notify.className )  || notify.className == localClassName ){
            when (notify.type) {
                Constants.BLE_SPPORT -> {
                    MyApp.instance!!.startScanBle(mac_id!!, localClassName)
                }
                Constants.BLE_UNSPPORTS -> {
                    showBleWorngDialog2(true)
                }
                Constants.BLE_SCAN_FAIL -> {
                    showBleWorngDialog2(true)
                }
                Constants.BLE_SCAN_SUCCESS -> {
                    MyApp.instance!!.cancelScanBle()
                    MyApp.instance!!.connectBle(notify.device!!, localClassName)
                }
                Constants.BLE_CONNECT_SUC -> {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
                }
                Constants.BLE_CONNECT_FAIL -> {
                    showBleWorngDialog2(true)
                }
                Constants.BLE_ADD_FIN_SUC -> {
                    // The write arrives in parts; only the part where currentPro equals totalPro
                    // ends the progress state.
                    if(notify.currentPro == notify.totalPro ){
                        cancelProgressDialog()
                        setNormalView()
                    }
                }
                Constants.BLE_ADD_FIN_FAIL -> {
                    showBleWorngDialog2(true)
                }
                // A dropped link closes the screen, so the 15 s timeout then acts on a finishing
                // activity.
                Constants.BLE_CONNECT_DISCON -> {
                    cancelProgressDialog()
                    finish()
                }
                Constants.BLE_NOTIFY_FAIL -> {
                    showBleWorngDialog2(true)
                }
                Constants.BLE_NOTIFY_SUC -> {
                    isNotify = true
                    // infoList is cleared after the write, so a repeated BLE_NOTIFY_SUC does not
                    // resend the payloads. The main thread pauses 200 ms before writing.
                    if(infoList.isNotEmpty()) {
                        Thread.sleep(200)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice,infoList, Constants.BLE_ADD_FIN_SUC, Constants.BLE_ADD_FIN_FAIL)
                        infoList.clear()
                    }
                }
                Constants.BLE_NOTIFY_DATA->{
                    var receiveData = notify.byteData!!
                    var msg:String = ByteTool.bytesToHex(receiveData)
                    // Example: an 11-byte chunk gives 22 hex characters, which is under 40, so it
                    // is appended and checked. A 20-byte chunk gives 40 characters, goes to the
                    // else branch and waits for more data.
                    if(msg.length < dataLength) {
                            result += ByteTool.bytesToHex(receiveData)
                        LogUtil.i("api","resut = "+result)
                            // This exact frame is cleared and ignored, without any add or remove
                            // decision.
                            if( result == "4c000b020a0103020067a9" ){
                                result = ""
                                return
                            }
                    // Any frame whose total length is not 22 hex characters (11 bytes) is dropped.
                    // Example: a 40-character chunk plus a 5-byte chunk gives 50 characters, so it
                    // is discarded.
                    if (result.length != 22 ) {
                        result = ""
                        return
                    }
                        LogUtil.i("api","result === "+result)
                            // Hex chars 14..17 are the key and value of the frame's one
                            // attribute (bytes 5 and 6 are its count and length). Uppercasing makes
                            // the comparison with "1D00" independent of the case bytesToHex
                            // produces.
                            var deleteId = result.substring(14,18).uppercase()
                            if (deleteId == "1D00"){
                                //添加成功
                                isAddSuccess = true
                                finish()
                            }else{
                                // Any key other than 1D00 removes the entry on the server by
                                // addId. The flag then stops the timeout from removing it again.
                                presenter.deleteHandByBlueNotify(uid,addId,"remove")
                                isHandRemoved = true

                                val hand:ImageView = findViewById(R.id.iv_hand)
                                hand.setImageResource(R.drawable.tab1_denied)
                               val status:TextView = findViewById(R.id.tv_status)
                                 status.text = "添加失败"

                            }
                    } else {
                            // Full-length chunks are only buffered; the next shorter chunk
                            // completes the frame.
                            result += msg
                    }
                }
            }
        }
    }

    /**
     * Payloads from the server, held until notifications are enabled and then written once.
     */
    private var infoList:ArrayList<LockInfo> = arrayListOf()

    /**
     * Both presenters are created lazily, on first access in initView.
     */
    private val presenter :HandPresenter by lazy { HandPresenter() }
    private val presenter2 :FacePresenter by lazy { FacePresenter() }
}
