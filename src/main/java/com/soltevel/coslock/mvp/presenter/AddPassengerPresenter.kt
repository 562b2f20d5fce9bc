/*
 * Submits a passenger booking for a lock through AddPassengerModel and reports the outcome to the
 * attached view. The request is serialized from AddPassengerJson, DES-encrypted with the stored
 * key, and the hex reply is decoded and decrypted with the same key. A reply containing "ok!"
 * completes directly through showOk. Otherwise the reply is parsed as BaseBean<WXPayBean> and its
 * data goes to showPay.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.AddPassengerJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddPassengerModel
import com.soltevel.coslock.mvp.view.AddPassengerView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AddPassengerPresenter: BasePresenter<AddPassengerView.View>(), AddPassengerView.Presenter {

    val model by lazy { AddPassengerModel() }

    override fun addPassenger(uid: Int, manage_uid: Int, user_mobile: String, startTime: Int, endTime: Int, is_face: Int, lock_id: Int, is_check: Int, is_breakfast: Int, price: String) {

        checkViewAttached()
        // the stored DES key encrypts the request and decrypts the hex response
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json = GsonUtils.toJson(AddPassengerJson(uid, manage_uid, user_mobile, startTime, endTime, is_face, lock_id, is_check, is_breakfast, price))
        val encodeJson = DesCbcUtil.encode(desKey, json)
        // Serializes a second identical request object just for logging, so the plaintext request
        // appears in the log.
        LogUtil.i("api", "json = ${GsonUtils.toJson(AddPassengerJson(uid, manage_uid, user_mobile, startTime, endTime, is_face, lock_id, is_check, is_breakfast, price))}")
        val disposable = model.addPassenger(uid, encodeJson)
                .subscribe({
                    mRootVIew?.run {
                        val da = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$da")
                        // Checked before anything else: a reply containing neither "ok!" nor
                        // "statusCode" is sent to lastLogin.
                        if (!da.contains("ok!") && !da.contains("statusCode")) {
                            lastLogin()
                        } else if (Util.isEmpty(da)) {
                            lastLogin()
                        } else {
                            // "ok!" takes precedence even if "statusCode" also appears, and showOk
                            // receives the is_face value passed into this call.
                            if (da.contains("ok!")) {
                                showOk(is_face)
                            } else {
                                val bean = GsonUtils.fromJson<BaseBean<WXPayBean>>(da, object : TypeToken<BaseBean<WXPayBean>>() {}.type)
                                // As in the lock presenter, statusCode 200 plus errno API_SUCCESS
                                // is required before payment data is shown.
                                if (bean.statusCode == 200) {
                                    if (bean.errno == StatusCode.API_SUCCESS)
                                        showPay(bean.data)
                                    else
                                        showError(bean.errmsg)
                                } else {
                                    showError("服务器出错！")
                                }
                            }
                        }
                        LogUtil.i("api", da)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@AddPassengerPresenter.throwException(it.cause ?: it))
                    }
                })
        // Registered with the base presenter like every other request subscription.
        addSubscription(disposable)
    }
}
