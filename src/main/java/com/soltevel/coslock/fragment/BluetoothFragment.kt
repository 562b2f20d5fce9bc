/*
 * Drives the unlock screen hosted by BluetoothActivity, acting as the view for four presenters
 * whose results come back through the override callbacks. A tap on the unlock button asks the
 * activity to unlock. A long press, or the remote button, starts a remote unlock; the success
 * callback then goes to tcpCheck, which opens or reuses a TcpClient2, and its handler ends in
 * remoteSuccess or remoteFail, with a 30-second timer as fallback. isRemoteAble blocks a second
 * remote request while one is pending, and outFlag makes late callbacks return once the view is
 * gone. Floor data flows showUserInfo → getLadder → showLadderList → notifyLadderAdapter, so
 * auFloor is set before the list is built.
 */
package com.soltevel.coslock.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.adapter.ItemAdapter2
import com.soltevel.coslock.adapter.LadderControlAdapter
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.ItemBean
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.LadderControlHolder
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.mvp.presenter.GatewayPresenter
import com.soltevel.coslock.mvp.presenter.LadderPresenter
import com.soltevel.coslock.mvp.presenter.LockSettingPresenter
import com.soltevel.coslock.mvp.presenter.UpdateUserPresenter
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.mvp.view.UpdateUserView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util
import com.androidquery.AQuery
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlinx.android.synthetic.main.fragment_bluetooth.*

