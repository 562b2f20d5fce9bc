/*
 * Asks the server about lock firmware versions and reports an upgrade back, showing each outcome
 * on the attached view. Each of the four requests follows one path: it serializes a JSON body,
 * encodes it with DesCbcUtil under the key read from UserPreference and subscribes to the matching
 * VersionModel call. The hex reply is then decoded with the same key and parsed as a BaseBean.
 * update and update2 differ only in which model method they call, and they handle the reply the
 * same way, including showEnd for errno 1000010. Every returned Disposable is passed to
 * addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.LockVersionBean
import com.soltevel.coslock.bean.json.UidModelJson
import com.soltevel.coslock.bean.json.UpdateVersionJson
import com.soltevel.coslock.bean.json.VersionCallbackJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.VersionModel
import com.soltevel.coslock.mvp.view.VersionView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class VersionPresenter : BasePresenter<VersionView.View>(), VersionView.Presenter {

    /**
     * Built lazily on the first request and shared by all four methods.
     */
    val model: VersionModel by lazy { VersionModel() }

    /**
     * 获取最新更新版本
     */
    override fun update(uid: Int, macId: String) {
        // Each of the four methods calls this before any request is built.
        checkViewAttached()
        val desKey: String = UserPreference.getString(UserPreference.DES_KEY, "")!!

        // The key read on the line above is captured here and reused to decode the reply, so the
        // request and its reply always use the same key.
        val d: Disposable = model.update(uid, DesCbcUtil.encode(desKey, GsonUtils.toJson(UpdateVersionJson(uid, macId))))
                .subscribe({ t ->
                    mRootVIew?.run {
                        // Nothing here runs when mRootVIew is null at reply time; the reply is
                        // then dropped without a view call or a log entry.
                        val decodedData = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(decodedData)) {
                            // A decoded body without a statusCode field counts as a lost login,
                            // just like an empty one. It returns early, so the log line is
                            // skipped.
                            if (!decodedData.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val response = GsonUtils.fromJson<BaseBean<LockVersionBean>>(decodedData, object : TypeToken<BaseBean<LockVersionBean>>() {}.type)
                            // The branches are tried in order, and any statusCode other than 200
                            // wins over errno. A reply with statusCode 500 and errno 1000010 shows
                            // the server-error message, not showEnd.
                            when {
                                response.statusCode != 200 -> showError("服务器出错！")
                                response.errno == StatusCode.API_SUCCESS -> showVersion(response.data)
                                response.errno == 1000010 -> showEnd()
                                else -> showError(response.errmsg)
                            }
                        } else {
                            lastLogin()
                        }
                        // Logs the decoded text after both an empty reply and a parsed one; only
                        // the early return above skips it.
                        LogUtil.i("api", decodedData)
                    }
                }, { error -> mRootVIew?.run { showError(throwException(error.cause ?: error)) } })
        addSubscription(d)
    }

    /**
     * 获取最新版本
     */
    override fun update2(uid: Int, macId: String) {
        checkViewAttached()
        val desKey: String = UserPreference.getString(UserPreference.DES_KEY, "")!!

        // Calls update2 on the model, but the reply is handled line for line as in update.
        val d: Disposable = model.update2(uid, DesCbcUtil.encode(desKey, GsonUtils.toJson(UpdateVersionJson(uid, macId))))
                .subscribe({ t ->
                    mRootVIew?.run {
                        val decodedData = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(decodedData)) {
                            if (!decodedData.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val response = GsonUtils.fromJson<BaseBean<LockVersionBean>>(decodedData, object : TypeToken<BaseBean<LockVersionBean>>() {}.type)
                            when {
                                response.statusCode != 200 -> showError("服务器出错！")
                                response.errno == StatusCode.API_SUCCESS -> showVersion(response.data)
                                response.errno == 1000010 -> showEnd()
                                else -> showError(response.errmsg)
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", decodedData)
                    }
                }, { error -> mRootVIew?.run { showError(throwException(error.cause ?: error)) } })
        addSubscription(d)
    }

    /**
     * 获取版本列表
     */
    override fun getVersionList(uid: Int, _model: String) {
        checkViewAttached()
        val desKey: String = UserPreference.getString(UserPreference.DES_KEY, "")!!

        val d: Disposable = model.getVersionList(uid, DesCbcUtil.encode(desKey, GsonUtils.toJson(UidModelJson(uid, _model))))
                .subscribe({ t ->
                    mRootVIew?.run {
                        val decodedData = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(decodedData)) {
                            if (!decodedData.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            // Unlike the other methods, logging happens only here, after the
                            // statusCode check, so an empty reply is never logged.
                            LogUtil.i("api", decodedData)
                            val response = GsonUtils.fromJson<BaseBean<List<LockVersionBean>>>(decodedData, object : TypeToken<BaseBean<List<LockVersionBean>>>() {}.type)
                            when {
                                response.statusCode != 200 -> showError("服务器出错！")
                                // No errno value leads to showEnd here; anything other than
                                // API_SUCCESS goes to showError with the server's errmsg.
                                response.errno == StatusCode.API_SUCCESS -> showVersionList(response.data)
                                else -> showError(response.errmsg)
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, { error -> mRootVIew?.run { showError(throwException(error.cause ?: error)) } })
        addSubscription(d)
    }

    /**
     * 升级回调
     * uid		  用户ID	int
     * mac_id	  mac码	    string
     * firmware_version	硬件版本	string
     */
    override fun callback(uid: Int, mac_id: String, firmware_version: String) {
        checkViewAttached()
        val desKey: String = UserPreference.getString(UserPreference.DES_KEY, "")!!

        // The request body is encoded once here; the log line below serializes a second
        // VersionCallbackJson with the same values just to print it.
        val encoded = DesCbcUtil.encode(desKey, GsonUtils.toJson(VersionCallbackJson(uid, mac_id, firmware_version)))
        LogUtil.i("api", "json ==== " + GsonUtils.toJson(VersionCallbackJson(uid, mac_id, firmware_version)))
        val d: Disposable = model.callback(uid, encoded)
                .subscribe({ t ->
                    mRootVIew?.run {
                        val decodedData = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(decodedData)) {
                            if (!decodedData.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            // Only errno matters on success: showSuccess receives an empty string
                            // rather than response.data.
                            val response = GsonUtils.fromJson<BaseBean<String>>(decodedData, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode != 200) showError("服务器出错！")
                            else if (response.errno == StatusCode.API_SUCCESS)
                                showSuccess("")
                            else
                                showError(response.errmsg)
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", decodedData)
                    }
                }, { error -> mRootVIew?.run { showError(throwException(error.cause ?: error)) } })
        addSubscription(d)
    }

}
