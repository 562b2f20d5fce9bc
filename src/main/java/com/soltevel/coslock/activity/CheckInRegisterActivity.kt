/*
 * Fills in and submits a stay registration for one lock. The stay dates, manage_uid and lock_id
 * come from the caller's intent. As soon as the view is built, PricePresenter asks the server to
 * count the price, and the result pre-fills the editable price field. Confirming sends the form
 * through AddPassengerPresenter, and the reply arrives in showPay, which either ends through
 * showOk or builds a WeChat PayReq from the returned pay data. showError also closes the progress
 * dialog for failures of either presenter.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddPassengerPresenter
import com.soltevel.coslock.mvp.presenter.PricePresenter
import com.soltevel.coslock.mvp.view.AddPassengerView
import com.soltevel.coslock.mvp.view.PriceView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_check_in_register.*

/**
 * Registers a guest in the room chosen on CheckInActivity for the chosen stay: guest mobile, room
 * price (counted by the server for the stay), face check, identity check and breakfast. When the
 * server asks for payment the WeChat payment is started.
 */
class CheckInRegisterActivity : BaseActivity(), AddPassengerView.View, PriceView.View {

    val presenter: AddPassengerPresenter by lazy { AddPassengerPresenter() }
    val presenter2: PricePresenter by lazy { PricePresenter() }

    // Logged-in user id, read from UserPreference in initView before any click can reach
    // addPassenger.
    var uid = 0
    var manage_uid = 0
    var lock_id = 0
    // The stay start and end are shown as text and also converted with Util.String2Integer(…, 8)
    // for the request; both are dereferenced with !!, so the caller must pass them.
    var start: String? = ""
    var end: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_check_in_register
    }

    override fun initIntentData(intent: Intent) {
        manage_uid = intent.getIntExtra("manage_uid", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        start = intent.getStringExtra("start")
        end = intent.getStringExtra("end")
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        presenter2.attachView(this)
        tv_tittle.text = getString(R.string.check_in)
        iv_back.setOnClickListener { finish() }
        tv_start.text = start
        tv_end.text = end

        // The phone is checked before the price, and only a form that passes both shows the
        // progress dialog, which showOk, showPay or showError later closes.
        tv_sure.setOnClickListener {
            val mobile = ed_mobile.text.toString().trim()
            val price = ed_price.text.toString().trim()
            if (!PhoneUtil.isPhone(mobile)) {
                Toast.makeText(this, getString(R.string.input_correct_phone), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(price)) {
                Toast.makeText(this, getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showProgressDialog("")
            // The switches are sent as 1/0 ints; for example face on, identity off and breakfast
            // on send 1, 0, 1 in the face, check and breakfast positions.
            presenter.addPassenger(uid, manage_uid, mobile,
                Util.String2Integer(start!!, 8), Util.String2Integer(end!!, 8),
                if (sw_face.isChecked) 1 else 0, lock_id,
                if (sw_check.isChecked) 1 else 0, if (sw_breakfast.isChecked) 1 else 0, price)
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // This runs once per creation, and the price it returns only pre-fills ed_price; whatever
        // the user leaves there is what addPassenger sends.
        presenter2.countRoomPrice(lock_id, uid, start!!, end!!)
    }

    override fun showPrice(price: String) {
        ed_price.setText(price)
    }

    override fun showOk(is_face: Int) {
        cancelProgressDialog()
        Toast.makeText(this, "登记成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showPay(bean: WXPayBean) {
        cancelProgressDialog()
        // Any needPay other than 1 means there is nothing to pay, so the registration is finished
        // the same way a direct success is.
        if (bean.needPay != 1) {
            showOk(if (sw_face.isChecked) 1 else 0)
            return
        }
        val req = PayReq()
        val api = WXAPIFactory.createWXAPI(this, bean.payData.appId)
        req.partnerId = "YOUR_PARTNER_ID"
        // the package value is "prepay_id=" followed by the prepay id
        req.prepayId = bean.payData.package_name.substring(10)
        req.appId = bean.payData.appId
        req.packageValue = "Sign=WXPay"
        req.nonceStr = bean.payData.nonceStr
        req.timeStamp = bean.payData.timeStamp
        req.signType = bean.payData.signType
        req.sign = bean.payData.paySign
        api.sendReq(req)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
