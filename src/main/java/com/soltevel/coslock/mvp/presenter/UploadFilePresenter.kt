/*
 * Uploads a file together with an encrypted description of its owner and target directory, then
 * passes the returned path to the view. upload encrypts UploadFileJson(uid, dir) with the DES key
 * from UserPreference and sends it with the file through UploadFileModel. It then hex-decodes and
 * decrypts the reply with the same key. An empty reply, or one without statusCode, goes to
 * lastLogin. A reply with statusCode 200 and errno API_SUCCESS hands its data string to
 * doWhitImageUrl.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.UploadFileJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UploadFileModel
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import java.io.File

class UploadFilePresenter : BasePresenter<UploadFileView.View>(), UploadFileView.Presenter{

    val model : UploadFileModel by lazy {
        UploadFileModel()
    }

    /**
     * order is not sent to the server. It is only passed back with the returned path, so
     * upload(uid, dir, file, 2) ends in doWhitImageUrl(path, 2), which lets the view match each
     * path to the order it supplied.
     */
    override fun upload(uid: Int, dir: String, file: File, order: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")!!
        val jsonStr = DesCbcUtil.encode(desKey, GsonUtils.toJson(UploadFileJson(uid, dir)))
        val subscription = model.uploadFile(uid, jsonStr, file).subscribe ({
            mRootVIew?.run {
                // the response body is hex-encoded DES-CBC ciphertext
                val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(data)) {
                    LogUtil.i("api", "data = $data")
                    // Decrypted text that has no statusCode is treated as a lost session rather
                    // than parsed, the same rule the other presenters follow.
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    // The reply is parsed as BaseBean<String>. Its data field is the stored path,
                    // which is logged below and forwarded on success.
                    val obj = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    LogUtil.i("api", "path = ${obj.data} orderr = $order")
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            doWhitImageUrl(obj.data, order)
                        } else {
                            showError(obj.errmsg)
                        }
                    } else {
                        showError("服务器错误")
                    }
                } else {
                    lastLogin()
                }
            }
        }, {
            mRootVIew?.run {   it.cause?.run { showError(throwException(it.cause ?: it)) } }
        })
        addSubscription(subscription)
    }
}
