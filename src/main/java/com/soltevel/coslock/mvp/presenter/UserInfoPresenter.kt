/*
 * Loads and updates one user's details through UserInfoModel, with both calls following the same
 * encrypted round trip. Each method serialises a request object with Gson, DES-CBC encodes it with
 * the key stored under UserPreference.KEY and subscribes to the model call. The returned hex
 * string is decoded to bytes and decrypted with that same key. The result goes through the same
 * checks: an empty or malformed reply calls lastLogin, a good one reaches showUserInfo or
 * showSuccess, and anything else reaches showError. Every subscription is handed to
 * addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log
import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.GetUserInfoIson
import com.soltevel.coslock.bean.json.UpdateUserJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UserInfoModel
import com.soltevel.coslock.mvp.view.UserInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class UserInfoPresenter :BasePresenter<UserInfoView.View>(),UserInfoView.Presenter{
    val model by lazy { UserInfoModel() }

    override fun getUserInfoDetile(uid: Int, manage_id: Int) {
        checkViewAttached()
        // The same key must decrypt the response inside the callback, so it is captured here
        // rather than read again later.
        val desKey = UserPreference.getString(UserPreference.KEY, "")
        val json = GetUserInfoIson(uid, manage_id)
        val jsonStr = GsonUtils.toJson(json)
        val encodeStr = DesCbcUtil.encode(desKey!!,jsonStr)
        val subscription = model.getUserInfo(uid,encodeStr)
                .subscribe({ s ->
                    mRootVIew?.let{
                        val encodeBytes = ByteTool.hexStringToBytes(s)
                        val decodeStr = DesCbcUtil.decode(desKey, encodeBytes)
                        // Both an empty decryption and one lacking "statusCode" end in lastLogin.
                        // Only the empty case still reaches the Log.i call, because the other
                        // returns from let first.
                        if(Util.isEmpty(decodeStr)){ it.lastLogin() }
                        else{
                            if(!decodeStr.contains("statusCode")){ it.lastLogin(); return@let }
                            // A TypeToken is used because the generic BaseBean<UserInfo> type
                            // would otherwise be lost to erasure, and Gson could not build the
                            // nested data field.
                            val baseBean = GsonUtils.fromJson<BaseBean<UserInfo>>(decodeStr, object : TypeToken<BaseBean<UserInfo>>(){}.type)
                            // The outer check is statusCode 200 and the inner one is errno equal
                            // to API_SUCCESS. A reply of 200 with a failing errno shows the
                            // server's errmsg, and any other statusCode shows the fixed message.
                            if (baseBean.statusCode==200){
                                if (baseBean.errno == StatusCode.API_SUCCESS){
                                    it.showUserInfo(baseBean.data)
                                }else{ it.showError(baseBean.errmsg) }
                            }else{ it.showError("服务器出错！") }
                        }
                        Log.i("api", decodeStr)
                    }
                },{
                    // Errors are reported through throwException, which receives the wrapped cause
                    // when there is one, so the view sees the underlying failure rather than the
                    // wrapper.
                    mRootVIew?.let{ v -> v.showError(throwException(it.cause ?: it)) }
                })
        addSubscription(subscription)
    }

    /**
     * All seven arguments go unchanged into UpdateUserJson. The reply data is parsed as a plain
     * String and handed to showSuccess.
     */
    override fun updateUserInfo(uid: Int, mobile: String, start_time: String, end_time: String, is_face: Int, lock_id: Int,manage_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.KEY, "")
        val json = UpdateUserJson(uid, mobile, start_time, end_time, is_face, lock_id,manage_id)
        val jsonStr = GsonUtils.toJson(json)
        val encodeStr = DesCbcUtil.encode(desKey!!,jsonStr)
        val subscription = model.updateUserInfo(uid,encodeStr)
                .subscribe({ s ->
                    mRootVIew?.let{
                        val encodeBytes = ByteTool.hexStringToBytes(s)
                        val decodeStr = DesCbcUtil.decode(desKey, encodeBytes)
                        if(Util.isEmpty(decodeStr)){ it.lastLogin() }
                        else{
                            if(!decodeStr.contains("statusCode")){ it.lastLogin(); return@let }
                            // Here data is typed as String, unlike the UserInfo payload of
                            // getUserInfoDetile, so the TypeToken differs even though the checks
                            // are identical.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decodeStr, object : TypeToken<BaseBean<String>>(){}.type)
                            if (baseBean.statusCode==200){
                                if (baseBean.errno == StatusCode.API_SUCCESS){
                                    it.showSuccess(baseBean.data)
                                }else{ it.showError(baseBean.errmsg) }
                            }else{ it.showError("服务器出错！") }
                        }
                        Log.i("api", decodeStr)
                    }
                },{
                    // Nothing is shown if the view has been detached by the time the error
                    // arrives.
                    mRootVIew?.let{ v -> v.showError(throwException(it.cause ?: it)) }
                })
        addSubscription(subscription)
    }
}
