/*
 * Sends an encrypted add-user request and shows the server's message on success. It follows the
 * same steps as the other presenters: encrypt, send, hex-decode, parse, then branch. It reads its
 * key from UserPreference.KEY rather than DES_KEY.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AddUserJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddUserModel
import com.soltevel.coslock.mvp.view.AddUserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AddUserPresenter : BasePresenter<AddUserView.View>(), AddUserView.Presenter {

    val model: AddUserModel by lazy { AddUserModel() }

    override fun addUser(uid: Int, mobile: String, start_time: String, end_time: String, is_face: Int, lock_id: Int) {
        checkViewAttached()
        // The reply is decrypted with this same key, so both directions depend on it, and key!!
        // throws if it is null.
        val key: String? = UserPreference.getString(UserPreference.KEY, "")
        val body: String = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddUserJson(uid, mobile, start_time, end_time, is_face, lock_id)))
        addSubscription(model.addUser(uid, body).subscribe({
            mRootVIew?.apply {
                val data: String = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++" + data)
                if (!Util.isEmpty(data)) {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    if (result.statusCode == 200) {
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // result.data, the String payload, is what the view shows as the
                                // success message.
                                showSuccess(result.data)
                            } else showError(result.errmsg)
                        } else showError("服务器出错！")
                    } else showError("服务器出错！")
                }else lastLogin()
                // Logs the decrypted text after the branches, but not when the statusCode check
                // returned early.
                LogUtil.i("api", data)
            }
        }, {
            // Errors reach the view only while one is attached, using the wrapped cause when there
            // is one.
            if (mRootVIew != null) {
                mRootVIew?.showError(throwException(it.cause ?: it))
            }
        }))
    }
}
