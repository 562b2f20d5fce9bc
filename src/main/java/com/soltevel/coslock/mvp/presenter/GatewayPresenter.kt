/*
 * Sends gateway and lock requests to the server and routes each decoded reply to a GatewayView
 * callback. Every request method follows one path. It reads the DES_KEY preference, serializes a
 * request object to JSON with GsonUtils, encodes it through DesCbcUtil with that key, and passes
 * the result with the uid to the matching GatewayModel call. The success handler turns the hex
 * reply into bytes, decodes it with the same key and checks it in a fixed order: an empty reply or
 * one lacking "statusCode" sends the view to lastLogin, a statusCode other than 200 shows a
 * generic server error, a non-success errno shows errmsg, and otherwise the method's own view
 * callback runs. Stream failures show the text from throwException, and each subscription is
 * handed to addSubscription.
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
import com.soltevel.coslock.mvp.model.GatewayModel
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * checkViewAttached, mRootVIew and addSubscription are used here without being declared in this
 * class, so they come from BasePresenter; every request method calls them in the same order:
 * check, subscribe, register.
 */
class GatewayPresenter : BasePresenter<GatewayView.View>(), GatewayView.Presenter {

    /**
     * Built by lazy on first use, so constructing the presenter creates no GatewayModel until a
     * request is made; that one instance then serves every later call.
     */
    val model by lazy { GatewayModel() }

    /**
     * Registers a gateway: all six arguments go into AddGatewayJson, and success reports through
     * showSuccess with an empty message.
     */
    override fun addGateway(uid: Int, gateway_id: Int, bluetooth: String, note: String, mac_id: String, cover: String) {
        checkViewAttached()
        // The key is captured once in a local, so the reply is decoded with the same key that
        // encoded the request even if the stored preference changes while the call is in flight.
        // The !! on the next line throws if getString returns null, before any request is built.
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.addGateway(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(AddGatewayJson(uid, gateway_id, bluetooth, note, mac_id, cover))))
            .subscribe({
                // If the view is gone when the reply arrives, mRootVIew is null and the whole
                // block is skipped, decoding and logging included.
                mRootVIew?.apply {
                    // The reply comes back as a hex string; it is converted to bytes first because
                    // decode is given raw bytes, not text.
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    // Example trace: a decoded text of "" goes straight to lastLogin; a text with
                    // "statusCode" set to 500 passes both presence checks but ends in the generic
                    // server-error message; only statusCode 200 together with errno equal to
                    // API_SUCCESS reaches showSuccess.
                    if (!Util.isEmpty(result)) {
                        // A decoded reply without the "statusCode" text is handled like an empty
                        // one. return@apply leaves only the apply block, so the closing log is
                        // skipped on this path.
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        // The anonymous TypeToken subclass keeps the full generic type
                        // BaseBean<String> at runtime so Gson can build it; the String payload is
                        // not read here.
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        // statusCode is checked before errno, so errmsg is only shown for replies
                        // whose statusCode is 200; any other status hides errmsg behind the fixed
                        // message.
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showSuccess("")
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    // Runs after both the empty branch and the parsed branch, but not after the
                    // missing-statusCode return above.
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    // The cause is preferred when present, so a wrapped exception is reported by
                    // its underlying error; with no cause the throwable itself is used.
                    showError(throwException(it.cause ?: it))
                }
            })
        // Registering the disposable keeps it tracked with the presenter's other subscriptions
        // instead of leaving the running request unreferenced.
        addSubscription(disposable)
    }

