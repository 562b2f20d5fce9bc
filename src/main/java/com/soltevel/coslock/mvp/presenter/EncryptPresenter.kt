/*
 * Presenter for card encryption, card reading, permission initialisation and the encrypted card
 * number, talking to the server through EncryptModel. Every method follows the same path: it
 * builds a JSON payload, DES-CBC encrypts it with the DES_KEY stored in UserPreference, and passes
 * the uid and ciphertext to the matching model call. The response arrives as a hex string, which
 * is decrypted with the same key and parsed into a BaseBean. The result is then routed to one view
 * callback, or to showError or lastLogin. Each subscription is handed to addSubscription, and the
 * view is reached only through the nullable mRootVIew.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.EncryptCardBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.EncryptionCallbackJson
import com.soltevel.coslock.bean.json.EncryptionJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.SendCardDecodeSyntonyJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.EncryptModel
import com.soltevel.coslock.mvp.view.EncryptView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class EncryptPresenter : BasePresenter<EncryptView.View>(), EncryptView.Presenter {

    /**
     * Built on first access, so a presenter that never issues a request never creates a model.
     */
    val model: EncryptModel by lazy { EncryptModel() }

    /** 发卡加密 */
    override fun sendCardEncryption(uid: Int, card_num: String, mobile: String) {
        //加密
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The same key string is captured here and reused in the success lambda to decrypt, so
        // request and response must share one DES key.
        val base = DesCbcUtil.encode(key!!, GsonUtils.toJson(EncryptionJson(uid, card_num, mobile)))

        // `it` is the response body as a hex string; it is turned into bytes before DES decoding.
        val disposable = model.sendCardEncryption(uid, base).subscribe({
            // If the view is null when the response arrives, the whole block is skipped and the
            // result is dropped silently.
            mRootVIew?.run {

                //解密
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                // Logs the decrypted plaintext before any validation, so even malformed responses
                // appear in the log.
                LogUtil.i("api", "data ==== $ret")
                // An empty decrypted body is handled like a failed session: the user is sent to
                // lastLogin rather than shown an error.
                when (!Util.isEmpty(ret)) {
                    true -> {
                        // Any text lacking the key "statusCode" is taken as not being a normal API
                        // reply and also leads to lastLogin; return@run leaves only this lambda.
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }

                        // The anonymous TypeToken subclass keeps the generic argument EncryptBean
                        // at runtime so Gson can build the nested data object.
                        val data = GsonUtils.fromJson<BaseBean<EncryptBean>>(
                            ret,
                            object : TypeToken<BaseBean<EncryptBean>>() {}.type)
                        // There are two levels of checks. A statusCode other than 200 gives the
                        // fixed server-error text. With 200, errno decides between success and the
                        // server's own errmsg.
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                StatusCode.API_SUCCESS -> encrypt(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
            }
        }, { e ->
            mRootVIew?.run {
                // Unwraps one level of cause when present, so a wrapped exception reports its
                // underlying error.
                showError(throwException(e.cause ?: e))
            }
        })
        // Registers the disposable with the base presenter so the request can be tied to the
        // presenter's subscription lifecycle.
        addSubscription(disposable)
    }

    /**
     * Sends the callback payload of uid and card number after a card write. On success, the plain
     * string data goes to showSuccess.
     */
    override fun sendCardEncryptionSyntony(uid: Int, card_num: String) {
        // Runs before the key is read or the request is built, so an unattached view is checked
        // before any network work starts.
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val base = DesCbcUtil.encode(key!!, GsonUtils.toJson(EncryptionCallbackJson(uid, card_num)))
        val disposable = model.sendCardEncryptionSyntony(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                when (!Util.isEmpty(ret)) {
                    true -> {
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val data = GsonUtils.fromJson<BaseBean<String>>(
                            ret,
                            object : TypeToken<BaseBean<String>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                StatusCode.API_SUCCESS -> showSuccess(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                // Only reached when the when-block completes; the lastLogin early return above
                // skips this log line.
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

    /**
     * 读卡
     */
    override fun readCard(uid: Int) {
        // Checks for an attached view first, as the other request methods here do.
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The payload carries only the uid, which is also passed separately to the model call.
        val base = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.readCard(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                when (!Util.isEmpty(ret)) {
                    true -> {
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val data = GsonUtils.fromJson<BaseBean<NfcBean>>(
                            ret,
                            object : TypeToken<BaseBean<NfcBean>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                // A successful read hands the NfcBean to the view's handleData.
                                StatusCode.API_SUCCESS -> handleData(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

    /**
     * 权限初始化
     */
    override fun sendCardDecode(uid: Int, card_num: String, mobile: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only the uid is encrypted here; card_num and mobile are not part of the request body.
        val base = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.sendCardDecode(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                when (!Util.isEmpty(ret)) {
                    true -> {
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val data = GsonUtils.fromJson<BaseBean<EncryptBean>>(
                            ret,
                            object : TypeToken<BaseBean<EncryptBean>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                // Uses the same EncryptBean type as sendCardEncryption, but on
                                // success the view's clearAllSection receives it.
                                StatusCode.API_SUCCESS -> clearAllSection(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

    /**
     * 初始化权限回调
     */
    override fun sendCardDecodeSyntony(uid: Int, card_num: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val base =
            DesCbcUtil.encode(key!!, GsonUtils.toJson(SendCardDecodeSyntonyJson(uid, card_num)))
        val disposable = model.sendCardDecodeSyntony(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                when (!Util.isEmpty(ret)) {
                    true -> {
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val data = GsonUtils.fromJson<BaseBean<String>>(
                            ret,
                            object : TypeToken<BaseBean<String>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                // The success string from the server is passed unchanged to
                                // showSuccess.
                                StatusCode.API_SUCCESS -> showSuccess(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

    /**
     * Requests the encrypted card count for a uid and reports it to the view as a number.
     */
    override fun getEncryptCardNum(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val base = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.getEncryptCardNum(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                when (!Util.isEmpty(ret)) {
                    true -> {
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val data = GsonUtils.fromJson<BaseBean<EncryptCardBean>>(
                            ret,
                            object : TypeToken<BaseBean<EncryptCardBean>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                // Only the num field of EncryptCardBean reaches the view; the rest
                                // of the bean is discarded.
                                StatusCode.API_SUCCESS -> showCardNum(data.data.num)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }

}
