/*
 * Exchanges a login code for a UserInfo. The code goes into WxLoginJson and is encrypted with the
 * fixed Constants.LOGIN_DECODE_KEY, not the stored preference key, then posted through
 * LoginModel.wxLogin. The reply is decrypted with the same constant and parsed. showUserInfo is
 * called only for statusCode 200 with errno API_SUCCESS.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.WxLoginJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.mvp.model.LoginModel
import com.soltevel.coslock.mvp.view.LoginView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.google.gson.reflect.TypeToken

class WxLoginPresenter : BasePresenter<LoginView.WxLoginView>(), LoginView.WxLoginPresenter {


    val model: LoginModel by lazy {
        LoginModel()
    }

    override fun wxLogin(code: String) {
        checkViewAttached()
        val json = GsonUtils.toJson(WxLoginJson(code))
        val encodeJson = DesCbcUtil.encode(Constants.LOGIN_DECODE_KEY, json)
        var disposable = model.wxLogin(encodeJson!!).subscribe({
            mRootVIew?.let { view ->
                val bytes = ByteTool.hexStringToBytes(it)
                val s = DesCbcUtil.decode(Constants.LOGIN_DECODE_KEY, bytes)
                LogUtil.i("api", s)

                // Unlike the other presenters, there is no empty-text or missing-statusCode check
                // here, so every decoded reply goes straight to Gson.
                val baseBean: BaseBean<UserInfo> = GsonUtils.fromJson(s, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                if (baseBean.statusCode == 200) {
                    if (baseBean.errno == StatusCode.API_SUCCESS) {
                        view.showUserInfo(baseBean.data)
                    } else {
                        view.showError(baseBean.errmsg)
                    }
                } else {
                    view.showError("服务器出错！")
                }
            }
        }, {

            mRootVIew?.apply {
                // Prefers the error's cause, when present, as the value turned into the shown
                // error.
                showError(throwException(it.cause ?: it))

            }

        })

        addSubscription(disposable)
    }

}
