/*
 * Drives the login screen's three network actions: password login, requesting a verification code,
 * and login by mobile number and code. Each method first calls checkViewAttached, then calls
 * LoginModel, subscribes to the reply and passes the disposable to addSubscription. Password login
 * and code sending encode a JSON body with DesCbcUtil using Constants.LOGIN_DECODE_KEY, and decode
 * the hex reply with the same key. Code login sends plain values and gets a BaseBean back
 * directly. Every reply ends in either a view callback with data or showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.LoginJson
import com.soltevel.coslock.bean.json.SendCodeJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.mvp.model.LoginModel
import com.soltevel.coslock.mvp.view.LoginView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class LoginPresenter: BasePresenter<LoginView.View>(), LoginView.Presenter{
    /**
     * Built lazily on first access, so the model is created only when one of the request methods
     * first runs.
     */
    val model: LoginModel by lazy { LoginModel() }

    fun pswdLogin(mobile: String, pswd: String) {
        checkViewAttached()
        // The request body is LoginJson serialized to JSON, then encoded with the same key that
        // decodes the reply below.
        val encryptionStr = DesCbcUtil.encode(Constants.LOGIN_DECODE_KEY, GsonUtils.toJson(LoginJson(mobile, pswd)))
        val disposable = model.pswdLogin(encryptionStr)
                .subscribe(
                        {
                            // The view may have been detached before the reply arrives; in that
                            // case the result is dropped without any callback.
                            if(mRootVIew != null){
                                // response body is a hex string of the DES-CBC encrypted JSON
                                val encryptionData = GsonUtils.fromJson<BaseBean<UserInfo>>(DesCbcUtil.decode(Constants.LOGIN_DECODE_KEY, ByteTool.hexStringToBytes(it)),
                                        object : TypeToken<BaseBean<UserInfo>>(){}.type)
                                // Two-level check: statusCode 200 means the reply envelope is
                                // usable, then errno separates API success from a business error
                                // whose errmsg is shown as-is; a null parse result falls through
                                // to the generic server-error message.
                                if (encryptionData != null && encryptionData.statusCode== 200){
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
                            if (mRootVIew != null){
                                // Uses the error's cause when one exists, otherwise the error
                                // itself, so throwException receives the underlying failure.
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                        }
                )
        addSubscription(disposable)
    }

    /**
     * 获取验证码；成功后由 shouCode 把输入框切换到验证码
     */
    override fun sendCode(mobile: String) {
        checkViewAttached()
        // One local key is used for both the request encoding and the reply decoding, so the two
        // always use the same key.
        val decodeKey = Constants.LOGIN_DECODE_KEY
        val encryptionStr = DesCbcUtil.encode(decodeKey, GsonUtils.toJson(SendCodeJson(mobile)))
        val disposable = model.sendCode(encryptionStr)
                .subscribe(
                        {
                            mRootVIew?.run {
                                val decodeResult = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                                LogUtil.i("api", decodeResult)
                                // Checks before parsing: an empty decoded string, or text without
                                // a statusCode field, is reported as a server error and never
                                // reaches Gson.
                                if (Util.isEmpty(decodeResult) || !decodeResult.contains("statusCode")) {
                                    showError("服务器出错！")
                                } else {
                                    val encryptionData = GsonUtils.fromJson<BaseBean<String>>(decodeResult,
                                            object : TypeToken<BaseBean<String>>(){}.type)
                                    if (encryptionData.statusCode == 200){
                                        if (encryptionData.errno == StatusCode.API_SUCCESS){
                                            // On success the returned data string is passed to
                                            // shouCode.
                                            shouCode(encryptionData.data)
                                        } else {
                                            showError(encryptionData.errmsg)
                                        }
                                    } else {
                                        showError("服务器出错！")
                                    }
                                }
                            }
                        },
                        {
                            if (mRootVIew != null){
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                        }
                )
        addSubscription(disposable)
    }

    /**
     * 手机号和验证码登录；loginByMobile 的回复不加密，直接是 BaseBean
     */
    override fun login(mobile: String, code: String) {
        checkViewAttached()
        val disposable = model.login(mobile, code)
                .subscribe(
                        {
                            mRootVIew?.run {
                                // No decoding step here; the same statusCode 200 check, then errno
                                // check, as in the other two methods.
                                if (it.statusCode == 200){
                                    if (it.errno == StatusCode.API_SUCCESS){
                                        showUserInfo(it.data)
                                    } else {
                                        showError(it.errmsg)
                                    }
                                } else {
                                    showError("服务器出错！")
                                }
                            }
                        },
                        {
                            if (mRootVIew != null){
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                        }
                )
        // Like the other methods, registers the subscription with addSubscription rather than
        // keeping it locally.
        addSubscription(disposable)
    }
}
