/*
 * Sends encrypted password-management requests for a lock and passes the decrypted replies to the
 * attached view. Every request method takes the same path. It checks that a view is attached,
 * reads the DES key from user preferences, encrypts a JSON request body with that key, and
 * subscribes to the matching model call with the user id and the ciphertext. Each reply arrives as
 * hex text, is decrypted with the same key and parsed into a BaseBean. It then leads to exactly
 * one view callback: success, the server's error message, a fixed server-error message, or a call
 * to log in again. Each subscription ends up with addSubscription in the base presenter.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.PassWordBean
import com.soltevel.coslock.bean.json.GetPwdListJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.ReAddPasswordJson
import com.soltevel.coslock.bean.json.UpPinInfoJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.GetPwdListModel
import com.soltevel.coslock.mvp.view.GetPwdListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.google.gson.reflect.TypeToken

/**
 *   file：com.soltevel.coslock.mvp.presenter  GetPwdListPresenter.kt
 *   desc：获取密码列表的presenter
 */

class GetPwdListPresenter : BasePresenter<GetPwdListView.View>(),
        GetPwdListView.Presenter {
    /**
     * Created on first access and then reused by every request method, so all calls go through one
     * model instance.
     */
    val model: GetPwdListModel by lazy { GetPwdListModel() }

    /**
     * Requests one page of passwords for the lock given by mac_id; page and pageSize go into the
     * encrypted body unchanged.
     */
    override fun getPwdList(uid: Int, mac_id: String, page: Int, pageSize: Int) {
        checkViewAttached()
        // The key is read on each call, so a key changed in preferences applies to the next
        // request; this same local value also decrypts the reply, keeping both directions on one
        // key.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(
                desKey!!,
                GsonUtils.toJson(GetPwdListJson(uid, mac_id, page, pageSize))
        )
        // Only uid travels beside the ciphertext; the lock id, the paging values and any password
        // id exist only inside the encrypted JSON.
        val subscription = model.getPwdList(uid, json)
                .subscribe({ data ->
                    mRootVIew?.let {
                        // The reply is hex text: it is turned into bytes first, then decrypted
                        // into the JSON string that is logged and parsed below.
                        val dataString = DesCbcUtil.decode(desKey!!, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api", "data = $dataString")
                        // A decrypted body without the text statusCode anywhere in it is treated
                        // as a lost session, not as a parse error, so the view is told to log in
                        // again and nothing is parsed.
                        if (!dataString.contains("statusCode")) {
                            it.lastLogin()
                            return@let
                        }
                        // The anonymous TypeToken subclass keeps the full generic type, so Gson
                        // can build the nested BaseList of PassWordBean instead of raw maps.
                        val baseBeen: BaseBean<BaseList<PassWordBean>> =
                                GsonUtils.fromJson(dataString, object : TypeToken<BaseBean<BaseList<PassWordBean>>>() {}.type)
                        // Two levels decide the outcome. For example, statusCode 200 with errno
                        // equal to API_SUCCESS shows the list, and statusCode 200 with any other
                        // errno shows the server's errmsg. Any other statusCode, such as 500,
                        // shows the fixed server-error text.
                        if (baseBeen.statusCode == 200) {
                            if (baseBeen.errno == StatusCode.API_SUCCESS) {
                                it.showPwdList(baseBeen.data)
                            } else {
                                it.showError(baseBeen.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    }
                }, { throwable ->
                    mRootVIew?.let {
                        // The cause is unwrapped when one is present, so the message comes from
                        // the underlying failure; throwException from the base presenter turns it
                        // into the text that is shown.
                        it.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }

    /**
     * Asks the server to add an existing password to the lock again; the fourth request field,
     * isLora, is always 0 here.
     */
    override fun reAddPassword(uid: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(
                desKey!!,
                GsonUtils.toJson(ReAddPasswordJson(uid, mac_id, password_id, 0))
        )
        val subscription = model.reAddPassword(uid, json)
                .subscribe({ data ->
                    mRootVIew?.let {
                        // desKey needs no !! here, because the earlier desKey!! on this local val
                        // smart-casts it to non-null for the rest of the method, lambdas included.
                        val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api", "data = $dataString")
                        if (!dataString.contains("statusCode")) {
                            it.lastLogin()
                            return@let
                        }
                        val baseBeen:
                                BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson(dataString, object :
                                TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                        if (baseBeen.statusCode == 200) {
                            if (baseBeen.errno == StatusCode.API_SUCCESS) {
                                // Only the v of the first sendLockData entry reaches the view,
                                // together with the password_id the server returns.
                                it.addPassword(
                                        baseBeen.data.sendLockData[0].v,
                                        baseBeen.data.password_id
                                )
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
     * Builds the same request body as reAddPassword, with isLora 0, but sends it through the
     * model's delete call.
     */
    override fun deletePassword(uid: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(
                desKey!!,
                GsonUtils.toJson(ReAddPasswordJson(uid, mac_id, password_id, 0))
        )
        val subscription = model.deletePassword(uid, json)
                .subscribe({ data ->
                    mRootVIew?.let {
                        val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api", "data = $dataString")
                        if (!dataString.contains("statusCode")) {
                            it.lastLogin()
                            return@let
                        }
                        val baseBeen:
                                BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson(dataString, object :
                                TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                        if (baseBeen.statusCode == 200) {
                            if (baseBeen.errno == StatusCode.API_SUCCESS) {
                                // Unlike reAddPassword, this passes the whole sendLockData list,
                                // so the view receives every entry the server returned.
                                it.deletePasswordFinish(
                                        baseBeen.data.sendLockData,
                                        baseBeen.data.password_id
                                )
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
     * Convenience overload that is not part of the view contract; it forwards to the four-argument
     * version with isLora set to 0.
     */
    fun deletePasswordInAccessControl(uid: Int, mac_id: String, password_id: Int) {
        deletePasswordInAccessControl(uid, mac_id, password_id, 0)
    }

    /**
     * isLora goes into the request body unchanged; the three-argument overload supplies 0.
     */
    override fun deletePasswordInAccessControl(
            uid: Int,
            mac_id: String,
            password_id: Int,
            isLora: Int
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(
                desKey!!,
                GsonUtils.toJson(ReAddPasswordJson(uid, mac_id, password_id, isLora))
        )
        val subscription = model.deletePasswordInAccessControl(uid, json)
                .subscribe({ data ->
                    mRootVIew?.let {
                        val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api", "data = $dataString")
                        if (!dataString.contains("statusCode")) {
                            it.lastLogin()
                            return@let
                        }
                        // The data part is parsed as a plain String and never read; success only
                        // triggers remoteCheck on the view.
                        val baseBeen: BaseBean<String> =
                                GsonUtils.fromJson(dataString, object : TypeToken<BaseBean<String>>() {}.type)
                        if (baseBeen.statusCode == 200) {
                            if (baseBeen.errno == StatusCode.API_SUCCESS) {
                                it.remoteCheck()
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
     * Changes a password's start_time, end_time and note; the values go into the encrypted body
     * exactly as given.
     */
    override fun updatePassword(
            uid: Int,
            start_time: Int,
            end_time: Int,
            note: String,
            password_id: Int
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(
                desKey!!,
                GsonUtils.toJson(UpPinInfoJson(uid, start_time, end_time, note, password_id))
        )
        // The request is serialized a second time only to log the plain JSON; the logged text and
        // the encrypted body come from the same values.
        LogUtil.i(
                "api",
                "json == " + GsonUtils.toJson(
                        UpPinInfoJson(
                                uid,
                                start_time,
                                end_time,
                                note,
                                password_id
                        )
                )
        )
        val subscription = model.updatePassword(uid, json)
                .subscribe({ data ->
                    mRootVIew?.let {
                        val dataString = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api", "data = $dataString")
                        if (!dataString.contains("statusCode")) {
                            it.lastLogin()
                            return@let
                        }
                        val baseBeen: BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson(
                                dataString,
                                object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                        )
                        if (baseBeen.statusCode == 200) {
                            if (baseBeen.errno == StatusCode.API_SUCCESS) {
                                // The reply is parsed into BaseData of LockInfo, but none of its
                                // data is used; success is reported through showSuccess alone.
                                it.showSuccess("")
                            } else {
                                it.showError(baseBeen.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    }
                }, { throwable ->
                    mRootVIew?.let {
                        // This is the same error path as in the other methods: network or
                        // conversion failures reach the view only while it is still attached.
                        it.showError(throwException(throwable.cause ?: throwable))
                    }
                })
        addSubscription(subscription)
    }
}
