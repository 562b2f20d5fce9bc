/*
 * Drives the gateway and lock screens through seven request methods that all follow one path. Each
 * method builds a request object, turns it into JSON, and encrypts it with the DES key from
 * UserPreference. It then passes the result, along with the uid, to the matching LoraModel call.
 * Each reply is turned from hex into bytes, decrypted with that same key, and checked in this
 * order: for content, for the text statusCode, for statusCode 200, and for errno equal to
 * StatusCode.API_SUCCESS. Only after all four checks does the payload reach the view. Empty or
 * unmarked replies call lastLogin, stream errors go through throwException to showError, and every
 * method calls checkViewAttached before doing anything else.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.AddGatewayJson
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.bean.json.GatewayInfoJson
import com.soltevel.coslock.bean.json.NearbyLocksJson
import com.soltevel.coslock.bean.json.OrderJson
import com.soltevel.coslock.bean.json.RemoteByGatewayJson
import com.soltevel.coslock.bean.json.UpdateGatewayJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.LoraModel
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

// Request bodies are DES-encrypted with the stored key; responses come back as hex-encoded ciphertext.
class LoraPresenter : BasePresenter<LoraView.View>(), LoraView.Presenter {
    /**
     * Built on the first request, so a presenter that never sends a call never creates a
     * LoraModel; Kotlin's default lazy mode synchronizes that first creation.
     */
    val model: LoraModel by lazy {
        LoraModel()
    }

    /**
     * Registers a gateway. All six arguments go into AddGatewayJson, and uid is also passed on its
     * own to the model. A successful reply carries no payload the view needs, so it only gets
     * showSuccess with an empty message.
     */
    override fun addGateway(uid: Int, gateway_id: Int, bluetooth: String, note: String, mac_id: String, cover: String) {
        checkViewAttached()
        // The callback below captures this local key, so the reply is always decrypted with the
        // key read when the request was sent.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The !! throws NullPointerException here, before any subscription exists, if the
        // preference lookup returns null.
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddGatewayJson(uid, gateway_id, bluetooth, note, mac_id, cover)))
        // The success lambda is wrapped in mRootVIew?.apply, so all reply handling, including both
        // log lines, is skipped when no view is attached by the time the reply arrives.
        val disposable = model.addGateway(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                // The reply is hex text that must be turned into bytes before decryption; for
                // example "0a1b" becomes the two bytes 0x0a and 0x1b.
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    // A decrypted body without the literal text statusCode is treated like an
                    // empty one. return@apply leaves only the apply block, so the trailing log at
                    // the end is skipped on this path but runs on every other one.
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // The anonymous TypeToken keeps the generic BaseBean<String> type, so Gson can
                    // bind the fields that the checks below read.
                    val fromJson = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    // There are two levels of failure. Any statusCode other than 200 shows the
                    // fixed server-error text, while statusCode 200 with a different errno shows
                    // the server's own errmsg.
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showSuccess("")
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                // When the error has a cause, that inner throwable is what throwException
                // translates; otherwise the error itself is used.
                showError(throwException(error.cause ?: error))
            }
        })
        // Handing the disposable to the base presenter lets it dispose this request along with the
        // others it holds.
        addSubscription(disposable)
    }

    /**
     * Fetches one page of gateways. page and pageSize travel inside OrderJson, and a successful
     * reply's BaseList<GateBean> goes to showGateList.
     */
    override fun gatewayList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(OrderJson(uid, page, pageSize)))
        val disposable = model.gatewayList(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // The nested TypeToken makes Gson build GateBean items inside BaseList instead
                    // of generic maps.
                    val fromJson = GsonUtils.fromJson<BaseBean<BaseList<GateBean>>>(data, object : TypeToken<BaseBean<BaseList<GateBean>>>() {}.type)
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showGateList(fromJson.data)
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                // This log line runs only when the body was empty or passed the statusCode text
                // check; the early return above skips it otherwise.
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                showError(throwException(error.cause ?: error))
            }
        })
        addSubscription(disposable)
    }

    /**
     * Loads the details of one gateway. The reply data is parsed as a single GateBean and handed
     * to showInfo.
     */
    override fun gatewayInfo(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayInfoJson(uid, gateway_id)))
        val disposable = model.gatewayInfo(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // Unlike gatewayList, the data field here is one object rather than a
                    // BaseList, so the TypeToken must match that shape or Gson will fail to bind
                    // it.
                    val fromJson = GsonUtils.fromJson<BaseBean<GateBean>>(data, object : TypeToken<BaseBean<GateBean>>() {}.type)
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showInfo(fromJson.data)
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                showError(throwException(error.cause ?: error))
            }
        })
        addSubscription(disposable)
    }

    /**
     * Sends lastVersion together with the gateway id. As with addGateway, a successful reply ends
     * in showSuccess with an empty string.
     */
    override fun updateGateway(uid: Int, gateway_id: Int, lastVersion: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateGatewayJson(uid, gateway_id, lastVersion)))
        val disposable = model.updateGateway(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // Only the envelope fields are read on success, so the String type given to
                    // data does not affect the result the view sees.
                    val fromJson = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showSuccess("")
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                showError(throwException(error.cause ?: error))
            }
        })
        addSubscription(disposable)
    }

    /**
     * Requests one page of locks tied to a gateway; page and pageSize go into NearbyLocksJson next
     * to gateway_id.
     */
    override fun nearbyLocks(uid: Int, gateway_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(NearbyLocksJson(uid, gateway_id, page, pageSize)))
        val disposable = model.nearbyLocks(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // A successful reply's BaseList<DeviceInfo2> goes straight to showLocks, whose
                    // view presumably handles paging.
                    val fromJson = GsonUtils.fromJson<BaseBean<BaseList<DeviceInfo2>>>(data, object : TypeToken<BaseBean<BaseList<DeviceInfo2>>>() {}.type)
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showLocks(fromJson.data)
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                showError(throwException(error.cause ?: error))
            }
        })
        addSubscription(disposable)
    }

    /**
     * The request body reuses GatewayInfoJson, so it has the same shape gatewayInfo sends, with
     * the uid and the id in its gateway_id field; only the model call differs.
     */
    override fun deleteLock(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayInfoJson(uid, gateway_id)))
        val disposable = model.deleteLock(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // Success here also calls showSuccess(""), so the view cannot tell a completed
                    // delete from addGateway, updateGateway or remoteByGateway success by the
                    // callback alone.
                    val fromJson = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showSuccess("")
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                showError(throwException(error.cause ?: error))
            }
        })
        addSubscription(disposable)
    }

    /**
     * Sends a remote command for one lock, identified by lock_id and mac_id, through the model's
     * remoteByGateway call.
     */
    override fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The fourth RemoteByGatewayJson argument is always 0 from this method, so callers cannot
        // choose any other value for it.
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(RemoteByGatewayJson(uid, lock_id, mac_id, 0)))
        val disposable = model.remoteByGateway(uid, json).subscribe({ res ->
            mRootVIew?.apply {
                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(res))
                LogUtil.i("api", "+++++++" + data)
                if (Util.isEmpty(data)) {
                    lastLogin()
                } else {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val fromJson = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    // These are the same two-level checks as the other methods. Only errno equal
                    // to StatusCode.API_SUCCESS under statusCode 200 counts as success, and any
                    // other errno shows the server's errmsg.
                    if (fromJson.statusCode == 200) {
                        if (fromJson.errno == StatusCode.API_SUCCESS) {
                            showSuccess("")
                        } else {
                            showError(fromJson.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                LogUtil.i("api", data)
            }
        }, { error ->
            mRootVIew?.apply {
                // A transport or decoding failure raised by the model's observable lands here
                // instead of in the success branch, and is reported only when a view is attached.
                showError(throwException(error.cause ?: error))
            }
        })
        // Like every other method, this one registers its disposable, so each request made through
        // this presenter can be disposed by the base presenter.
        addSubscription(disposable)
    }
}
