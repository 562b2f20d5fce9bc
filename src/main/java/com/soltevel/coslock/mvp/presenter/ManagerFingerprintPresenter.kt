/*
 * Runs the fingerprint screen's three server calls (listing, deleting, and reporting a fingerprint
 * action) and routes each decoded reply to the attached view. Each method serialises a request
 * object to JSON, encrypts it with the stored DES key, and sends it through the model. It then
 * decodes the hex reply with the same key and checks it in a fixed order: payload present,
 * "statusCode" text present, HTTP-style status 200, then errno. Every subscription is handed to
 * the base presenter through addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.FingerPrintInfo
import com.soltevel.coslock.bean.json.DeleteFingerprintJson
import com.soltevel.coslock.bean.json.FingerCallbackJson
import com.soltevel.coslock.bean.json.GetFingerprintListJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ManagerFingerprintModel
import com.soltevel.coslock.mvp.view.ManagerFingerprintView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class ManagerFingerprintPresenter : BasePresenter<ManagerFingerprintView.View>(), ManagerFingerprintView.Presenter {

    /**
     * Created on the first request and shared by all three methods of this presenter.
     */
    val model: ManagerFingerprintModel by lazy {
        ManagerFingerprintModel()
    }

    /**
     * Read once when the presenter is built, with an empty-string default; getFingerprintList and
     * deleteFingerprint keep using this snapshot, while removeFingerCallBack reads the preference
     * again.
     */
    val key = UserPreference.getString(UserPreference.DES_KEY, "")

    /**
     * On success the view receives the server's BaseList of FingerPrintInfo for the requested page
     * and pageSize.
     */
    override fun getFingerprintList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val data = GetFingerprintListJson(uid, manage_id, page, pageSize)
        val json = GsonUtils.toJson(data)
        // The `!!` throws if the preference lookup returned null, before any request is sent.
        val encode = DesCbcUtil.encode(key!!, json)
        val subscription = model.getFingerprintList(uid, encode)
                .subscribe({
                    mRootVIew?.let { view ->
                        val dataJson = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(dataJson)) {
                            // A decrypted reply without the "statusCode" text is handled like an
                            // empty one: the view gets lastLogin and nothing is parsed.
                            if (!dataJson.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            LogUtil.i("api", dataJson)
                            // The anonymous TypeToken subclass keeps the nested generic type at
                            // runtime, so Gson builds FingerPrintInfo items rather than untyped
                            // maps.
                            val type = object : TypeToken<BaseBean<BaseList<FingerPrintInfo>>>() {}.type
                            val result2: BaseBean<BaseList<FingerPrintInfo>> = GsonUtils.fromJson<BaseBean<BaseList<FingerPrintInfo>>>(dataJson, type)
                            // Two levels are checked. With statusCode 200 and a non-success errno
                            // the server's errmsg is shown. With statusCode 500 the fixed message
                            // is shown whatever errno holds.
                            if (result2.statusCode == 200) {
                                if (result2.errno == StatusCode.API_SUCCESS) {
                                    view.showFingerprintList(result2.data)
                                } else {
                                    view.showError(result2.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        // Reached on every path except the early return for a reply without
                        // "statusCode", so those replies are not logged here.
                        LogUtil.i("api", dataJson)
                    }
                }, {
                    // The error is unwrapped by one level of cause before throwException turns it
                    // into the text the view shows; if the view has gone, the error is dropped.
                    mRootVIew?.showError(throwException(it.cause ?: it))
                })

        // Registers the request with the base presenter so it is tracked alongside the presenter's
        // other requests.
        addSubscription(subscription)
    }

    /**
     * On success the view receives sendLockData and fingerprint_id taken from the reply's data,
     * not the id that was sent.
     */
    override fun deleteFingerprint(uid: Int, fingerprint_id: Int) {
        checkViewAttached()
        val data = DeleteFingerprintJson(uid, fingerprint_id)
        val json = GsonUtils.toJson(data)
        val encode = DesCbcUtil.encode(key!!, json)
        val subscription = model.deleteFingerprint(uid, encode)
                .subscribe({
                    mRootVIew?.let { view ->
                        val dataJson = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(dataJson)) {
                            if (!dataJson.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val type = object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                            val result2: BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(dataJson, type)
                            if (result2.statusCode == 200) {
                                if (result2.errno == StatusCode.API_SUCCESS) {
                                    view.deleteFingerprint(result2.data.sendLockData, result2.data.fingerprint_id)
                                } else {
                                    view.showError(result2.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", dataJson)
                    }
                }, {
                    mRootVIew?.showError(throwException(it.cause ?: it))
                })

        addSubscription(subscription)
    }

    /**
     * Sends uid, fingerprint_id, action and step as one encrypted body; the local key shadows the
     * property, so this call uses the current stored key.
     */
    override fun removeFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(FingerCallbackJson(uid, fingerprint_id, action, step))
        val encode = DesCbcUtil.encode(key!!, json)
        val subscription = model.fingerprintCallback(uid, encode)
                .subscribe({
                    mRootVIew?.let { view ->
                        val dataJson = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(dataJson)) {
                            if (!dataJson.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val type = object : TypeToken<BaseBean<String>>() {}.type
                            // Only the status fields matter here; the String data is never read
                            // and success just calls deleteSuccess.
                            val result: BaseBean<String> = GsonUtils.fromJson(dataJson, type)
                            if (result.statusCode == 200) {
                                if (result.errno == StatusCode.API_SUCCESS) {
                                    view.deleteSuccess()
                                } else {
                                    view.showError(result.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", dataJson)
                    }
                }, {
                    mRootVIew?.showError(throwException(it.cause ?: it))
                })

        addSubscription(subscription)
    }
}
