/*
 * Sends lock-history and lock-log requests for the open-lock list screen and turns the replies
 * into view callbacks. Each method reads the stored key and serialises a request object to JSON.
 * It encodes that JSON with DesCbcUtil and passes it to OpenLockListModel with the uid. The reply
 * comes back as a hex string, which is turned into bytes and decoded with the same key. Checks
 * then run in a fixed order: empty text or no statusCode leads to lastLogin, a non-200 status or a
 * failing errno leads to showError, and only success reaches the data callback, all while
 * mRootVIew is non-null.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.LockSettingJson
import com.soltevel.coslock.bean.json.OpenLockHistoryJson
import com.soltevel.coslock.bean.json.SyncLogJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.OpenLockListModel
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class OpenLockListPresenter : BasePresenter<OpenLockListView.View>(), OpenLockListView.Presenter {


    /**
     * Created on first use, and the one instance is shared by all three request methods.
     */
    val model by lazy {
        OpenLockListModel()
    }

    override fun getOpenLockList(uid: Int, lock_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // The key is read once and captured by the callbacks, so the reply is decoded with the
        // same value that encoded the request, even if the preference changes in between; the !!
        // below throws a NullPointerException if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OpenLockHistoryJson(uid, lock_id, page, pageSize))
        val sign = DesCbcUtil.encode(key!!, json)
        val disposable = model.openLockHistory(uid, sign)
                .subscribe({ t: String ->
                    mRootVIew?.let {
                        val str = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(t))
                        LogUtil.i("api", str)
                        if (Util.isEmpty(str)) {
                            it.lastLogin()
                        } else {
                            // a response without a status code means the session is no longer valid
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken keeps the nested generic arguments at
                            // runtime, so Gson can build BaseBean, BaseList and OpenLockHistory
                            // objects; a plain class literal would lose them.
                            val any = GsonUtils.fromJson<BaseBean<BaseList<OpenLockHistory>>>(
                                    str, object : TypeToken<BaseBean<BaseList<OpenLockHistory>>?>() {}.type)
                            // The status is checked before errno: a 200 with a failing errno shows
                            // the server's errmsg, and any other status shows a fixed message.
                            if (any.statusCode == 200) {
                                if (any.errno == StatusCode.API_SUCCESS) {
                                    it.showOpenLockList(any.data)
                                } else {
                                    it.showError(any.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        }
                    }
                }, { t: Throwable ->
                    mRootVIew?.let {
                        // Uses the wrapped cause when there is one, so the message describes the
                        // underlying failure rather than its wrapper.
                        it.showError(throwException(t.cause ?: t))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Asks for lock data for the lock given by mac_id; on success it hands sendLockData to the
     * view with code 1.
     */
    override fun getOpenLog(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(LockSettingJson(uid, mac_id))
        val sign = DesCbcUtil.encode(key!!, json)
        val disposable = model.getOpenLog(uid, sign)
                .subscribe({ t: String ->
                    mRootVIew?.let {
                        val str = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(t))
                        LogUtil.i("api", str)
                        if (Util.isEmpty(str)) {
                            it.lastLogin()
                        } else {
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val any = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(
                                    str, object : TypeToken<BaseBean<BaseData<LockInfo>>?>() {}.type)
                            if (any.statusCode == 200) {
                                if (any.errno == StatusCode.API_SUCCESS) {
                                    // Code 1 is the same value that syncOpenLog sends when its
                                    // reply text contains "true".
                                    it.getInfo(1, any.data.sendLockData)
                                } else {
                                    it.showError(any.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        }
                    }
                }, { t: Throwable ->
                    mRootVIew?.let {
                        it.showError(throwException(t.cause ?: t))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Uploads syncData for the lock and reports the result through getInfo, with code 1 or 2
     * chosen from the decoded reply.
     */
    override fun syncOpenLog(uid: Int, mac_id: String, syncData: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(SyncLogJson(uid, mac_id, syncData))
        val sign = DesCbcUtil.encode(key!!, json)
        val disposable = model.syncOpenLog(uid, sign)
                .subscribe({ t: String ->
                    mRootVIew?.let {
                        // Unlike the other two methods, this one logs the raw hex reply before
                        // decoding, so the undecoded text can be seen even when decoding yields
                        // nothing.
                        LogUtil.i("api", "it ==" + t)
                        val str = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(t))
                        LogUtil.i("api", str)
                        if (Util.isEmpty(str)) {
                            it.lastLogin()
                        } else {
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val any = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(
                                    str, object : TypeToken<BaseBean<BaseData<LockInfo>>?>() {}.type)
                            if (any.statusCode == 200) {
                                if (any.errno == StatusCode.API_SUCCESS) {
                                    // The choice scans the whole decoded text, not a parsed field:
                                    // the substring "true" anywhere in any key or value selects 1,
                                    // and a reply without it selects 2.
                                    if (str.contains("true")) {
                                        it.getInfo(1, any.data.sendLockData)
                                    } else {
                                        it.getInfo(2, any.data.sendLockData)
                                    }
                                } else {
                                    it.showError(any.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        }
                    }
                }, { t: Throwable ->
                    mRootVIew?.let {
                        it.showError(throwException(t.cause ?: t))
                    }
                })
        addSubscription(disposable)
    }


}
