/*
 * Drives three paid operations for a PayView.View: a trial, a membership purchase and a recharge.
 * Each method turns a small request object into JSON and encrypts it with the DES key stored in
 * UserPreference. It sends the result through the lazily built PayModel. The reply is a hex
 * string, decrypted with the same key, parsed into a BaseBean and routed to showPay, showError or
 * lastLogin on the attached view. The three methods share one decode-and-dispatch sequence and
 * differ only in request object, model call and payload type.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.PayBean
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.BuyMemberJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.RechargeJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PayModel
import com.soltevel.coslock.mvp.view.PayView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import kotlin.text.contains

class PayPresenter : BasePresenter<PayView.View>(), PayView.Presenter {

    /**
     * Created on first use, then one instance serves all three requests.
     */
    val model: PayModel by lazy {
        PayModel()
    }

    override fun experience(uid: Int) {
        // The key is read again on each call, and the same local value is reused to decrypt the
        // reply, so encryption and decryption of one request always use one key even if the
        // preference changes while the request is in flight.
        val desaKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desaKey!!, GsonUtils.toJson(OnlyUidJson(uid))!!)
        LogUtil.i("api", "json = " + GsonUtils.toJson(OnlyUidJson(uid)))
        // The uid travels both plain, as a model argument, and inside the encrypted JSON. Results
        // go to whichever view is attached when the reply arrives; if mRootVIew is null by then,
        // run is skipped and the reply is dropped.
        val disposable = model.experience(uid, json!!).subscribe({
            mRootVIew?.run {
                // The reply is a hex string, turned into bytes and decrypted before any parsing.
                val params = DesCbcUtil.decode(desaKey, ByteTool.hexStringToBytes(it))//解密
                if (!Util.isEmpty(params)) {
                    //////////解析json
                    if (!params.contains("statusCode")) {
                        // A decrypted reply without the text statusCode is not treated as a server
                        // envelope; the view gets lastLogin, and return@run leaves only this run
                        // block, not the subscriber.
                        lastLogin()
                        return@run
                    }
                    //这里使用一个全能解析方法
                    val baseBean: BaseBean<WXPayBean> = GsonUtils.fromJson(params, object : TypeToken<BaseBean<WXPayBean>>() {}.type)
                    // Success is checked on two levels. With statusCode 200 and an errno other
                    // than StatusCode.API_SUCCESS, the server's errmsg is shown. Any statusCode
                    // other than 200 shows the fixed message instead.
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            showPay(baseBean.data)
                        } else {
                            showError(baseBean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    // An empty decryption result is handled the same as a reply missing
                    // statusCode.
                    lastLogin()
                }
            }
        }, { it: Throwable ->
            mRootVIew?.run {
                // When the throwable wraps another, the inner cause is what throwException turns
                // into the message; a throwable without a cause is used as it is.
                showError(throwException(it.cause ?: it))
            }
        })
        // The disposable is handed to BasePresenter through addSubscription rather than kept here.
        addSubscription(disposable)
    }

    /**
     * 购买会员接口
     *
     * @param uid
     * @param price
     * @param member
     */
    override fun buyMember(uid: Int, price: Int, member: Int) {
        val desaKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The encrypted body carries uid, price and member together in a BuyMemberJson.
        val json = DesCbcUtil.encode(desaKey!!, GsonUtils.toJson(BuyMemberJson(uid, price, member))!!)
        LogUtil.i("api", "json = " + GsonUtils.toJson(BuyMemberJson(uid, price, member)))
        val disposable = model.buyMember(uid, json!!).subscribe({
            mRootVIew?.run {
                val params = DesCbcUtil.decode(desaKey, ByteTool.hexStringToBytes(it))//解密
                if (!Util.isEmpty(params)) {
                    //////////解析json
                    if (!params.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    //这里使用一个全能解析方法
                    val baseBean: BaseBean<PayBean> = GsonUtils.fromJson(params, object : TypeToken<BaseBean<PayBean>>() {}.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            // This reply's data is a PayBean, not a WXPayBean, so it is wrapped in
                            // one built from price, the PayBean and price again, letting showPay
                            // take the same type as in experience and recharge.
                            showPay(WXPayBean(price, baseBean.data, price))
                        } else {
                            showError(baseBean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
            }
        }, { it: Throwable ->
            mRootVIew?.run {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(disposable)
    }

    override fun recharge(uid: Int, money: String) {
        val desaKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // money is sent as the caller's string, with no parsing or range check here; the reply is
        // decoded as a WXPayBean, the same as in experience.
        val json = DesCbcUtil.encode(desaKey!!, GsonUtils.toJson(RechargeJson(uid, money))!!)
        LogUtil.i("api", "json = " + GsonUtils.toJson(RechargeJson(uid, money)))
        val disposable = model.recharge(uid, json!!).subscribe({
            mRootVIew?.run {
                val params = DesCbcUtil.decode(desaKey, ByteTool.hexStringToBytes(it))//解密
                if (!Util.isEmpty(params)) {
                    //////////解析json
                    if (!params.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    //这里使用一个全能解析方法
                    val baseBean: BaseBean<WXPayBean> = GsonUtils.fromJson(params, object : TypeToken<BaseBean<WXPayBean>>() {}.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            showPay(baseBean.data)
                        } else {
                            showError(baseBean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
            }
        }, { it: Throwable ->
            mRootVIew?.run {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(disposable)
    }

}
