/*
 * Sends a WeChat binding request to the server in one of two forms and reports the outcome to the
 * attached view. Each form turns a request object into JSON, encrypts it with DesCbcUtil and
 * passes it to BindModel. The success callback turns the hex reply into bytes, decrypts it and
 * parses it into a BaseBean. The first form uses the fixed Constants.LOGIN_DECODE_KEY and expects
 * user data back, while the second uses the DES key stored in UserPreference and only signals
 * success. The view is touched only while mRootVIew is non-null.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.Bind2Json
import com.soltevel.coslock.bean.json.BindJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.BindModel
import com.soltevel.coslock.mvp.view.BindView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class BindPresenter : BasePresenter<BindView.View>(), BindView.Presenter {

    /**
     * Created on first use, then reused for every request from this presenter.
     */
    val model: BindModel by lazy { BindModel() }

    override fun bindWx(mobile: String, nickname: String, code: String, avatar: String, unionid: String) {
        checkViewAttached()
        // Uses the fixed login key, not the stored DES key, so the reply below must be decrypted
        // with the same constant.
        val data = DesCbcUtil.encode(Constants.LOGIN_DECODE_KEY, GsonUtils.toJson(BindJson(mobile, nickname, code, avatar, unionid)))
        LogUtil.i("api", "json ===== " + GsonUtils.toJson(BindJson(mobile, nickname, code, avatar, unionid)))
        val submit = model.bind(data)
                .subscribe({
                    mRootVIew?.run {
                        // The reply arrives as a hex string and is converted to bytes before
                        // decryption.
                        val decode: String = DesCbcUtil.decode(Constants.LOGIN_DECODE_KEY, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", decode)
                        val fromJson = GsonUtils
                                .fromJson<BaseBean<UserInfo>>(decode, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                        // Both codes must pass before the user data is shown. A wrong errno shows
                        // the server's errmsg, and a statusCode other than 200 shows a fixed
                        // message.
                        if (fromJson.statusCode == 200) {
                            if (fromJson.errno == StatusCode.API_SUCCESS) {
                                showUserInfo(fromJson.data)
                            } else {
                                showError(fromJson.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Shows the wrapped cause if there is one, otherwise the throwable itself,
                        // as text from throwException.
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(submit)
    }

    override fun bindWx(uid: Int, code: String) {
        checkViewAttached()
        // This key encrypts the request and also decrypts its reply, so both steps depend on the
        // same stored value.
        val key: String? = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(Bind2Json(uid, code)))
        LogUtil.i("api", "json ==== " + GsonUtils.toJson(Bind2Json(uid, code)))
        val submit = model.bind2(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val decode: String = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        // An empty decrypted reply, or one whose text lacks "statusCode", sends
                        // the view to lastLogin instead of being parsed.
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val fromJson = GsonUtils
                                    .fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    bindSuccess()
                                } else showError(fromJson.errmsg)
                            } else showError("服务器出错！")
                        } else lastLogin()
                        // The early return above skips this log line when the reply lacks
                        // "statusCode".
                        LogUtil.i("api", decode)
                    }
                }, {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(submit)
    }
}
