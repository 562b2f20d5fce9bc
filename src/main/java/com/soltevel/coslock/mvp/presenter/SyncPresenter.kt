/*
 * Drives lock synchronisation with the server through four calls sharing one shape: read the DES
 * key from UserPreference, encode a JSON request with it, send it through SyncModel, then
 * hex-parse and decode the reply and route it to a SyncView.View callback. syncNotify, updateAdmin
 * and syncManager send the same UpdateAdminPasswordJson of uid and lock_id and differ only in
 * endpoint, reply type and callback. syncPwdAndCard sends a numeric lock id plus three Int flags.
 * An empty decoded reply, or one without the text statusCode, goes to lastLogin, and a stream
 * error goes to showError after unwrapping its cause.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.SyncPwdAndCardJson
import com.soltevel.coslock.bean.json.UpdateAdminPasswordJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.SyncModel
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class SyncPresenter : BasePresenter<SyncView.View>(), SyncView.Presenter{

    /**
     * Built lazily on the first call and then reused by all four methods.
     */
    val model: SyncModel by lazy { SyncModel() }

    /**
     * Only success or failure matters here: the BaseBean<String> payload is never read, and
     * success calls notifySuccess with no arguments.
     */
    override fun syncNotify(uid: Int, lock_id: String) {
        checkViewAttached()
        // Read on every call rather than cached, so each request uses whatever key is stored at
        // that moment.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        addSubscription(model.syncNotify(
            uid,
            DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateAdminPasswordJson(uid, lock_id)))
        ).subscribe({
            // Null when the view detached before the reply arrived, in which case nothing is
            // reported.
            mRootVIew?.let { mRootVIew ->
                val da = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(da)) {
                    //判断是否是最后登录的用户
                    if(!da.contains("statusCode")){
                        mRootVIew.lastLogin()
                        return@let
                    }
                    val obj = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>?>() {}.type)
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            mRootVIew.notifySuccess()
                        } else {
                            mRootVIew.showError(obj.errmsg)
                        }
                    } else {
                        mRootVIew.showError("服务器出错！")
                    }
                } else {
                    mRootVIew.lastLogin()
                }
                // Runs for both the empty reply and a fully handled reply, but not after the early
                // return for a reply missing statusCode.
                Log.i("api", da)
            }
        },{
            mRootVIew?.let { mRootVIew ->
                mRootVIew.showError(throwException(it.cause ?: it))
            }
        }))
    }

    /**
     * Same request body as syncNotify, but the reply is parsed as BaseBean<BaseData<LockInfo?>?>
     * and its data is cast to BaseData<LockInfo> before update receives it.
     */
    override fun updateAdmin(uid: Int, lock_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        addSubscription(model.updateAdmin(
            uid,
            DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateAdminPasswordJson(uid, lock_id)))
        ).subscribe({
            mRootVIew?.let { mRootVIew ->
                val da = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                Log.i("api", "da ===  $da")
                if (!Util.isEmpty(da)) {
                    //判断是否是最后登录的用户
                    if(!da.contains("statusCode")){
                        mRootVIew.lastLogin()
                        return@let
                    }
                    val obj = GsonUtils.fromJson<BaseBean<BaseData<LockInfo?>?>>(da, object : TypeToken<BaseBean<BaseData<LockInfo?>?>?>() {}.type)
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            // The LockInfo type argument of this cast is not checked at runtime
                            // because of generic erasure; only the BaseData type itself is.
                            mRootVIew.update(obj.data as BaseData<LockInfo>)
                        } else {
                            mRootVIew.showError(obj.errmsg)
                        }
                    } else {
                        mRootVIew.showError("服务器出错！")
                    }
                } else {
                    mRootVIew.lastLogin()
                }
                Log.i("api", da)
            }
        },{
            mRootVIew?.let { mRootVIew ->
                mRootVIew.showError(throwException(it.cause ?: it))
            }
        }))
    }

    /**
     * Unlike the other three methods this one also returns early on an empty reply, so parsing
     * runs only when the decoded text is non-empty and contains statusCode; the result is logged
     * before any check.
     */
    override fun syncManager(uid: Int, lock_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        addSubscription(model.syncManager(uid,
            DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateAdminPasswordJson(uid, lock_id)))
        ).subscribe({
            mRootVIew?.let { mRootVIew ->
                val da = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "result == $da")
                if (!Util.isEmpty(da)) {
                    //判断是否是最后登录的用户
                    if(!da.contains("statusCode")){
                        mRootVIew.lastLogin()
                        return@let
                    }
                } else {
                    mRootVIew.lastLogin()
                    return@let
                }
                // Reached only past both guards above, so Gson is never handed an empty string
                // here.
                val obj = GsonUtils.fromJson<BaseBean<BaseData<LockInfo?>?>>(da, object : TypeToken<BaseBean<BaseData<LockInfo?>?>?>() {}.type)
                if (obj.statusCode == 200) {
                    if (obj.errno == StatusCode.API_SUCCESS) {
                        mRootVIew.sync(obj.data as BaseData<LockInfo>)
                    } else {
                        mRootVIew.showError(obj.errmsg)
                    }
                } else {
                    mRootVIew.showError("服务器出错！")
                }
            }
        },{
            mRootVIew?.let { mRootVIew ->
                mRootVIew.showError(throwException(it.cause ?: it))
            }
        }))
    }

    /**
     * lock_id is an Int here, not a String as in the other calls, and isGateWay, isLora and isWifi
     * are forwarded unchanged inside SyncPwdAndCardJson.
     */
    override fun syncPwdAndCard(uid: Int, lock_id: Int, isGateWay:Int, isLora:Int, isWifi:Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        addSubscription(model.syncPwdAndCard(uid,
            DesCbcUtil.encode(key!!, GsonUtils.toJson(SyncPwdAndCardJson(uid, lock_id,isGateWay,isLora,isWifi)))
        ).subscribe({
            mRootVIew?.let { mRootVIew ->
                val da = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                Log.i("api", "da ===  $da")
                if (!Util.isEmpty(da)) {
                    //判断是否是最后登录的用户
                    if(!da.contains("statusCode")){
                        mRootVIew.lastLogin()
                        return@let
                    }
                    val obj = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>?>() {}.type)
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            // Calls sync with no arguments, unlike syncManager, which passes lock
                            // data to its sync callback.
                            mRootVIew.sync()
                        } else {
                            mRootVIew.showError(obj.errmsg)
                        }
                    } else {
                        mRootVIew.showError("服务器出错！")
                    }
                } else {
                    mRootVIew.lastLogin()
                }
                Log.i("api", da)
            }
        },{
            // Same unwrapping as the other error handlers: a wrapped exception's cause is reported
            // in place of the wrapper.
            mRootVIew?.let { mRootVIew ->
                mRootVIew.showError(throwException(it.cause ?: it))
            }
        }))
    }
}
