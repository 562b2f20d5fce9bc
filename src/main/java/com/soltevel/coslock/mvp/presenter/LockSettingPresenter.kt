/*
 * Runs the lock-settings server calls for a view and feeds the results back to it. Each method
 * reads the stored DES key, turns a small request object into JSON, encrypts it with DesCbcUtil
 * and sends it through the lazily built model. The reply, a hex string, is turned back into bytes,
 * decrypted with the same key and parsed by Gson into a BaseBean whose data type depends on the
 * call. That bean then goes through the same three-way dispatch in every method: an empty reply
 * calls lastLogin, a statusCode other than 200 shows a fixed message, and an errno other than
 * API_SUCCESS shows errmsg. A view must be attached before any call, and every subscription is
 * handed to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.GetLockTimeBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.LockSettingJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.SetUpdateJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.LockSettingModel
import com.soltevel.coslock.mvp.view.LockSettingView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class LockSettingPresenter : BasePresenter<LockSettingView.View>(), LockSettingView.Presenter {

    /**
     * Created on the first request and shared by all seven calls, so the presenter holds a single
     * model for its whole life.
     */
    val model: LockSettingModel by lazy { LockSettingModel() }

    /**
     * Asks the server to sync time for the lock given by mac_id and passes one LockInfo from the
     * reply to the view's syncTime.
     */
    override fun syncTime(uid: Int, mac_id: String) {
        checkViewAttached()
        // The key is read once here and captured by the success lambda, so the reply is decrypted
        // with the same key that encrypted the request.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        // The non-null assertion throws before any request is made if the preference lookup
        // returns null.
        val deData = DesCbcUtil.encode(desKey!!, json)
        // The uid goes to the model as its own argument as well as inside the encrypted body.
        val disposable = model.syncTime(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        // The reply is hex text, so it must be converted to bytes before it can be
                        // decrypted.
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        // An empty decrypted reply is not parsed; it sends the view to lastLogin.
                        if(!Util.isEmpty(jsonStr)) {
                            // The anonymous TypeToken subclass keeps the generic arguments, so
                            // Gson builds a List of LockInfo and not untyped maps.
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                            )
                            // Two checks run in order: the statusCode inside the body must be 200,
                            // then errno must equal API_SUCCESS; only the errno failure shows the
                            // server's own errmsg.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Only the first element of data is used, so a successful
                                    // reply is expected to hold at least one LockInfo.
                                    syncTime(baseBean.data[0])
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }

                    }
                }, {
                    mRootVIew?.apply {
                        (it.cause ?: it).let {
                            showError(it.throwException())
                        }
                    }
                })
        // Every call ends by handing its disposable to the base presenter through addSubscription.
        addSubscription(disposable)

    }

    /**
     * Sends the same uid and mac_id body as syncTime to the reset endpoint.
     */
    override fun resetLock(uid: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.resetLock(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++" + jsonStr)
                        if(!Util.isEmpty(jsonStr)) {
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Unlike syncTime, the whole LockInfo list is passed to the
                                    // view, so an empty list still reaches resetLock.
                                    resetLock(baseBean.data)
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        // Same unwrapping as in syncTime: the cause is preferred over the outer
                        // throwable.
                        showError((it.cause ?: it).throwException())
                    }
                })
        addSubscription(disposable)

    }

    /**
     * Reports the outcome of a reset; the body is parsed with a Boolean data type, but that value
     * is never read.
     */
    override fun resetCallback(uid: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.resetCallback(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        if(!Util.isEmpty(jsonStr)) {
                            val baseBean = GsonUtils.fromJson<BaseBean<Boolean>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<Boolean>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Success depends only on statusCode and errno; a data value
                                    // of false still reaches resetSucceed.
                                    resetSucceed()
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        showError((it.cause ?: it).throwException())
                    }
                })
        addSubscription(disposable)

    }

    /**
     * Unlike the other calls, the encrypted body carries only the uid, wrapped in OnlyUidJson.
     */
    override fun getLockTime(uid: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OnlyUidJson(uid))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.getLockTime(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        if(!Util.isEmpty(jsonStr)) {
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // As in syncTime, only the first LockInfo is shown.
                                    getTime(baseBean.data[0])
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        showError((it.cause ?: it).throwException())
                    }
                })
        addSubscription(disposable)

    }

    /**
     * Sends the lock id and the is_update value for the given user. The String data in the reply
     * is parsed but ignored.
     */
    override fun update(uid: Int, lock_id: Int, is_update: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // All three arguments go into the encrypted body; only uid is also passed to the model on
        // its own.
        val json = GsonUtils.toJson(SetUpdateJson(uid, lock_id, is_update))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.update(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        if(!Util.isEmpty(jsonStr)) {
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<String>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // The view gets no data, only the signal that the server
                                    // accepted the change.
                                    setUpdateSuccess()
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        showError((it.cause ?: it).throwException())
                    }
                })
        addSubscription(disposable)

    }

    /**
     * Requests a time sync through the Lora endpoint. A successful reply produces no view
     * callback, so only failures are visible to the user.
     */
    override fun syncTimeLora(uid: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.syncTimeLora(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        if(!Util.isEmpty(jsonStr)) {
                            // The data type is Any because the payload is never read.
                            val baseBean = GsonUtils.fromJson<BaseBean<Any>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<Any>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                // The check is inverted here: the branch runs only when errno
                                // differs from API_SUCCESS, and success falls through silently.
                                if (baseBean.errno != StatusCode.API_SUCCESS) {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        showError((it.cause ?: it).throwException())
                    }
                })
        addSubscription(disposable)

    }

    /**
     * Reads the lock time through the Lora endpoint and shows it as text.
     */
    override fun getTimeLora(uid: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        val deData = DesCbcUtil.encode(desKey!!, json)
        val disposable = model.getTimeLora(uid, deData)
                .subscribe({ s ->
                    mRootVIew?.apply {
                        val jsonStr = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++++++$jsonStr")
                        if(!Util.isEmpty(jsonStr)) {
                            // The data field is parsed as one GetLockTimeBean object, not a list
                            // as in getLockTime.
                            val baseBean = GsonUtils.fromJson<BaseBean<GetLockTimeBean>>(
                                    jsonStr,
                                    object : TypeToken<BaseBean<GetLockTimeBean>>() {}.type
                            )
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Only the msg field of that bean is passed to showDataTime.
                                    showDataTime(baseBean.data.msg)
                                } else {
                                    showError(baseBean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.apply {
                        showError((it.cause ?: it).throwException())
                    }
                })
        // As in the other calls, the subscription is registered so the base presenter holds it
        // with the rest.
        addSubscription(disposable)

    }
}
