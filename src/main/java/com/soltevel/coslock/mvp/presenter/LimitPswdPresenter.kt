/*
 * Runs four encrypted requests through LimitPswdModel and reports each result to
 * LimitPswdView.View. Every method reads the key from UserPreference and DesCbcUtil-encodes a
 * Gson-serialized request object. The reply is hex text that is turned into bytes, decoded with
 * the same key and parsed as BaseBean. Empty or unrecognized replies go to lastLogin, failures go
 * to showError, and successes go to a callback specific to each method.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.LimitPswd
import com.soltevel.coslock.bean.json.DeletePasswordJson
import com.soltevel.coslock.bean.json.LimitPswdHistoryJson
import com.soltevel.coslock.bean.json.LimitPswsJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.LimitPswdModel
import com.soltevel.coslock.mvp.view.LimitPswdView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * 限时密码Presenter：生成限时密码、限时密码历史、删除限时密码及其回调
 */
class LimitPswdPresenter : BasePresenter<LimitPswdView.View>(), LimitPswdView.Presenter {

    /**
     * Created on first access and then reused for every request this presenter makes.
     */
    val model: LimitPswdModel by lazy { LimitPswdModel() }

    /**
     * 生成限时密码，成功后把密码交给 showPswd
     */
    override fun getLimitePswd(
        uid: Int,
        lock_id: Int,
        type: Int,
        note: String,
        startTime: String,
        endTime: String
    ) {
        checkViewAttached()
        // The key is read once per call and captured by the success lambda below, so the reply is
        // decoded with the same key that encoded this request, even if the stored value changes in
        // the meantime.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The !! makes a null key fail right here, before any request is built. The encrypted text
        // is the Gson JSON of all six arguments.
        val json = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LimitPswsJson(uid, lock_id, type, note, startTime, endTime))
        )
        val subscription = model.getLimitePswd(uid, json)
            .subscribe({ data ->
                mRootVIew?.let {
                    // The let block runs only while mRootVIew is non-null, so a reply that arrives
                    // without a view is dropped without being decoded or logged.
                    val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                    LogUtil.i("api", "data = $dataString")
                    // An empty decode result is sent to the view's lastLogin rather than
                    // showError, and return@let skips parsing.
                    if (Util.isEmpty(dataString)) {
                        it.lastLogin()
                        return@let
                    }
                    // This is a plain text search: any decoded body that lacks the characters
                    // statusCode also goes to lastLogin instead of reaching Gson.
                    if (!dataString.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    // The anonymous TypeToken keeps the generic type BaseBean<String> at runtime,
                    // so Gson fills data as a String.
                    val baseBeen: BaseBean<String> =
                        GsonUtils.fromJson(dataString, object : TypeToken<BaseBean<String>>() {}.type)
                    // Two checks decide the outcome. statusCode 200 with errno equal to
                    // StatusCode.API_SUCCESS shows the password, and 200 with any other errno
                    // shows the server's errmsg. Any other statusCode, say 500, shows the fixed
                    // message whatever errno holds.
                    if (baseBeen.statusCode == 200) {
                        if (baseBeen.errno == StatusCode.API_SUCCESS) {
                            it.showPswd(baseBeen.data)
                        } else {
                            it.showError(baseBeen.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }
            }, { throwable ->
                mRootVIew?.let {
                    // Uses the wrapped cause when there is one, otherwise the throwable itself,
                    // and shows whatever BasePresenter.throwException returns for it.
                    it.showError(throwException(throwable.cause ?: throwable))
                }
            })
        // This runs after subscribe returns, so the request is already under way when
        // BasePresenter receives it.
        addSubscription(subscription)
    }

    /**
     * 限时密码历史，分页
     */
    override fun getPasswordHistory(uid: Int, lock_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // page and pageSize are copied into LimitPswdHistoryJson without any check, so the server
        // receives them exactly as given.
        val json = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LimitPswdHistoryJson(uid, lock_id, page, pageSize))
        )
        val subscription = model.getPasswordHistory(uid, json)
            .subscribe({ data ->
                mRootVIew?.let {
                    val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                    LogUtil.i("api", "data = $dataString")
                    if (Util.isEmpty(dataString)) {
                        it.lastLogin()
                        return@let
                    }
                    if (!dataString.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    // Here data is parsed as BaseList<LimitPswd>, and the whole list object, not
                    // just its items, goes to showPswdHistoryList.
                    val baseBeen: BaseBean<BaseList<LimitPswd>> = GsonUtils.fromJson(
                        dataString,
                        object : TypeToken<BaseBean<BaseList<LimitPswd>>>() {}.type
                    )
                    if (baseBeen.statusCode == 200) {
                        if (baseBeen.errno == StatusCode.API_SUCCESS) {
                            it.showPswdHistoryList(baseBeen.data)
                        } else {
                            it.showError(baseBeen.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }
            }, { throwable ->
                mRootVIew?.let {
                    it.showError(throwException(throwable.cause ?: throwable))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 删除限时密码：服务器返回要写进锁里的数据，交给 deletePassword 下发
     */
    override fun deletePassword(uid: Int, lock_id: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The same four fields, uid, lock_id, mac_id and password_id, are sent again by
        // deleteCallback for the same entry.
        val json = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeletePasswordJson(uid, lock_id, mac_id, password_id))
        )
        val subscription = model.deletePassword(uid, json)
            .subscribe({ data ->
                mRootVIew?.let {
                    val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                    LogUtil.i("api", "data = $dataString")
                    if (Util.isEmpty(dataString)) {
                        it.lastLogin()
                        return@let
                    }
                    if (!dataString.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    // The reply is parsed as BaseData<LockInfo> because its data holds lock data,
                    // not a plain String.
                    val baseBeen: BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson(
                        dataString,
                        object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                    )
                    if (baseBeen.statusCode == 200) {
                        if (baseBeen.errno == StatusCode.API_SUCCESS) {
                            // Only sendLockData is passed on. The presenter never calls
                            // deleteCallback itself; that second step is left to the view.
                            it.deletePassword(baseBeen.data.sendLockData)
                        } else {
                            it.showError(baseBeen.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }
            }, { throwable ->
                mRootVIew?.let {
                    it.showError(throwException(throwable.cause ?: throwable))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 锁里删除成功后通知服务器
     */
    override fun deleteCallback(uid: Int, lock_id: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The payload is identical to the one in deletePassword, so the ids passed here decide
        // which entry is reported to the server as removed.
        val json = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeletePasswordJson(uid, lock_id, mac_id, password_id))
        )
        val subscription = model.deleteCallback(uid, json)
            .subscribe({ data ->
                mRootVIew?.let {
                    val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                    LogUtil.i("api", "data = $dataString")
                    if (Util.isEmpty(dataString)) {
                        it.lastLogin()
                        return@let
                    }
                    if (!dataString.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    val baseBeen: BaseBean<String> =
                        GsonUtils.fromJson(dataString, object : TypeToken<BaseBean<String>>() {}.type)
                    if (baseBeen.statusCode == 200) {
                        if (baseBeen.errno == StatusCode.API_SUCCESS) {
                            // The data String of a successful reply is shown as is through
                            // showSuccess, and failures follow the same paths as in the other
                            // three methods.
                            it.showSuccess(baseBeen.data)
                        } else {
                            it.showError(baseBeen.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }
            }, { throwable ->
                mRootVIew?.let {
                    it.showError(throwException(throwable.cause ?: throwable))
                }
            })
        addSubscription(subscription)
    }
}
