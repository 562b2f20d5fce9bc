/*
 * Sends an email verification code and updates the user's email, avatar, nickname or sex, with
 * every request and reply DES-encoded. Each method reads the DES key from UserPreference,
 * serializes a JSON body and encodes it with that key, then subscribes to an EmailModel call. It
 * decodes the hex reply with the same key and routes the outcome to one callback on the attached
 * view. The avatar, name and sex updates also submit through model.updateMail, differing only in
 * the JSON body. Results arriving while mRootVIew is null are dropped, and each subscription is
 * handed to addSubscription from BasePresenter.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.SendEmailJson
import com.soltevel.coslock.bean.json.UpdateAvatarJson
import com.soltevel.coslock.bean.json.UpdateEmailJson
import com.soltevel.coslock.bean.json.UpdateNameJson
import com.soltevel.coslock.bean.json.UpdateSexJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.EmailModel
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class EmailPresenter : BasePresenter<EmailView.View>(), EmailView.Presenter {

    /**
     * Built on first use, so a presenter whose methods are never called never creates an
     * EmailModel.
     */
    val model: EmailModel by lazy { EmailModel() }

    override fun sendEmail(uid: Int, mail: String) {

        // The same key both encodes the request and decodes the reply below, so it is read once
        // and captured by the success lambda.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The !! throws before any request is made if the preference lookup yields null.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(SendEmailJson(uid, mail)))

        val subscription = model.sendMail(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { it ->
                        val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                        // An empty decoded reply is treated as a lost session and sends the user
                        // to lastLogin rather than showing an error.
                        if (!Util.isEmpty(decode)) {
                            // A decoded reply with no "statusCode" text cannot be a BaseBean
                            // envelope. For example, a decoded plain page goes to lastLogin
                            // without any JSON parsing.
                            if (!decode.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken subclass keeps the generic BaseBean<String>
                            // type at runtime so Gson can build the parameterized bean.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            // Two levels are checked: the HTTP-style statusCode first, then the
                            // API errno. For example, statusCode 500 shows the fixed message at 47
                            // whatever errno holds.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.sendSuccess()
                                } else {
                                    // A 200 reply whose errno is not API_SUCCESS shows the
                                    // server's own errmsg text.
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, { e ->
                    mRootVIew?.let {
                        // A wrapped failure is reported through its cause when it has one;
                        // otherwise the throwable itself is passed to throwException, whose result
                        // is shown.
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        // Registering the subscription keeps it tied to this presenter instead of leaving it
        // unreferenced.
        addSubscription(subscription)
    }

    override fun updateEmail(uid: Int, mail: String, code: String) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The body carries the new address and the code sent by sendEmail, all encoded with the
        // stored key.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(UpdateEmailJson(uid, mail , code)))

        val subscription = model.updateMail(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { it ->
                        val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                        if (!Util.isEmpty(decode)) {
                            // The lastLogin fallback has the same meaning here as in sendEmail:
                            // the reply did not decode to an envelope.
                            if (!decode.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Success here reports updateSuccess rather than sendSuccess,
                                    // so the view can tell the two steps apart.
                                    it.updateSuccess()
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, { e ->
                    mRootVIew?.let {
                        // Network or decoding failures raised inside the stream land here, not in
                        // the branches above.
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(subscription)
    }

    override fun updateAvatar(uid: Int, avatar: String) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only the JSON body differs from the email update; the same model call and reply handling
        // follow.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(UpdateAvatarJson(uid, avatar)))

        val subscription = model.updateMail(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { it ->
                        val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                        if (!Util.isEmpty(decode)) {
                            // The avatar reply is classified by the same empty, no-envelope,
                            // statusCode and errno checks as the other requests.
                            if (!decode.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // The view receives the same updateSuccess callback as for an
                                    // email change.
                                    it.updateSuccess()
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(subscription)
    }

    override fun updateName(uid: Int, nickname: String) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The nickname is placed in an UpdateNameJson body and sent through the same encoded path.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(UpdateNameJson(uid, nickname)))

        val subscription = model.updateMail(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { it ->
                        val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                        if (!Util.isEmpty(decode)) {
                            // A reply missing the envelope sends the user to lastLogin before any
                            // parse is attempted.
                            if (!decode.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // As with the other updates, only statusCode 200 plus
                                    // API_SUCCESS reaches this callback.
                                    it.updateSuccess()
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(subscription)
    }

    override fun updateSex(uid: Int, sex: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Sex is sent as the Int the caller passes, inside UpdateSexJson, with no range check
        // here.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(UpdateSexJson(uid, sex)))

        val subscription = model.updateMail(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { it ->
                        val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(result))
                        if (!Util.isEmpty(decode)) {
                            // The no-envelope and empty cases both route to lastLogin, matching
                            // the other four methods.
                            if (!decode.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.updateSuccess()
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                // The fixed server-error text is shown whenever statusCode is
                                // anything other than 200.
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        // The final subscription is registered in the same way as the other four.
        addSubscription(subscription)
    }
}
