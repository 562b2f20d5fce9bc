/*
 * Lets the user buy or renew a membership level through WeChat Pay. The level passed in decides
 * each button's label and which buy calls it makes. Each press records the requested level and
 * asks the presenter, which replies through showPay with the payment data. showPay builds a PayReq
 * and hands it to the WeChat API. A later PayEvent on EventBus stores the level under MEMBER and
 * relabels the buttons. EventBus registration happens in initView and is undone in onDestroy.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PayPresenter
import com.soltevel.coslock.mvp.view.PayView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_vip_up.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VipUpActivity : BaseActivity(), PayView.View {
    val presenter: PayPresenter by lazy { PayPresenter() }
    /**
     * Set in initView from preferences, falling back to 0.
     */
    var uid: Int? = 0
    /**
     * Starts as the level given in the intent, then each button press overwrites it with the level
     * being bought, which onEvent later stores.
     */
    var level: Int? = 0
     override fun initIntentData(intent: Intent) {
        level = intent.getIntExtra("level", 0)
    }
    override fun initView() {
        extendView(naviView)
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // For level 2, tv_up1 gets no click handler, and for levels outside 0..2 neither button
        // gets one.
        when (level) {
            0 -> {
                tv_up2.text = "马上升级"
                tv_up1.text = "马上升级"
                tv_up1.setOnClickListener {
                    level = 1
                    // The second argument differs by level: 3000 for level 1 and 30000 for level
                    // 2.
                    presenter.buyMember(uid!!, 3000, 1)
                }
                tv_up2.setOnClickListener {
                    level = 2
                    presenter.buyMember(uid!!, 30000, 2)
                }
            }
            1 -> {
                tv_up2.text = "马上升级"
                tv_up1.text = "马上续费"
                tv_up1.setOnClickListener {
                    level = 1
                    presenter.buyMember(uid!!, 3000, 1)
                }
                tv_up2.setOnClickListener {
                    level = 2
                    presenter.buyMember(uid!!, 30000, 2)
                }
            }
            2 -> {
                tv_up2.text = "马上续费"
                tv_up1.text = "已是最高版本"
                tv_up2.setOnClickListener {
                    level = 2
                    presenter.buyMember(uid!!, 30000, 2)
                }
            }
        }
        tv_title.text = "升级会员"
    }

    override fun showSuccess(msg: String) {
    }

    override fun showPay(bean: WXPayBean) {
        //跳转到微信页面
        //调起微信支付
        val req: PayReq = PayReq()
        // The API instance is created with the appId from the presenter's payment data.
        val iwxapi = WXAPIFactory.createWXAPI(this, bean.payData.appId)
        req.partnerId = "YOUR_WECHAT_PARTNER_ID"
        // Strip the "prepay_id=" prefix from the package value
        req.prepayId = bean.payData.package_name.substring(10)
        req.appId = bean.payData.appId
        // "Sign=WXPay" is the fixed package value the WeChat SDK expects for app payments.
        req.packageValue = "Sign=WXPay"
        req.nonceStr = bean.payData.nonceStr
        req.timeStamp = bean.payData.timeStamp
        req.signType = bean.payData.signType
        req.sign = bean.payData.paySign

        // The payment outcome is not handled here; onEvent reacts when a PayEvent is posted.
        iwxapi.sendReq(req)

    }

    override fun showError(msg: String) {
        super.showError(msg)
        var tos = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        tos.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_vip_up
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check avoids an error from unregistering a subscriber that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so the view updates below are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        var tos = Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT)
        tos.show()
        // Stores the level from the last button press, or the intent's level if no button was
        // pressed.
        UserPreference.putInt(UserPreference.MEMBER, level!!)
        // Only button texts change here and the click handlers stay as set in initView; for level
        // 2 the text of tv_up1 is left unchanged.
        when (level) {

            0 -> {
                tv_up2.text = "马上升级"
                tv_up1.text = "马上升级"
            }
            1 -> {
                tv_up2.text = "马上升级"
                tv_up1.text = "马上续费"
            }
            2 -> {
                tv_up2.text = "马上续费"
            }
        }
    }
}
