/*
 * Sends three lock requests through AddFingerprintModel and passes each result to the attached
 * AddFingerprintView.View: adding a fingerprint, reporting fingerprint enrollment progress, and
 * fetching lock callback info. Every method follows the same path. It builds a JSON request
 * object, encodes it with DesCbcUtil under the DES_KEY from UserPreference, and subscribes to the
 * model's observable. The hex reply is decoded with that same key and parsed into a BaseBean.
 * Replies are judged in a fixed order: empty or lacking "statusCode" goes to lastLogin, a
 * statusCode other than 200 shows a server-error message, a non-success errno shows errmsg, and
 * only then is data handed to the view.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AddFingerprintJson
import com.soltevel.coslock.bean.json.FingerCallbackJson
import com.soltevel.coslock.bean.json.LockCallbackJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddFingerprintModel
import com.soltevel.coslock.mvp.view.AddFingerprintView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * 添加指纹代理类.MVP设计模式
 */
class AddFingerprintPresenter: BasePresenter<AddFingerprintView.View>(),
        AddFingerprintView.Presenter {
    /**
     * Created on first use, so a presenter that never sends a request never builds a model.
     */
    val model: AddFingerprintModel by lazy { AddFingerprintModel() }

    override fun addFingerprint(uid: Int, mac_id: String, start_time: Int, end_time: Int, manage_id: Int, note: String) {
        checkViewAttached()
        // The same key encodes the request and decodes the reply below, so both steps must use
        // this one stored value.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val subscription = model.addFingerprint(uid, DesCbcUtil.encode(key!!,
                GsonUtils.toJson(AddFingerprintJson(uid, mac_id, start_time, end_time, manage_id, note)))
        ).subscribe({ it ->
            val view = mRootVIew ?: return@subscribe
            // A null view means it was detached while the request ran, so the result is dropped.
            // Otherwise the hex reply is turned into bytes and DesCbcUtil decodes it back to JSON
            // text.
            val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                // A non-empty reply without a statusCode field is not the standard envelope, so it
                // is handled the same way as an empty one.
                if (!json.contains("statusCode")) {
                    view.lastLogin()
                    return@subscribe
                }
                // The TypeToken keeps the nested generic type, so data deserializes as
                // BaseData<LockInfo> rather than a raw map.
                val baseBean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(json,
                        object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.getType()
                )
                // The transport-level check comes first: any statusCode other than 200, for
                // example 500, shows the fixed server-error message without looking at errno.
                if (baseBean.statusCode == 200) {
                    if (baseBean.errno == StatusCode.API_SUCCESS) {
                        val data = baseBean.data
                        // On success, both sendLockData and fingerprint_id from the parsed data go
                        // to the view.
                        view.addFingerprint(data.sendLockData, data.fingerprint_id)
                    } else {
                        view.showError(baseBean.errmsg)
                    }
                } else {
                    view.showError("服务器出错！")
                }
            } else {
                view.lastLogin()
            }
            LogUtil.i("api", json)
        }, {
            error ->
            val view = mRootVIew ?: return@subscribe
            // An error that wraps another is reported through its cause; with no cause, the error
            // itself is formatted by throwException.
            view.showError(throwException(error.cause ?: error))
        })
        // Registered with BasePresenter so this pending request is held alongside the presenter's
        // other subscriptions.
        addSubscription(subscription)
    }

    /**
     * Sends one enrollment step, made of action and step for fingerprint_id. On success the
     * reply's data string is shown as a success message.
     */
    override fun addFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val subscription = model.fingerprintCallback(uid, DesCbcUtil.encode(key!!,
                GsonUtils.toJson(FingerCallbackJson(uid, fingerprint_id, action, step)))
        ).subscribe({ it ->
            val view = mRootVIew ?: return@subscribe
            val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    view.lastLogin()
                    return@subscribe
                }
                // Here data is a plain string, unlike the nested BaseData parsed in
                // addFingerprint.
                val baseBean = GsonUtils.fromJson<BaseBean<String>>(json,
                        object : TypeToken<BaseBean<String>>() {}.getType()
                )
                if (baseBean.statusCode == 200) {
                    if (baseBean.errno == StatusCode.API_SUCCESS) {
                        view.showSuccess(baseBean.data)
                    } else {
                        view.showError(baseBean.errmsg)
                    }
                } else {
                    view.showError("服务器出错！")
                }
            } else {
                view.lastLogin()
            }
            LogUtil.i("api", json)
        }, {
            error ->
            val view = mRootVIew ?: return@subscribe
            view.showError(throwException(error.cause ?: error))
        })
        addSubscription(subscription)
    }

    /**
     * Posts the str value for lock mac_id and, on success, passes the server's data string to
     * dealCallbackInfo.
     */
    override fun getLockCallbackInfo(uid: Int, mac_id: String, str: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val subscription = model.getLockCallbackInfo(uid, DesCbcUtil.encode(key!!,
                GsonUtils.toJson(LockCallbackJson(uid, mac_id, str)))
        ).subscribe({ it ->
            val view = mRootVIew ?: return@subscribe
            val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    view.lastLogin()
                    return@subscribe
                }
                val baseBean = GsonUtils.fromJson<BaseBean<String>>(json,
                        object : TypeToken<BaseBean<String>>() {}.getType()
                )
                if (baseBean.statusCode == 200) {
                    if (baseBean.errno == StatusCode.API_SUCCESS) {
                        view.dealCallbackInfo(baseBean.data)
                    } else {
                        view.showError(baseBean.errmsg)
                    }
                } else {
                    view.showError("服务器出错！")
                }
            } else {
                view.lastLogin()
            }
            LogUtil.i("api", json)
        }, {
            error ->
            val view = mRootVIew ?: return@subscribe
            view.showError(throwException(error.cause ?: error))
        })
        addSubscription(subscription)
    }
}
