/*
 * Runs four lock-related server calls for a GetOpenParamerView view, all following one shared
 * path: read the DES key stored in UserPreference, serialize a request object with GsonUtils,
 * encrypt it with DesCbcUtil and send it through the shared GetOpenParamerModel. Each reply
 * arrives as hex text, is decrypted with that same key, parsed into a BaseBean and routed to one
 * view callback: a success method, showError or lastLogin. Every method calls checkViewAttached
 * before building its request and registers its subscription through addSubscription from
 * BasePresenter.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Paramer
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.NewOpenLockJson
import com.soltevel.coslock.bean.json.OpenLockJson
import com.soltevel.coslock.bean.json.OpenNotifyJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.GetOpenParamerModel
import com.soltevel.coslock.mvp.view.GetOpenParamerView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class GetOpenParamerPresenter : BasePresenter<GetOpenParamerView.View>(), GetOpenParamerView.Presenter {

    /**
     * Created on first access, so it is built when the first request method runs; all four methods
     * then reuse this one instance.
     */
    val model: GetOpenParamerModel by lazy {
        GetOpenParamerModel()
    }

    /**
     * Reports the outcome of an open attempt to the server; on success the view receives the
     * caller's own result argument, not a value read from the reply.
     */
    override fun openNotify(uid: Int, mac_id: String, historyId: Int, result: Int, quantity: String) {

        checkViewAttached()
        // The key is read once into a local, so the reply is decrypted with the same key that
        // encrypted the request even if the stored key changes while the call is in flight.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OpenNotifyJson(uid, mac_id, historyId, result, quantity))
        val data = DesCbcUtil.encode(key!!, json)

        // The first lambda handles a reply, the second any error the model's stream emits.
        val disposable = model.openNotify(uid, data)
                .subscribe({ response ->

                    mRootVIew?.let {
                        // The reply body is read as hex text and turned into bytes before DES-CBC
                        // decryption, e.g. "0a1b" becomes the two bytes 0x0A and 0x1B.
                        val decode = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))

                        // An empty decryption result leads to lastLogin, the same outcome as a
                        // reply lacking statusCode.
                        if (!Util.isEmpty(decode)) {
                            // A reply without a status code means the session is no longer valid
                            if (!decode.contains("statusCode")) {
                                mRootVIew?.lastLogin()
                                // Leaving the let block here also skips the log call at the end,
                                // so such replies are not logged.
                                return@let
                            }
                            // The anonymous TypeToken subclass keeps the generic argument
                            // available at runtime so Gson can build BaseBean with the right data
                            // type.
                            val fromJson = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {

                            }.type)

                            // statusCode is checked before errno: statusCode 200 with a
                            // non-success errno shows the server's errmsg, while any other
                            // statusCode, say 500, shows the fixed error text whatever errno
                            // holds.
                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    mRootVIew?.showOpenResult(result)
                                } else {
                                    mRootVIew?.showError(fromJson.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }
                        LogUtil.i("api", decode)
                    }


                }, {

                    mRootVIew?.run {
                        // Passes the wrapped cause when the throwable has one, otherwise the
                        // throwable itself, and throwException turns it into the message that
                        // showError displays.
                        showError(throwException(it.cause ?: it))
                    }
                })
        // Hands the subscription to BasePresenter so it is tracked with the presenter's other
        // subscriptions.
        addSubscription(disposable)
    }

    /**
     * Requests the open parameters for the lock given by mac_id; on success only the encryptData
     * field of the reply's data reaches the view through showParamer.
     */
    override fun getOpenParamer(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OpenLockJson(uid, mac_id))
        val data = DesCbcUtil.encode(key!!, json)
        val disposable = model.getOpenLock(uid, data)
                .subscribe({ response ->

                    mRootVIew?.let {
                        val decode = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))

                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew?.lastLogin()
                                return@let
                            }
                            // Here data is typed as Paramer, unlike openNotify, which reads it as
                            // a String.
                            val fromJson = GsonUtils.fromJson<BaseBean<Paramer>>(decode, object : TypeToken<BaseBean<Paramer>>() {

                            }.type)

                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    mRootVIew?.showParamer(fromJson.data!!.encryptData)
                                } else {
                                    mRootVIew?.showError(fromJson.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }
                        LogUtil.i("api", decode)
                    }


                }, {

                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Requests the data to send to the lock; the success path passes both sendLockData and
     * historyId from a BaseData<LockInfo> payload to lockOpen.
     */
    override fun openLock(uid: Int, mac_id: String, manage_id: Int, has_manage: Int, version: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(NewOpenLockJson(uid, mac_id, manage_id, has_manage, version, ""))
        val data = DesCbcUtil.encode(key!!, json)
        val disposable = model.openLock(uid, data)
                .subscribe({ response ->

                    mRootVIew?.let {
                        val decode = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                        // Logging here happens before any check, so unlike openNotify and
                        // getOpenParamer, replies that end in lastLogin are logged too.
                        LogUtil.i("api", decode)
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew?.lastLogin()
                                return@let
                            }
                            // Two nested generic levels are captured so Gson can build
                            // BaseData<LockInfo> inside the BaseBean.
                            val fromJson = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(decode, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {

                            }.type)

                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    mRootVIew?.lockOpen(fromJson.data!!.sendLockData, fromJson.data!!.historyId)
                                } else {
                                    mRootVIew?.showError(fromJson.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }

                    }


                }, {

                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Builds the same NewOpenLockJson as openLock but with floor as its last argument where
     * openLock passes an empty string, and sends it through model.openLockFloor instead.
     */
    override fun openLockFloor(uid: Int, mac_id: String, manage_id: Int, has_manage: Int, version: String, floor: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(NewOpenLockJson(uid, mac_id, manage_id, has_manage, version, floor))
        val data = DesCbcUtil.encode(key!!, json)
        val disposable = model.openLockFloor(uid, data)
                .subscribe({ response ->

                    mRootVIew?.let {
                        val decode = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                        LogUtil.i("api", decode)
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew?.lastLogin()
                                return@let
                            }
                            val fromJson = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {

                            }.type)

                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    // Success carries no payload to the view; only the completion
                                    // callback is invoked.
                                    mRootVIew?.openLockFloorSuccess()
                                } else {
                                    mRootVIew?.showError(fromJson.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }

                    }


                }, {

                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                })
        // Registered like the other three so this call's subscription is tracked by BasePresenter
        // as well.
        addSubscription(disposable)
    }
}
