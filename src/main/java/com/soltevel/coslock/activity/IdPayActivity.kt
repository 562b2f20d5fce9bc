/*
 * Gates identity registration behind payment: a member level of 0 from preferences makes the user
 * pay through WeChat, while any other level forwards at once. The showPay callback turns the
 * server's pay data into a PayReq for the WeChat API. After payment, a PayEvent arrives over
 * EventBus and routes on exactly as the member branch does. EventBus is registered in initView and
 * released in onDestroy.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PayPresenter
import com.soltevel.coslock.mvp.view.PayView
import com.soltevel.coslock.utils.LogUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_id_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IdPayActivity:BaseActivity(), PayView.View {

	val presenter2 by lazy { PayPresenter() }
	/**
	 * Filled from preferences at the end of initView, with 0 when no user id is stored.
	 */
	var uid:Int ?=0
	var mobile: String? = ""
	var level:Int? = 0
	/**
	 * From the "tool" extra, default 0; 0 leads to IdCardActivity with the phone and src 1, any
	 * other value to IdReadyActivity.
	 */
	var isTool:Int? = 0

	override fun getLayoutId(): Int {
		return R.layout.activity_id_pay
	}

	override fun initIntentData(intent: Intent) {
		mobile = intent.getStringExtra("phone")
		isTool = intent.getIntExtra("tool",0 )
		LogUtil.i("api","phone ======== $mobile")
	}

	override fun initView() {
		extendView(naviView)

		presenter2.attachView(this)
		EventBus.getDefault().register(this)

		tv_title.text = "身份登记"
		iv_back.setOnClickListener {
			finish()
		}
		level = UserPreference.getInt(UserPreference.MEMBER, 0)
		if (level == 0) {
			tv_one.setOnClickListener {
				// uid is read only on tap, by which time the end of initView has set it, so the !!
				// holds.
				presenter2.experience(uid!!)
			}
		} else {
			// A member needs no payment, so this screen forwards and closes itself before the user
			// can act.
			if (isTool == 0){
				val bundle = Bundle()
				bundle.putString("phone",mobile)
				bundle.putInt("src",1)
				goPage(IdCardActivity::class.java,bundle)
				finish()
			} else {
				goPage(IdReadyActivity::class.java)
				finish()
			}
		}

		uid = UserPreference.getInt(UserPreference.USERID,0)
	}

	override fun showSuccess(msg: String) {

	}

	override fun showPay(bean: WXPayBean) {
		val req = PayReq()
		val api = WXAPIFactory.createWXAPI(this, bean.payData.appId)
		req.partnerId="YOUR_PARTNER_ID"
		// drop the "prepay_id=" prefix of the package value
		val pkg = bean.payData.package_name.substring(10)
		req.prepayId = pkg
		req.appId = bean.payData.appId
		// The fixed Sign=WXPay text fills the package field, and the prepay id goes in its own
		// field.
		req.packageValue = "Sign=WXPay"
		req.nonceStr = bean.payData.nonceStr
		req.timeStamp = bean.payData.timeStamp
		req.signType = bean.payData.signType
		req.sign = bean.payData.paySign
		api.sendReq(req)
	}

	@Subscribe(threadMode = ThreadMode.MAIN) // 在ui线程执行
	fun onEvent(event: PayEvent) {
		val toast = Toast.makeText(this,"支付成功",Toast.LENGTH_SHORT)
		toast.show()

		// Same routing as the member branch of initView, so a paying user and a member reach the
		// same next screen.
		if (isTool == 0){
			val bundle = Bundle()
			bundle.putString("phone",mobile)
			bundle.putInt("src",1)
			goPage(IdCardActivity::class.java,bundle)
			finish()
		} else {
			goPage(IdReadyActivity::class.java)
			finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		// Unregisters only when this activity is still a subscriber.
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this)
		}
	}
}