class BluetoothFragment:BaseFragment() ,LockSettingView.View, GatewayView.View,LadderView.View,
    UpdateUserView.View{
    var mImagePoster: ImageView?=null
    // Set in initView; most methods dereference it with !!, so calling them before initView
    // throws.
    var mActivity: BluetoothActivity?=null
    var mRoot:LinearLayout?=null
    var adapter:ItemAdapter2?=null
    var animation:Animation?=null
    // False from starOpen until endOpen, while the spinner on iv_load is running.
    var enablaClick=true
    // Created on the first tcpCheck and reused afterwards; released in onPause, remoteSuccess and
    // remoteFail.
    var mTcpClient: TcpClient2?=null
    var mac:String?=""
    // Set in onDestroyView so remote callbacks and the timeout arriving later return before
    // touching views.
    var outFlag=false
    var ladderAdapter:LadderControlAdapter?=null
    // This same list instance is handed to LadderControlAdapter, so it is cleared and refilled in
    // place and the adapter only needs notifyDataSetChanged.
    var ladderList:ArrayList<LadderControlHolder>?=ArrayList<LadderControlHolder>()
    private val TAG="api"
    // Comma-separated 1-based floor numbers from UserBean.floor; stays empty until showUserInfo
    // receives a non-null floor.
    var auFloor=""
    var isReady=false
    // Last battery state passed to showElc, kept so showElc() can redraw it after a refresh
    // animation or on pause.
    var elcBean:ElcBean?=null
    // Set when showRemoteSuccess gets type 2; remoteSuccess consumes it by requesting
    // loraUpdateLog once.
    var isLoraOpenRemote=false
    var mAQuery: AQuery?=null


    // Presenters are created on first access through the getters below, and initView attaches this
    // fragment to each of them.
    private val presenterDelegate by lazy { LockSettingPresenter() }
    private val presenter2Delegate by lazy { GatewayPresenter() }
    private val presenter3Delegate by lazy { LadderPresenter() }
    private val presenter4Delegate by lazy { UpdateUserPresenter() }


    override fun getLayoutId(): Int = R.layout.fragment_bluetooth


    companion object {
        /**
         * The bundle is empty; the screen reads its data from the hosting BluetoothActivity, not
         * from arguments.
         */
        fun getInstance(): BluetoothFragment {
            val fragment = BluetoothFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
    fun getPresenter(): LockSettingPresenter = presenterDelegate
    fun getPresenter2(): GatewayPresenter = presenter2Delegate
    fun getPresenter3(): LadderPresenter = presenter3Delegate
    fun getPresenter4(): UpdateUserPresenter = presenter4Delegate


    /**
     * 初始化视图
     */

    override fun initView() {
        // Views are attached first so that presenter callbacks triggered by the calls below have a
        // view to report to.
        getPresenter().attachView(this)
        getPresenter2().attachView(this)
        getPresenter3().attachView(this)
        getPresenter4().attachView(this)
        mActivity=requireActivity() as BluetoothActivity?
        // The views are bound by now, so getShowInfo may fill them.
        isReady=true
        mActivity!!.getInfo()
        // Lock mode, with isLadder 0: the unlock button pulses and gets tap and long-press
        // handlers. In ladder mode showLadder hides the button instead.
        if (mActivity!!.isLadder==0){
            animation = AnimationUtils.loadAnimation(requireContext(), R.anim.open)//第二个参数需要的是资源id，通过R文件找到id值
            iv_open.startAnimation(animation)

            // LoRa locks use remoteByLora and gateway-backed access control uses remoteByGateway;
            // both mark a remote request as pending. Otherwise the handler returns false, so the
            // long press is not consumed.
            iv_open.setOnLongClickListener {
                LogUtil.i(TAG,"type === "+mActivity!!.isLoraType)
                if (mActivity!!.isLoraType!=0){
                    isRemoteAble=false
                    getPresenter2().remoteByLora(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.device!!.mac_id,2)
                    showOpen()
                }else{
                    if ((requireActivity() as BluetoothActivity).isAccessControl==1){
                        isRemoteAble=false
                        showOpen()
                        getPresenter2().remoteByGateway(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.device!!.mac_id,1)
                    }else{

                       return@setOnLongClickListener false
                    }

                }
               return@setOnLongClickListener true

            }


            // Taps within 5 seconds of the last accepted one are ignored. lastClick starts at 0,
            // so the first tap always passes. A tap at 10000 ms followed by one at 13000 ms
            // ignores the second (3000 < 5000); one at 15500 ms is accepted.
            iv_open.setOnClickListener {
                var n=System.currentTimeMillis()
                LogUtil.i(TAG,"n === "+n+" l === "+lastClick)
                if (n-lastClick>5000){
                    lastClick=n
                    (requireActivity() as BluetoothActivity).openLock()
                }
            }

        }

        // Asks the presenter to update the lock; setUpdateSuccess, the success callback, switches
        // the icon with showRefresh(true).
        iv_refresh.setOnClickListener {
            getPresenter().update(mActivity!!.uid,mActivity!!.deviceInfo!!.lock_id ,1)
        }

    }
    

    // INVISIBLE, unlike GONE, keeps the icon's space, so the layout does not shift when Bluetooth
    // toggles.
    fun showBluetooth(isOn:Boolean){
        if (isOn){
            iv_bluetooth.visibility=View.VISIBLE
        }else{
            iv_bluetooth.visibility=View.INVISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops any open remote-unlock connection, and redraws the battery so a running refresh
        // rotation on iv_bat stops.
        if (mTcpClient!=null){
            mTcpClient!!.release()
        }
        showElc()
    }

    fun showElc(){

        // Always stops the animation; the icon is redrawn only when a state has been stored.
        iv_bat.clearAnimation()
        if (elcBean!=null){
            var bat=elcBean!!.battery
            var type=elcBean!!.type
            showElc(bat,type,elcBean!!.isOnLine)
        }
    }

    // Any result other than tab1_denied plays gif_open in iv_open, skipping the memory cache so a
    // new load is made each time. The listener returns false in both cases, so Glide still sets
    // the image itself. b clears the pulse: remoteSuccess passes right with false, and remoteFail
    // passes tab1_denied with true.
    fun refresh(r:Int,b:Boolean){
        if (r!=R.drawable.tab1_denied){
            var options =RequestOptions().skipMemoryCache(true)
            Glide.with(this).asGif().apply(options ).load(R.mipmap.gif_open).listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            }).into(iv_open)

        }
        if (b){
            iv_open.clearAnimation()
        }

    }



    fun getLadder(){
        //获取楼层
        getPresenter3().getLadderList(mActivity!!.uid,mActivity!!.lock_id)
    }

    // Loads the manager's user info; showUserInfo stores its floors and then fetches the floor
    // list.
    fun getAdmin0UserInfo(){
         getPresenter4().getUserInfo(mActivity!!.uid,mActivity!!.manage_id)

    }
    // The first call builds the adapter with a 4-column grid and the activity handles item taps by
    // type. Later calls only redraw, so the adapter keeps showing the list it was built with.
    fun setItem(itemList:ArrayList<ItemBean>){
        if (adapter==null){
            adapter= ItemAdapter2(requireActivity(),itemList)
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(requireActivity(), 4, RecyclerView.VERTICAL, false)

            with(adapter!!){
                listener = (object :ItemAdapter2.ItemClickListener{
                    override fun onClick(type: Int) {
                        (requireActivity() as BluetoothActivity).dealAct(type)
                    }
                })

            }
        }else{
            adapter!!.notifyDataSetChanged()

        }


    }


    fun showLadder(){
        // Ladder mode has no single unlock button, so both the button and its spinner are removed;
        // long-press remote calling is offered only when isAccessControlOnline is 1.
        iv_open.visibility=View.GONE
        iv_load.visibility=View.GONE
        if (mActivity!!.isAccessControlOnline==1){
            tv_hint.text="点击楼层呼叫梯控，长按远程呼叫"
        }else{
            tv_hint.text="点击楼层呼叫梯控"
        }

    }

    // Marks the floor as chosen or not from the call result and stops its spinner; position must
    // be a valid index of ladderList.
    fun updateLadder(position:Int,isSuccess:Boolean){
        cancelProgressDialog()
        ladderList!![position].isChoose=isSuccess
        ladderAdapter!!.endLoading(position)


        if (mActivity!!.isAccessControlOnline==1){
            tv_hint.text="点击楼层呼叫梯控，长按远程呼叫"
        }else{
            tv_hint.text="点击楼层呼叫梯控"
        }
    }

    private fun notifyLadderAdapter(){
        rv_ladder.visibility=View.VISIBLE

        // The adapter and its listener are built once; later floor lists reuse them through
        // ladderList.
        if (ladderAdapter==null){


            ladderAdapter= LadderControlAdapter(requireActivity(),ladderList!!)
            with(ladderAdapter!!){
                setListener(object:LadderControlAdapter.LadderChooseListener{
                    override fun onLongClick(position: Int) {

                        // When access control is online, a long press calls the floor remotely
                        // with its 1-based number, so position 2 sends "3". Offline, it falls back
                        // to the same local openLock as a tap. Out-of-range positions are ignored.
                        if (mActivity!!.isAccessControlOnline==1){
                            if (position in 0..(ladderList!!.size-1)){
                                mActivity!!.chooseLadder=position
                                mActivity!!.ladderOptType=BluetoothActivity.OptType.LADDER_OPEN
                                ladderAdapter!!.showLoading(position)
                                mActivity!!.openLockFloor2(""+(position+1))
                            }

                        }else{
                            if (position in 0..(ladderList!!.size-1)){
                                mActivity!!.chooseLadder=position
                                mActivity!!.ladderOptType=BluetoothActivity.OptType.LADDER_OPEN
                                ladderAdapter!!.showLoading(position)
                                (requireActivity() as BluetoothActivity).openLock()
                            }

                        }
                    }
                    /*
                    * 梯控列表点击打开梯控
                    * */
                    override fun onChoose(position: Int) {
                        // A tap records the floor and the LADDER_OPEN operation on the activity
                        // before openLock, which lets the activity tell which floor the unlock is
                        // for.
                        if (position in 0..(ladderList!!.size-1)){
                            mActivity!!.chooseLadder=position
                            mActivity!!.ladderOptType=BluetoothActivity.OptType.LADDER_OPEN
                            ladderAdapter!!.showLoading(position)
                            (requireActivity() as BluetoothActivity).openLock()
                        }

                    }

                })




            }

            rv_ladder.adapter = ladderAdapter
            rv_ladder.layoutManager = GridLayoutManager(requireActivity(), 4)
        }else{
            ladderAdapter!!.notifyDataSetChanged()
        }


    }


     fun setHint(hint:String){
        tv_hint.text=hint
    }


    // Blocks clicks, stops the pulse and shows the spinner view, returning the rotate animation
    // for the caller to start.
    private fun starOpen():Animation{
        enablaClick=false

        iv_open.clearAnimation()
        iv_load.visibility=View.VISIBLE
        return  AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate)//第二个参数需要的是资源id，通过R文件找到id值
    }

     fun endOpen(){
        enablaClick=true
        iv_load.clearAnimation()
        iv_load.visibility=View.INVISIBLE
    }
     fun showOpen(){
         // In ladder mode only the hint changes; in lock mode the spinner starts on iv_load.
         if (mActivity!!.isLadder==1){

             var s=getString(R.string.call_ladder)
             setHint(s)
         }else{
             iv_load.startAnimation(starOpen())
         }


    }

    private fun loraUpdateLog(){
        getPresenter2().loraUpdateLog(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.device!!.mac_id)
    }

    fun remoteSuccess() {
        // Results arriving after onDestroyView are dropped here, before any view is touched.
        if (outFlag){
            return
        }
        // Setting this back to true also keeps the pending 30-second timeout from reporting
        // failure.
        isRemoteAble=true
        endOpen()
        refresh(R.drawable.right,false)
        if (isLoraOpenRemote){
            isLoraOpenRemote=false
            getPresenter2().loraUpdateLog(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.device!!.mac_id)
        }
        if (mActivity!!.isGatewayType!=0){
            iv_remote.visibility=View.VISIBLE//初始化远程开锁按钮
        }
        // Reached through the TcpClient2 handler, so the client exists here; the connection is
        // dropped after each result.
        mTcpClient!!.release()
    }


    // Also called by the timeout in remoteConnect when no result came back in 30 seconds.
    fun remoteFail() {
        if (outFlag){
            return
        }
        isRemoteAble=true
        endOpen()
        refresh(R.drawable.tab1_denied,true)
        if (mActivity!!.isGatewayType!=0){
            iv_remote.visibility=View.VISIBLE//初始化远程开锁按钮
        }
        mActivity!!.showPriDialog(4)
        mTcpClient!!.release()
    }

    // Time of the last accepted tap on the unlock button, in epoch milliseconds.
    var lastClick:Long=0

    // False while a remote unlock is pending; remoteSuccess, remoteFail and showError set it back
    // to true.
    var isRemoteAble=true
    // Incremented for each remote request so only the newest request's timer can report a failure.
    private var remoteSeq=0
     // The prefix is chosen by isWifi: 0 gives "2_", 1 gives "4_", anything else "5_", followed by
     // the lock id; isWifi 1 with lock id "88" sends "4_88". A closed connection is opened with
     // the data, an open one is reused.
     fun remoteConnect(isWifi:Int) {
         var state=""
         when (isWifi) {
            0 -> {
                state="2_"
            }
             1 -> {
                 state="4_"
             }
             else -> {
                 state="5_"
             }

         }

        LogUtil.i("TcpClient2","isconnect == "+mTcpClient!!.connectStatus)
        if (!mTcpClient!!.connectStatus) {
            mTcpClient!!.connectServerAndSendData(state + mActivity!!.deviceInfo!!.lock_id)//向服务器发送数据
        } else {

            mTcpClient!!.sendData(state + mActivity!!.deviceInfo!!.lock_id)
        }
        // Runs 30 s after the request. It reports failure only if this is still the latest request
        // and isRemoteAble is still false, meaning no result came back in that time. remoteSuccess and remoteFail set it to true,
        // so the timer does nothing once a result has arrived.
        val seq=++remoteSeq
        // With two requests in a row, numbered 1 and 2, the first timer finds remoteSeq at 2 and
        // does nothing.
        iv_open.postDelayed({//发起远程开锁30秒后，没有进行远程失败回调，则默认远程失败
            if (!isRemoteAble && seq==remoteSeq){
                remoteFail()
            }


        },30*1000L)
    }

    // Runs on every onResume, so the remote-button listener is set again each time; the button
    // hides while a request is pending and reappears on success, failure or error.
    fun showGateway(){
        if (mActivity!!.isLoraType != 0) {
            iv_lora.visibility = View.VISIBLE
        }

        if (mActivity!!.isGatewayType != 0) {
            iv_remote.visibility = View.VISIBLE//初始化远程开锁按钮
            iv_remote.setOnClickListener {
                if (!isRemoteAble){
                    return@setOnClickListener
                }
                isRemoteAble=false
                iv_remote.visibility=View.INVISIBLE
                showOpen()
                getPresenter2().remoteByGateway(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.device!!.mac_id)

            }
        }

    }

    override fun showSetSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun showLadderList(list: List<LadderBean>) {

        // Refilled in place because the ladder adapter holds this list instance.
        showLadder()
        ladderList!!.clear()
        for ((i,v) in list.withIndex()) {
            var chosen:Boolean
            // For non-admins, a floor counts as chosen when its 1-based index is one of the
            // comma-separated entries of auFloor. For example, auFloor "1,12" marks floors 1 and
            // 12. For admins, any status other than "0" counts as chosen.
            if(mActivity!!.is_admin==0){
                chosen=auFloor.split(",").any { it.trim() == (i+1).toString() }
            }else{
                chosen=v.status!="0"
            }
            ladderList!!.add(LadderControlHolder(v.text,chosen,false,v.number))
        }
        notifyLadderAdapter()
    }

        override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

    override fun showPay(bean: WXPayBean) {
        TODO("Not yet implemented")
    }

    // A null floor keeps the previous auFloor; the floor list is fetched either way, so it is
    // built with the newest floors.
    override fun showUserInfo(user: UserBean) {
        if (user.floor!=null){
            auFloor=user.floor!!

        }
        getLadder()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        var toast=Toast.makeText(requireActivity(),msg,Toast.LENGTH_SHORT)
        toast.show()
        cancelProgressDialog()
        // Only a pending remote request is reset here; the timer then finds isRemoteAble true and
        // does nothing.
        if (!isRemoteAble && !outFlag){
            isRemoteAble=true
            endOpen()
            if (mActivity!!.isGatewayType!=0){
                iv_remote.visibility=View.VISIBLE
            }
        }
    }


    fun getShowInfo(img:String,notice:String,battery:Float,type:String,isOnline:Int){
        LogUtil.i("api" ,"i == "+isReady+"   "+img+"   "+notice)
        // Called through the activity's getInfo, which can run before initView has set isReady.
        if (!isReady){
            return //如果当前界面还没创建完成,直接返回
        }

        // LoRa locks, and access-control locks that are online, show the remote-unlock hint; other
        // cases leave the hint unchanged.
        if (mActivity!!.isLoraType!=0){
            tv_hint.text=getString(R.string.unlock_remotely)
        }else{
            if (mActivity!!.isAccessControl==1){
                if (mActivity!!.isAccessControlOnline==1){
                    tv_hint.text=getString(R.string.unlock_remotely)
                }

            }
        }


        if (!Util.isEmpty(img)){
            Util.loadServiceRoundImg(iv_open,img,R.mipmap.welcome_icon)
        }

        if (!Util.isEmpty(notice)){
            ll_sound.visibility=View.VISIBLE

            tv_notice.text=notice

            // The listener is never removed, so it runs on every layout pass; when the notice
            // needs more than three lines it is cut with an ellipsis and a tap opens the full
            // text.
            tv_notice.viewTreeObserver.addOnGlobalLayoutListener {//监听TextView是否换行
                if (tv_notice!=null) {
                    if (tv_notice.lineCount > 3) {
                        tv_notice.maxLines = 3
                        tv_notice.ellipsize = TextUtils.TruncateAt.END
                        tv_notice.setOnClickListener {
                            showNotice(notice)
                        }
                    }
                }
            }
        }else{
            ll_sound.visibility=View.INVISIBLE
        }
        showElc(battery,type,isOnline)

    }

    fun showNotice(notice:String){
        // Shows the full notice in a transparent dialog that its close view dismisses.
        val dialogNotice = Dialog(requireContext(), R.style.TransparentDialog)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.layout_dialog_show_notice, null)
        var tv_msg = view.findViewById<TextView>(R.id.tv_notice)
        val iv_close=view.findViewById<TextView>(R.id.iv_close)
        iv_close.setOnClickListener { dialogNotice.dismiss() }
        tv_msg.text=notice

        dialogNotice.setContentView(view)
        dialogNotice.show()
    }

    fun showElc(battery:Float,type:String,isOnline:Int){

        // Stored before drawing so showElc() can restore this state later.
        elcBean=ElcBean(battery,type,isOnline)
        when(type){

            "2","02","5","05"->{
                iv_bat.visibility=View.INVISIBLE
                tv_bat.visibility=View.INVISIBLE
                iv_status.visibility=View.VISIBLE
                iv_status.setImageResource(if (isOnline==1) R.mipmap.device_on else R.mipmap.device_off)
            }
            else->{
                iv_bat.visibility=View.VISIBLE
                tv_bat.visibility=View.VISIBLE
                iv_status.visibility=View.INVISIBLE
                // The battery is a fraction: 0.6 picks b50, and every value below 0.25 picks b10.
                if (battery.toDouble()>=1){
                    iv_bat.setImageResource(R.drawable.b100)
                }else if (battery.toDouble()>=0.75&&battery<1){
                    iv_bat.setImageResource(R.drawable.b75)
                }else if (battery.toDouble()>=0.5&&battery.toDouble()<0.75){
                    iv_bat.setImageResource(R.drawable.b50)
                }else if (battery.toDouble()>=0.25&&battery.toDouble()<0.5){
                    iv_bat.setImageResource(R.drawable.b25)
                }else if (battery.toDouble()>=0.1&&battery.toDouble()<0.25){
                    iv_bat.setImageResource(R.drawable.b10)
                }else if (battery.toDouble()<0.1){
                    iv_bat.setImageResource(R.drawable.b10)
                }else{
                    iv_bat.setImageResource(R.drawable.b10)
                }

                // Acts only for isLoraType 1: it requests a new reading and spins a refresh icon.
                // After 2 s the stored state is redrawn, which also stops the spin, and after 30 s
                // the activity is asked for the new battery value.
                iv_bat.setOnClickListener {
                    if (mActivity!!.isLoraType==1){
                        getPresenter2().updateQuantity(mActivity!!.uid,mActivity!!.lock_id,mActivity!!.mac)
                        iv_bat.setImageResource(R.mipmap.refresh)
                        iv_bat.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate))//第二个参数需要的是资源id，通过R文件找到id值
                        iv_bat.postDelayed({
                            showElc()
                        },2000)

                        iv_bat.postDelayed({
                                mActivity!!.getNewBat()
                        },30*1000L)

                    }
                }
                // The fraction is truncated, not rounded: 0.678 shows as "67%".
                tv_bat.text=""+(battery*100).toInt()+"%"
            }

        }
    }

    // Battery fraction, device type code and online flag, as passed to showElc.
    data class ElcBean(var battery:Float,var type:String,var isOnLine:Int)


    override fun upgradeSetSuccess() {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {
        super.showSuccess(msg)
    }

    override fun showDataTime(timeData: String) {
        TODO("Not yet implemented")
    }

    override fun setUpdateSuccess() {
        showRefresh(true)
    }

    /**
     * 远程开锁成功
     */
    override fun showRemoteSuccess(type:Int) {
        // Type 2 marks the request as LoRa so remoteSuccess logs it; the type also picks the
        // message prefix in remoteConnect.
        if (type==2){
            isLoraOpenRemote=true

        }
        tcpCheck(type)
    }

    fun tcpCheck(type: Int){
        if (mTcpClient == null) {
            // The handler turns message code 1001 into the result: obj "1" means success and any
            // other obj means failure; other codes are ignored.
            mTcpClient = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == 1001) {
                        if (msg.obj == "1") {
                            remoteSuccess()
                        } else {
                            remoteFail()
                        }
                    }
                }

            })
            remoteConnect(type)
        }else{
            remoteConnect(type)
        }
    }



    override fun onResume() {
        super.onResume()
        // Restores the refresh icon from the activity's flag and re-wires the gateway button each
        // time the screen returns.
        showRefresh(mActivity!!.isRefresh)
        showGateway()
    }

    fun showRefresh(update:Boolean){
        iv_refresh.setImageResource(if (update) R.mipmap.refresh_r else R.mipmap.refresh)
    }

    override fun getTime(info: LockInfo) {

    }

    override fun syncTime(info: LockInfo) {

    }

    /**
     * 重置成功回调
     */
    override fun resetSucceed() {

    }

    override fun resetLock(list: List<LockInfo>) {

    }


    override fun showGateList(list: BaseList<GateBean>) {

    }

    override fun showInfo(info: GateBean) {

    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {

    }



    override fun showRemoteSuccess() {

    }

    override fun onDestroyView() {
        // Set before the view is torn down so the remote callbacks and the 30-second timer that
        // check it return early.
        outFlag=true
        super.onDestroyView()
    }

}
