/*
 * Drives password login by serializing the mobile number and password to JSON, encrypting that
 * JSON with DesCbcUtil under a fixed login key, and sending it through LoginModel. The reply is a
 * hex string. It is turned into bytes, decrypted with the same key, and parsed into a BaseBean of
 * UserInfo. The bean's statusCode and errno then decide whether the attached view gets
 * showUserInfo or showError. The subscription goes to the inherited addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.LoginJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.mvp.model.LoginModel
import com.soltevel.coslock.mvp.view.LoginView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.google.gson.reflect.TypeToken

/**
 * 账号密码登陆Presenter实现类
 */
class PswdLoginPresenter : BasePresenter<LoginView.PswdLoginView>(), LoginView.PswdLoginPresenter {

    /**
     * 账号密码登陆Model层实现类
     */
    val model: LoginModel by lazy {
        // Built on first access, so every login call on this presenter reuses one LoginModel.
        LoginModel()
    }

    /**
     * 账号密码登陆方法
     */
    override fun pswdLogin(mobile: String, pswd: String) {

        // Runs before the request body is built or sent.
        checkViewAttached()

        val result = GsonUtils.toJson(LoginJson(mobile, pswd))
        // The constant key used here is also the one that decrypts the reply below, so the two
        // must stay the same.
        val params = DesCbcUtil.encode(Constants.LOGIN_DECODE_KEY,result)

        val subscription = model.pswdLogin(params)
                .subscribe({ response ->
                    if (mRootVIew != null) {
                        // The response arrives as hex text and is converted to raw bytes before
                        // decryption.
                        val error = DesCbcUtil.decode(Constants.LOGIN_DECODE_KEY, ByteTool.hexStringToBytes(response))
                        LogUtil.i("api", error)
                        // The anonymous TypeToken keeps the generic UserInfo type so Gson can fill
                        // bean.data.
                        val bean = GsonUtils.fromJson<BaseBean<UserInfo>>(error, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                        // Any statusCode other than 200 shows the fixed server message, whatever
                        // errno holds.
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                mRootVIew?.showUserInfo(bean.data)
                            } else {
                                mRootVIew?.showError(bean.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    }

                }, { e ->
                    if (mRootVIew != null) {
                        // Uses the wrapped cause when the throwable has one, otherwise the
                        // throwable itself.
                        mRootVIew?.showError((e.cause ?: e).throwException())
                    }
                })
        addSubscription(subscription)
    }
}
