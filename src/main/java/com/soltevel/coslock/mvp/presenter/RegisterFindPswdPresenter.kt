/*
 * Handles password recovery and verification-code requests for the attached view. Each public
 * method serialises a request object to JSON, encrypts it with DesCbcUtil under the login key and
 * passes the ciphertext to RegistFindPswdModel. It then decrypts the hex reply and routes it to
 * the view. The reply checks always run in the same order: an empty or unrecognised reply goes to
 * lastLogin(), and otherwise the parsed BaseBean must pass both statusCode and errno before
 * success is reported. Every callback runs only while mRootVIew is non-null, and every disposable
 * is handed to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.RegistJson
import com.soltevel.coslock.bean.json.SendCodeJson
import com.soltevel.coslock.bean.json.SendMailCodeJson
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.mvp.model.RegistFindPswdModel
import com.soltevel.coslock.mvp.view.RegistFindPswdView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * 注册找回密码Presenter
 */
class RegisterFindPswdPresenter :
    BasePresenter<RegistFindPswdView.View>(), RegistFindPswdView.Presenter {

    /**
     * Created on the first request and then shared by all four methods, so a presenter that never
     * sends a request never builds a model.
     */
    val model by lazy {
        RegistFindPswdModel()
    }

    override fun findPswd(mobile: String, code: String, password: String, confirmPassword: String) {
        checkViewAttached()
        // The same key encrypts the outgoing JSON and decrypts the reply, so both sides of one
        // exchange must agree on it.
        val decodeKey = Constants.LOGIN_DECODE_KEY
        val json = GsonUtils.toJson(
            RegistJson(
                mobile,
                code,
                password,
                confirmPassword
            )
        )
        // Despite its name, this holds the encrypted request body that the model sends.
        val decode = DesCbcUtil.encode(decodeKey!!, json)
        val disposable = model.findPswd(decode)
            .subscribe({ s ->
                mRootVIew?.run {
                    // The reply arrives as a hex string and is converted to raw bytes before
                    // DES-CBC decryption.
                    val decodeResult = DesCbcUtil.decode(
                        decodeKey,
                        ByteTool.hexStringToBytes(s)
                    )
                    LogUtil.i("api", decodeResult)
                    // An empty decrypted reply is not parsed; the view is sent to lastLogin()
                    // instead.
                    if (Util.isEmpty(decodeResult)) {
                        lastLogin()
                    } else {
                        // This is a plain substring test, so any text containing "statusCode"
                        // anywhere goes on to Gson parsing. return@run leaves only the run block,
                        // skipping the parse below.
                        if (!decodeResult.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The anonymous TypeToken keeps the generic argument, so Gson builds
                        // BaseBean<String> and not a raw map.
                        val bean: BaseBean<String> = GsonUtils.fromJson(
                            decodeResult,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        // There are two levels of success. For example, statusCode 200 with an
                        // errno other than API_SUCCESS shows the server's errmsg, while statusCode
                        // 500 shows the generic server error whatever errno holds.
                        if (bean.statusCode == 200) {
                            //200为成功
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showSuccess(bean.data.toString())
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }
            }, { e ->
                mRootVIew?.run {
                    // The cause is preferred when present, and the throwable itself is used
                    // otherwise; throwException turns it into the text shown.
                    showError(throwException(e.cause ?: e))
                }
            })
        // Registering the disposable lets the base presenter cancel the request along with its
        // other subscriptions.
        addSubscription(disposable)
    }

    override fun findPswdNew(
            mobile: String,
            code: String,
            password: String,
            confirmPassword: String
    ) {
        checkViewAttached()
        val decodeKey = Constants.LOGIN_DECODE_KEY
        val json = GsonUtils.toJson(
            RegistJson(
                mobile,
                code,
                password,
                confirmPassword
            )
        )
        val decode = DesCbcUtil.encode(decodeKey!!, json)
        val disposable = model.findPswdNew(decode)
            .subscribe({ s ->
                mRootVIew?.run {
                    val decodeResult = DesCbcUtil.decode(
                            decodeKey,
                            ByteTool.hexStringToBytes(s)
                    )
                    LogUtil.i("api", decodeResult)
                    if (Util.isEmpty(decodeResult)) {
                        lastLogin()
                    } else {
                        if (!decodeResult.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // This follows the same flow as findPswd, but the reply is parsed with
                        // UserInfo as its data and handed to showUserInfo instead of a text
                        // message.
                        val bean: BaseBean<UserInfo> = GsonUtils.fromJson(
                                decodeResult,
                                object : TypeToken<BaseBean<UserInfo>>() {}.type
                        )
                        if (bean.statusCode == 200) {
                            //200为成功
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showUserInfo(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }
            }, { e ->
                mRootVIew?.run {
                    showError(throwException(e.cause ?: e))
                }
            })
        addSubscription(disposable)
    }

    override fun sendCode(mobile: String) {
        checkViewAttached()
        val decodeKey = Constants.LOGIN_DECODE_KEY
        val json = GsonUtils.toJson(SendCodeJson(mobile))
        // This is the same encrypt-send-decrypt exchange, carrying only the mobile number.
        val decode = DesCbcUtil.encode(decodeKey, json)
        val disposable = model.sendCode(decode).subscribe({ s ->
            mRootVIew?.run {
                val decodeResult =
                    DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(s))
                if (Util.isEmpty(decodeResult)) {
                    lastLogin()
                } else {
                    if (!decodeResult.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    val bean: BaseBean<String> = GsonUtils.fromJson(
                        decodeResult,
                        object : TypeToken<BaseBean<String>>() {}.type
                    )
                    if (bean.statusCode == 200) {
                        //200为成功
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            // The data field of the reply is not read; the view only learns that
                            // the code was sent.
                            codeSuccess()
                        } else {
                            showError(bean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                // Logging sits after the branching here, so the early return for a reply lacking
                // "statusCode" skips this log line.
                LogUtil.i("api", decodeResult)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

    override fun sendMailCode(email: String) {
        checkViewAttached()
        val decodeKey = Constants.LOGIN_DECODE_KEY
        val json = GsonUtils.toJson(SendMailCodeJson(email))
        // This mirrors sendCode with an email address in place of the mobile number.
        val decode = DesCbcUtil.encode(decodeKey, json)
        val disposable = model.sendMailCode(decode).subscribe({ s ->
            mRootVIew?.run {
                val decodeResult =
                        DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(s))
                if (Util.isEmpty(decodeResult)) {
                    lastLogin()
                } else {
                    if (!decodeResult.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    val bean: BaseBean<String> = GsonUtils.fromJson(
                            decodeResult,
                            object : TypeToken<BaseBean<String>>() {}.type
                    )
                    if (bean.statusCode == 200) {
                        //200为成功
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            // On success this calls the same codeSuccess() as sendCode, so the
                            // view cannot tell from the callback which channel delivered the code.
                            codeSuccess()
                        } else {
                            showError(bean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                }
                // As in sendCode, a reply without "statusCode" returns before reaching this log
                // call.
                LogUtil.i("api", decodeResult)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }
}
