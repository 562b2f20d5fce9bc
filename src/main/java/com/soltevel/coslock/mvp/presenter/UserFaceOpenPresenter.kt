/*
 * Sends an encrypted open-lock request together with a face image file and reports the server's
 * decrypted answer to the attached view. The request JSON built from uid, mac_id and manage_id is
 * DES-CBC encoded with the key stored under DES_KEY and passed with the file to
 * UploadFaceImgModel. The reply string is hex-decoded, decrypted with the same key, checked in
 * stages and sent to exactly one view callback.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log
import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.GetOpenLockAndFaceJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UploadFaceImgModel
import com.soltevel.coslock.mvp.view.UserFaceOpenView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken
import java.io.File

class UserFaceOpenPresenter :BasePresenter<UserFaceOpenView.View>(),UserFaceOpenView.Presenter{
    val model by lazy { UploadFaceImgModel() }

    override fun getOpenLockAndFace(uid: Int,mac_id:String,manage_id: Int,file: File) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GetOpenLockAndFaceJson(uid,mac_id,manage_id)
        val jsonStr = GsonUtils.toJson(json)
        // The key is read once and reused to decrypt the reply, so request and response must share
        // it; a null stored key throws here because of the not-null assertion.
        val encodeStr = DesCbcUtil.encode(desKey!!,jsonStr)
        val subscription = model.getOpenLockAndFace(uid, encodeStr,file)
                .subscribe({ s ->
                    mRootVIew?.let{
                        val encodeBytes = ByteTool.hexStringToBytes(s)
                        val decodeStr = DesCbcUtil.decode(desKey, encodeBytes)
                        if(Util.isEmpty(decodeStr)){ it.lastLogin() }
                        else{
                            // A decrypted text without "statusCode" is handled like an empty one,
                            // and return@let skips the log line below, so such replies are never
                            // logged.
                            if(!decodeStr.contains("statusCode")){ it.lastLogin(); return@let }
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(decodeStr, object : TypeToken<BaseBean<BaseData<LockInfo>>>(){}.type)
                            // Success needs statusCode 200 and then errno equal to API_SUCCESS.
                            // For example, 200 with another errno shows errmsg, while 500 shows
                            // the fixed server-error text.
                            if (baseBean.statusCode==200){
                                if (baseBean.errno == StatusCode.API_SUCCESS){
                                    it.lockOpen(baseBean.data.sendLockData, baseBean.data.historyId)
                                }else{ it.showError(baseBean.errmsg) }
                            }else{ it.showError("服务器出错！") }
                        }
                        Log.i("api", decodeStr)
                    }
                },{
                    // On failure the exception's cause is used when present, turned into a message
                    // by throwException and shown only if a view is still attached.
                    mRootVIew?.let{ v -> v.showError(throwException(it.cause ?: it)) }
                })
        addSubscription(subscription)
    }
}