    /**
     * Requests one page of gateways: uid, page and pageSize go into OrderJson, and the reply's
     * data is parsed as BaseList<GateBean> for showGateList.
     */
    override fun gatewayList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.gatewayList(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(OrderJson(uid, page, pageSize))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        // The nested generic BaseBean<BaseList<GateBean>> needs its own TypeToken;
                        // reusing the String token from other methods would leave data unparsed as
                        // list items.
                        val bean =
                            GsonUtils.fromJson<BaseBean<BaseList<GateBean>>>(result, object : TypeToken<BaseBean<BaseList<GateBean>>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showGateList(bean.data)
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Fetches details for one gateway from a GatewayInfoJson body; the reply's data is parsed as a
     * single GateBean and handed to showInfo.
     */
    override fun gatewayInfo(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.gatewayInfo(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(GatewayInfoJson(uid, gateway_id))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<GateBean>>(result, object : TypeToken<BaseBean<GateBean>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showInfo(bean.data)
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends lastVersion for a gateway in UpdateGatewayJson; success calls upgradeSetSuccess, a
     * separate callback from the showSuccess used by addGateway and deleteLock.
     */
    override fun updateGateway(uid: Int, gateway_id: Int, lastVersion: String) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.updateGateway(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(UpdateGatewayJson(uid, gateway_id, lastVersion))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                upgradeSetSuccess()
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Requests one page of locks for a gateway through NearbyLocksJson; the reply's data is parsed
     * as BaseList<DeviceInfo2> and passed to showLocks.
     */
    override fun nearbyLocks(uid: Int, gateway_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.nearbyLocks(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(NearbyLocksJson(uid, gateway_id, page, pageSize))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<BaseList<DeviceInfo2>>>(result, object : TypeToken<BaseBean<BaseList<DeviceInfo2>>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showLocks(bean.data)
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends the same GatewayInfoJson body as gatewayInfo, uid and gateway_id, but through
     * model.deleteLock; success reports through showSuccess with an empty message, the same
     * callback addGateway uses.
     */
    override fun deleteLock(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.deleteLock(uid, DesCbcUtil.encode(code!!, GsonUtils.toJson(GatewayInfoJson(uid, gateway_id))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showSuccess("")
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends RemoteByGatewayJson through model.remoteByGateway. On success the isWifi argument is
     * passed back to showRemoteSuccess, so the view receives the same value it requested with.
     */
    override fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String, isWifi: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.remoteByGateway(uid,
            DesCbcUtil.encode(code!!, GsonUtils.toJson(RemoteByGatewayJson(uid, lock_id, mac_id, isWifi))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showRemoteSuccess(isWifi)
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Same request body, reply handling and showRemoteSuccess(isWifi) callback as remoteByGateway;
     * only the model call differs, model.remoteByLora.
     */
    override fun remoteByLora(uid: Int, lock_id: Int, mac_id: String, isWifi: Int) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.remoteByLora(uid,
            DesCbcUtil.encode(code!!, GsonUtils.toJson(RemoteByGatewayJson(uid, lock_id, mac_id, isWifi))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showRemoteSuccess(isWifi)
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Reuses RemoteByGatewayJson with isWifi fixed at 0 and sends it through model.loraUpdateLog;
     * success calls showRemoteSuccess with no argument.
     */
    override fun loraUpdateLog(uid: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.loraUpdateLog(uid,
            DesCbcUtil.encode(code!!, GsonUtils.toJson(RemoteByGatewayJson(uid, lock_id, mac_id, 0))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showRemoteSuccess()
                            } else showError(bean.errmsg)
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends RemoteByGatewayJson with isWifi fixed at 0 through model.updateQuantity. Only failures
     * reach the view; a successful reply triggers no callback.
     */
    override fun updateQuantity(uid: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val code = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.updateQuantity(uid,
            DesCbcUtil.encode(code!!, GsonUtils.toJson(RemoteByGatewayJson(uid, lock_id, mac_id, 0))))
            .subscribe({
                mRootVIew?.apply {
                    val result = DesCbcUtil.decode(code, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + result)
                    if (!Util.isEmpty(result)) {
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        // The payload is typed Any because only statusCode, errno and errmsg are
                        // read from it.
                        val bean = GsonUtils.fromJson<BaseBean<Any>>(result, object : TypeToken<BaseBean<Any>>() {}.type)
                        if (bean.statusCode == 200) {
                            // The test is inverted compared with the other methods: an errno equal
                            // to API_SUCCESS falls through silently, and any other errno shows
                            // errmsg.
                            if (bean.errno != StatusCode.API_SUCCESS) {
                                showError(bean.errmsg)
                            }
                        } else
                            showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * An overload without isWifi that delegates to the four-argument override with 0, so
     * showRemoteSuccess is then called with 0.
     */
    fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String) {
        remoteByGateway(uid, lock_id, mac_id, 0)
    }
}
