/*
 * Lets the user pick a renewal price option for a lock and pay for it through WeChat Pay. initView
 * attaches the presenter, registers for EventBus and asks for the price list. showList fills a
 * two-column grid and keeps the chosen option's renew_id in id. The finish button sends that id to
 * presenter.getPay, whose answer arrives in showPay, which builds a PayReq and hands it to the
 * WeChat SDK. A PayEvent on the EventBus closes the screen, and onDestroy unregisters.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ReNewAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.PayBean
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.ReNewBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ReNewPresenter
import com.soltevel.coslock.mvp.view.ReNewView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_re_new.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReNewActivity:BaseActivity(),ReNewView.View{


    var uid:Int?=0
    var lock_id:Int? =0
    var manage_id:Int?=0
    var adapter: ReNewAdapter? = null

    val presenter: ReNewPresenter by lazy {  ReNewPresenter()}

    /**
     * Holds -1 until the first non-empty list arrives, so a tap on the finish button before that
     * sends "-1" to getPay.
     */
    var id:Int=-1
    var priceList:ArrayList<ReNewBean>?=ArrayList()


    /**
     * Missing extras fall back to 0, and those zeros are passed on to getList and getPay.
     */
    override fun initIntentData(intent: Intent) {
        lock_id=intent.getIntExtra("lock",0)
        manage_id=intent.getIntExtra("manage",0)
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_tittle!!.text=getString(R.string.renew)
        rl_back!!.setOnClickListener {
            finish()
        }
        uid=UserPreference.getInt(UserPreference.USERID,0)

        tv_finish!!.setOnClickListener {
            // The ids go to getPay as strings; id is whichever option showList or the adapter
            // listener set last.
            presenter.getPay(uid!!,lock_id!!.toString(),manage_id!!.toString(),id.toString(),1)
        }

        // Registration comes after the listeners are set, and onDestroy undoes it so the destroyed
        // activity gets no more PayEvents.
        EventBus.getDefault().register(this)

        presenter.getList(uid!!,lock_id!!,manage_id!!)




    }

    override fun getLayoutId(): Int {
        return R.layout.activity_re_new
    }

    override fun showList(list: List<ReNewBean>) {
        priceList!!.clear()
        priceList!!.addAll(list)
        // The adapter is built only once, on the first non-empty list, and it selects the first
        // item by default. For example, a list whose first renew_id is 7 makes 7 the id that the
        // finish button sends. Later calls only replace priceList's contents.
        if(!priceList!!.isEmpty() && adapter == null){
            id=list[0].renew_id
            adapter= ReNewAdapter(this,priceList!!)
            adapter!!.listener = (object : ReNewAdapter.PoListener {
                // Whatever value the adapter reports is stored as the id that the finish button
                // will pay for.
                override fun onPo(i: Int) {
                    id=i
                }

            })

            recyclerView!!.adapter = adapter
            recyclerView!!.layoutManager= GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false)
        }


    }


    override fun showPay(bean: PayBean) {
        val req = PayReq()
        // The API object is created for each payment, using the appId sent back by the server.
        val wxapi: IWXAPI = WXAPIFactory.createWXAPI(this, bean.appId)
        req.partnerId="YOUR_PARTNER_ID"
        // package_name carries a "prepay_id=" prefix
        req.prepayId = bean.package_name.substring(10)
        req.appId=bean.appId
        req.packageValue= "Sign=WXPay"
        req.nonceStr = bean.nonceStr
        req.timeStamp = bean.timeStamp
        req.signType = bean.signType
        req.sign = bean.paySign
        wxapi.sendReq(req)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Delivered on the main thread, so the toast and finish() run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        Toast.makeText(this,"支付成功",Toast.LENGTH_SHORT).show()
                finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check keeps unregister from running for an object that is not
        // registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }
}
