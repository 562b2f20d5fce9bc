/*
 * Sends one encrypted password callback request and reports the outcome to the attached view,
 * using the same encrypt, send, decrypt and classify sequence as PassengerPresenter. The request
 * JSON is DES-CBC-encrypted with the key from user preferences, and the hex reply is decrypted
 * with that key. Empty plaintext, or plaintext without statusCode, leads to lastLogin. A parsed
 * BaseBean<String> leads to showSuccess or showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.PasswordCallbackJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PasswordCallbackModel
import com.soltevel.coslock.mvp.view.PasswordCallView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class PasswordCallbackPresenter : BasePresenter<PasswordCallView.View>(), PasswordCallView.Presenter {

    /**
     * Created on the first passwordCallback call.
     */
    val model by lazy { PasswordCallbackModel() }

    override fun passwordCallback(
        uid: Int,
        mac_id: String,
        password_id: Int,
        callback_type: String
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(PasswordCallbackJson(uid, mac_id, password_id, callback_type))
        val subscription = model.passwordCallback(uid, DesCbcUtil.encode(desKey!!, data))
            .subscribe({
                mRootVIew?.run {
                    // The response body is hex-encoded DES-CBC ciphertext
                    var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(result)) {
                        // A missing statusCode substring is treated like an empty reply, and the
                        // early return skips parsing.
                        if (!result.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // Only replies containing statusCode are logged, and the log runs before
                        // parsing, so the decrypted text is recorded even if the JSON parse then
                        // fails.
                        LogUtil.i("api", "data = $result")
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(
                            result,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        // statusCode must be 200 before errno is checked. Any other value shows
                        // the fixed server-error message.
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) showSuccess(baseBean.data)
                            else showError(baseBean.errmsg)
                        } else showError("服务器出错！")
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    // A wrapped cause is unwrapped, if present, before throwException turns it
                    // into display text.
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }
}
