/*
 * Sends hand record requests (add, list, delete over Bluetooth, report the result of a Bluetooth
 * delete, delete through a gateway) and turns the replies into view calls. Each method reads the
 * DES key from UserPreference and serialises a request object to JSON. It encrypts that JSON with
 * DesCbcUtil and passes it with the uid to HandModel, then subscribes. Each reply is a hex string
 * that is converted to bytes, decrypted with the same key, checked and parsed into a BaseBean
 * before the view is called. The lazily created model and the base class's mRootVIew are shared by
 * all methods.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.json.AddFingerprintJson
import com.soltevel.coslock.bean.json.DeleteHandByBlueJson
import com.soltevel.coslock.bean.json.DeleteHandByBlueNotifyJson
import com.soltevel.coslock.bean.json.DeleteHandByGatewayJson
import com.soltevel.coslock.bean.json.LockFaceListJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.HandModel
import com.soltevel.coslock.mvp.view.HandView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class HandPresenter : BasePresenter<HandView.View>(), HandView.Presenter {

    /**
     * Created on first use and then shared by all five requests, so every call goes through one
     * HandModel instance.
     */
    val model:HandModel by lazy{ HandModel() }

    override fun addHand(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int, note: String) {
        // Comes before the key is read or the request is built, so the base class's attached-view
        // check applies before any network call starts.
        checkViewAttached()
        // The same key both encrypts this request and decrypts its reply, and the lambda captures
        // it, so a key change mid-request does not affect decryption; the !! on the next line
        // throws a NullPointerException if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val sign = DesCbcUtil.encode(key!!,GsonUtils.toJson(AddFingerprintJson(uid, mac_id, start_time, end_time, manage_id, note)))
        val subscription = model.addHand(uid, sign)
                .subscribe({
                    // mRootVIew is read again when the reply arrives rather than captured at call
                    // time; if the view has gone by then, the reply is dropped and nothing is
                    // logged.
                    val view = mRootVIew
                    if (view != null) {
                        // The reply is expected as a hex string, and hexStringToBytes turns each
                        // pair of hex digits into one byte before DES-CBC decryption.
                        val data = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++"+data)
                        // An empty decrypted reply is sent to lastLogin, just as a reply without
                        // statusCode is.
                        if (!Util.isEmpty(data)) {
                            // This text check runs before any JSON parsing, so a plaintext without
                            // the field never reaches Gson; return@subscribe also skips the log at
                            // the end of the block.
                            if(!data.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            // The anonymous TypeToken subclass keeps the nested generic type, so
                            // Gson can build BaseData<LockInfo> rather than untyped maps.
                            val bean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(data, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            // Two checks in order: statusCode must be 200, then errno must equal
                            // API_SUCCESS; for example, statusCode 200 with another errno shows
                            // the server's errmsg, while statusCode 500 shows the fixed message
                            // below whatever errno is.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // Both values come from the reply: the lock payload to send
                                    // and the palm_id assigned by the server.
                                    view.addHand(bean.data.sendLockData,bean.data.palm_id)
                                } else {
                                    view.showError(bean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }, { throwable ->
                    val view = mRootVIew
                    if (view != null) {
                        // If the throwable wraps another exception, the cause is used, so
                        // throwException turns the inner error into the message; a throwable with
                        // no cause is passed as it is.
                        view.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        // Registered with the base class like the subscription of every other method here.
        addSubscription(subscription)
    }

    /**
     * page and pageSize go inside the encrypted JSON along with uid and manage_id; only uid and
     * the ciphertext reach the model.
     */
    override fun handList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val sign = DesCbcUtil.encode(key!!,GsonUtils.toJson(LockFaceListJson(uid, manage_id, page, pageSize)))
        val subscription = model.handList(uid, sign)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        val data = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++"+data)
                        if (!Util.isEmpty(data)) {
                            if(!data.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            // The list is parsed with the same FaceBean element type used for face
                            // lists, and bean.data is passed to the view whole, without paging
                            // logic here.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<FaceBean>>>(data, object : TypeToken<BaseBean<BaseList<FaceBean>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    view.showHandList(bean.data)
                                } else {
                                    view.showError(bean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }, { throwable ->
                    val view = mRootVIew
                    if (view != null) {
                        view.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }

    /**
     * Reuses the view's addHand callback for the delete result; the reply is parsed as
     * BaseData<LockInfo> so its sendLockData can be sent on.
     */
    override fun deleteHandByBlue(uid: Int, mac_id: String, palm_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val sign = DesCbcUtil.encode(key!!,GsonUtils.toJson(DeleteHandByBlueJson(uid,mac_id,palm_id)))
        val subscription = model.deleteHandByBlue(uid, sign)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        val data = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++"+data)
                        if (!Util.isEmpty(data)) {
                            if(!data.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            val bean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(data, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // Unlike addHand, palm_id here is the caller's argument and
                                    // not a value read from the reply.
                                    view.addHand(bean.data.sendLockData,palm_id)
                                } else {
                                    view.showError(bean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }, { throwable ->
                    val view = mRootVIew
                    if (view != null) {
                        view.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }

    /**
     * The action string goes into the request unchanged; on success the reply data is not read,
     * and only notifySuccess is called.
     */
    override fun deleteHandByBlueNotify(uid: Int, palm_id: Int, action: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val sign = DesCbcUtil.encode(key!!,GsonUtils.toJson(DeleteHandByBlueNotifyJson(uid, palm_id, action)))
        val subscription = model.deleteHandByBlueNotify(uid, sign)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        val data = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++"+data)
                        if (!Util.isEmpty(data)) {
                            if(!data.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            // Data is typed as a plain String because only statusCode, errno and
                            // errmsg are used.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    view.notifySuccess()
                                } else {
                                    view.showError(bean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }, { throwable ->
                    val view = mRootVIew
                    if (view != null) {
                        view.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }

    /**
     * isGateWay and is_lora_send are forwarded as the ints given, with no check of their values.
     */
    override fun deleteHandByGateway(uid: Int, palm_id: Int,isGateWay:Int,is_lora_send:Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val sign = DesCbcUtil.encode(key!!,GsonUtils.toJson(DeleteHandByGatewayJson(uid, palm_id, isGateWay, is_lora_send)))
        val subscription = model.deleteHandByGateway(uid, sign)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        val data = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++"+data)
                        if (!Util.isEmpty(data)) {
                            if(!data.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // Success is shown with an empty message; no reply data is
                                    // passed on.
                                    view.showSuccess("")
                                } else {
                                    view.showError(bean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }, { throwable ->
                    val view = mRootVIew
                    if (view != null) {
                        view.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }
}
