/*
 * Sends three encrypted passenger requests (a passenger list for a time window, a check-out, and a
 * breakfast use) and maps each reply onto the attached view. Each method turns its request object
 * into JSON, DES-CBC-encrypts it with the key stored in user preferences, and sends it through the
 * lazily created model. It then decrypts the hex reply with the same key. A reply ends in one of
 * three ways: lastLogin for empty or unexpected plaintext, showError for failures, or showUser or
 * showSuccess on success. Every subscription is handed to BasePresenter.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.CheckOutJson
import com.soltevel.coslock.bean.json.PassengerJson
import com.soltevel.coslock.bean.json.UseBreakfastJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PassengerModel
import com.soltevel.coslock.mvp.view.PassengerView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class PassengerPresenter : BasePresenter<PassengerView.View>(), PassengerView.Presenter {
    /**
     * Built on first use, so no model exists until one of the request methods runs.
     */
    val model by lazy { PassengerModel() }

    override fun getPassengerList(uid: Int, mac_id: String, startTime: Int, endTime: Int) {
        // Precondition: a view must be attached before any request is started.
        checkViewAttached()
        // The same key encrypts the request here and decrypts the reply in the callback, so both
        // ends must share it.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(PassengerJson(uid, mac_id, startTime, endTime))
        val subscription = model.getPassengerList(uid,DesCbcUtil.encode(desKey!!, data))
            .subscribe({
                // If the view has been detached by the time the reply arrives, mRootVIew is null
                // and the whole reply, including the log line, is skipped.
                mRootVIew?.run {
                    // The response body is hex-encoded DES-CBC ciphertext
                    var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(result)) {
                        // Plaintext without the substring statusCode, for example a decrypted
                        // "{}", goes to lastLogin before any JSON parsing and returns early, so
                        // nothing is logged.
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val baseBean = GsonUtils.fromJson<BaseBean<List<UserInfo>>>(
                            result,
                            object : TypeToken<BaseBean<List<UserInfo>>>() {}.type
                        )
                        // There are two levels of status: statusCode 200 only means the reply
                        // itself is sound, and errno then decides success. A statusCode of 500
                        // shows the fixed server-error text whatever errno holds.
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) showUser(baseBean.data)
                            else showError(baseBean.errmsg)
                        } else showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    // Reached for every non-empty reply that contained statusCode, and for empty
                    // replies after lastLogin has run.
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.run {
                    // A failure is reported through its cause when one exists, otherwise through
                    // the throwable itself, and throwException turns it into display text.
                    showError(throwException(it.cause ?: it))
                }
            })
        // Handed to BasePresenter through addSubscription, like every other request this presenter
        // starts.
        addSubscription(subscription)
    }

    override fun checkOut(uid: Int, mac_id: String, manage_id: String, startTime: Int, endTime: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(CheckOutJson(uid, mac_id, manage_id, startTime, endTime))
        val subscription = model.checkOut(uid,DesCbcUtil.encode(desKey!!, data))
            .subscribe({
                mRootVIew?.run {
                    var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The check-out reply carries a plain string payload, which is passed
                        // unchanged to showSuccess.
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(
                            result,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) showSuccess(baseBean.data)
                            else showError(baseBean.errmsg)
                        } else showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    override fun useBreakfast(uid: Int, u_uid: Int, lock_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(UseBreakfastJson(uid, u_uid, lock_id))
        // The model method here is userBreakfast, and the encrypted JSON carries uid, u_uid and
        // lock_id.
        val subscription = model.userBreakfast(uid,DesCbcUtil.encode(desKey!!, data))
            .subscribe({
                mRootVIew?.run {
                    var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(
                            result,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) showSuccess(baseBean.data)
                            else showError(baseBean.errmsg)
                        } else showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }
}
