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
import com.google.gson.reflect.TypeToken

class LoginPresenter: BasePresenter<LoginView.PswdLoginView>(), LoginView.PswdLoginPresenter{
    val model: LoginModel by lazy { LoginModel() }

    override fun pswdLogin(mobile: String, pswd: String) {
        checkViewAttached()
        val encryptionStr = DesCbcUtil.encode(Constants.LOGIN_DECODE_KEY, GsonUtils.toJson(LoginJson(mobile, pswd)))
        val disposable = model.pswdLogin(encryptionStr)
                .subscribe(
                        {
                            if(mRootVIew != null){
                                // response body is a hex string of the DES-CBC encrypted JSON
                                val encryptionData = GsonUtils.fromJson<BaseBean<UserInfo>>(DesCbcUtil.decode(Constants.LOGIN_DECODE_KEY, ByteTool.hexStringToBytes(it)),
                                        object : TypeToken<BaseBean<UserInfo>>(){}.type)
                                if (encryptionData.statusCode== 200){
                                    if (encryptionData.errno == StatusCode.API_SUCCESS){
                                        mRootVIew!!.showUserInfo(encryptionData.data)
                                    } else {
                                        mRootVIew!!.showError(encryptionData.errmsg)
                                    }
                                } else {
                                    mRootVIew!!.showError("服务器出错！")
                                }
                            }
                        },
                        {
                            if (mRootVIew != null && it.cause != null){
                                mRootVIew!!.showError(throwException(it.cause!!))
                            }
                        }
                )
        addSubscription(disposable)
    }
}
