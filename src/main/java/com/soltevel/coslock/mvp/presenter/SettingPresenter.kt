/*
 * Sends settings and lock-maintenance requests for a settings screen and reports each outcome to
 * the attached view. Every public method runs one pipeline: read the stored key, serialize a
 * request object to JSON with GsonUtils, encrypt it with DesCbcUtil, and pass the uid and
 * ciphertext to the matching SettingInfoModel call. The reply is then decrypted from hex, parsed
 * as BaseBean<String>, and routed to lastLogin, a method-specific success callback, or showError.
 * The lazily created model and the stored key are shared by all calls, and each subscription is
 * registered with the base presenter.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log
import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.GetServerTimeJson
import com.soltevel.coslock.bean.json.ResetCallBackJson
import com.soltevel.coslock.bean.json.ResetJson
import com.soltevel.coslock.bean.json.UpdateLockImageJson
import com.soltevel.coslock.bean.json.UpdateLockNoteJson
import com.soltevel.coslock.bean.json.UpdateLockQuantityJson
import com.soltevel.coslock.bean.json.UpdatePswdJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.SettingInfoModel
import com.soltevel.coslock.mvp.view.SettingInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable

/**
 * The seven overrides differ only in request JSON type, model method and success callback; the
 * decrypt, check and parse steps are identical in each.
 */
class SettingPresenter : BasePresenter<SettingInfoView.View>(), SettingInfoView.Presenter {

    /**
     * Built on first access, so the first request creates it; every later request reuses that one
     * instance.
     */
    val model:SettingInfoModel by lazy {
        SettingInfoModel()
    }

    /**
     * Changes the password; the detailed notes on this method apply equally to the six that
     * follow.
     */
    override fun updatePswd(uid: Int, mac_id: String, pswd: String){
        checkViewAttached()
        // Held in a local val that the success lambda captures, so the reply is decrypted with the
        // same key that encrypted the request, even if the preference changes while the call is in
        // flight.
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(UpdatePswdJson(uid, mac_id, pswd))
        // The non-null assertion throws NullPointerException here, before any request is made, if
        // the preference lookup returns null.
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        // The uid goes to the model in the clear alongside the encrypted body.
        val subscription: Disposable = model.updatePassword(uid, encode).subscribe({
            // The local shadows the inherited nullable view; if no view is attached when the reply
            // arrives, the lambda returns and the reply is dropped.
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            // The reply body is a hex string, so it is converted to bytes and then decrypted with
            // the request key.
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            // An empty decryption result is not parsed and sends the user to lastLogin.
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            // A plain substring test stands in for validation: any text lacking "statusCode" is
            // treated like an empty reply rather than handed to Gson.
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            // The anonymous TypeToken subclass keeps the generic argument so Gson builds
            // BaseBean<String> instead of an erased BaseBean.
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            // Success needs both levels. For example, statusCode 200 with errno API_SUCCESS calls
            // the success callback; statusCode 200 with any other errno shows the server's errmsg;
            // statusCode 500 shows the fixed message whatever errno holds.
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    mRootVIew.showPswdResult(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            // On failure, an exception that carries a cause is unwrapped one level before
            // throwException converts it to the text that is shown.
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        // The Disposable is kept by the base presenter; this method never disposes it itself.
        addSubscription(subscription)
    }

    /**
     * Same pipeline with a ResetJson body; success reports the data string through
     * resetServiceSuccess.
     */
    override fun reset(uid: Int, mac_id: String) {
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(ResetJson(uid, mac_id))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.reset(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    // The data string reaches the view exactly as decrypted, with no further
                    // parsing here.
                    mRootVIew.resetServiceSuccess(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }

    /**
     * Same pipeline with an UpdateLockNoteJson body; note, quantity and image updates all report
     * success through showSuccess, so the view cannot tell them apart by callback.
     */
    override fun updateLockInfo_Note(uid: Int, lock_id: Int, note: String) {
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        // The note text is serialized into the encrypted body as given; no trimming or length
        // check happens here.
        val jsonString: String = GsonUtils.toJson(UpdateLockNoteJson(uid, lock_id, note))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.updateLockInfo_Note(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    mRootVIew.showSuccess(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }

    /**
     * Same pipeline with an UpdateLockQuantityJson body; the quantity is sent as given, with no
     * range check in this presenter.
     */
    override fun updateLockInfo_Quantity(uid: Int, lock_id: Int, quantity: Int) {
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(UpdateLockQuantityJson(uid, lock_id, quantity))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.updateLockInfo_Quantity(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    mRootVIew.showSuccess(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }

    /**
     * Same pipeline with an UpdateLockImageJson body; the image string is embedded in the JSON as
     * passed, so any encoding is up to the caller.
     */
    override fun updateLockInfo_Image(uid: Int, lock_id: Int, image: String) {
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(UpdateLockImageJson(uid, lock_id, image))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.updateLockInfo_Image(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    mRootVIew.showSuccess(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }

    /**
     * Same pipeline with a ResetCallBackJson body; the log line is written before
     * checkViewAttached runs.
     */
    override fun callbackReset(uid: Int, mac_id: String) {
        Log.i("api","重置回调！")
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(ResetCallBackJson(uid, mac_id))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.callbackReset(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    // showCallBackResult gets the raw data string.
                    mRootVIew.showCallBackResult(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }

    /**
     * Same pipeline with a GetServerTimeJson body; like callbackReset, it logs before
     * checkViewAttached runs.
     */
    override fun getServerTime(uid: Int, mac_id: String) {
        Log.i("api","重置回调！")
        checkViewAttached()
        val dKey:String? = UserPreference.getString(UserPreference.KEY,"")
        val jsonString: String = GsonUtils.toJson(GetServerTimeJson(uid, mac_id))
        val encode: String = DesCbcUtil.encode(dKey!!, jsonString)
        val subscription: Disposable = model.getServerTime(uid, encode).subscribe({
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            val decode: String = DesCbcUtil.decode(dKey, ByteTool.hexStringToBytes(it))
            if(Util.isEmpty(decode)){
                mRootVIew.lastLogin()
                return@subscribe
            }
            if (!decode.contains("statusCode")) {
                mRootVIew.lastLogin()
                return@subscribe
            }
            val t = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {
            }.type)
            if (t.statusCode == 200) {
                if (t.errno == StatusCode.API_SUCCESS) {
                    // No time parsing happens in this presenter; showServerTime receives the data
                    // field exactly as the server returned it.
                    mRootVIew.showServerTime(t.data)
                } else {
                    mRootVIew.showError(t.errmsg)
                }
            } else {
                mRootVIew.showError("服务器出错！")
            }
        },{
            // Errors follow the same unwrap-and-show path as every other request in this class.
            val mRootVIew:SettingInfoView.View = mRootVIew ?: return@subscribe
            mRootVIew.showError(throwException(it.cause ?: it))
        })
        addSubscription(subscription)
    }
}
