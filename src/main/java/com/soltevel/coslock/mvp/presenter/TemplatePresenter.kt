/*
 * Sends template requests (add, fetch one, list a page, delete, attach to a lock) for the attached
 * view and routes each reply back to it. Every public method follows the same path. It serializes
 * a request object to JSON, encrypts it with the DES key read from UserPreference, and hands it
 * with the uid to TemplateModel. The subscriber then decrypts the hex reply, parses it into a
 * BaseBean and calls one view callback. Replies that arrive while mRootVIew is null are dropped,
 * and each subscription is handed to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.TemplateBean
import com.soltevel.coslock.bean.json.AddTemplateJson
import com.soltevel.coslock.bean.json.AttachTemplateJson
import com.soltevel.coslock.bean.json.TemplateDeleteJson
import com.soltevel.coslock.bean.json.TemplateInfoJson
import com.soltevel.coslock.bean.json.TemplateListJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.TemplateModel
import com.soltevel.coslock.mvp.view.TemplateView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class TemplatePresenter : BasePresenter<TemplateView.View>(), TemplateView.Presenter {

    /**
     * Created on the first request by lazy and then reused by all five methods of this presenter.
     */
    private val model: TemplateModel by lazy { TemplateModel() }

    /**
     * Prices and deposit arrive as strings and go into AddTemplateJson unchanged, so any
     * formatting or validation must happen before this call.
     */
    override fun addTemplate(
        uid: Int,
        template_id: Int,
        name: String,
        usual_price: String,
        weekend_price: String,
        date_price: String,
        deposit: String
    ) {
        // Checked first, ahead of the key lookup, encryption and network call.
        checkViewAttached()
        // The key captured here is reused in the subscriber to decrypt the reply, so request and
        // reply use one key even if the stored preference changes while the call is in flight.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = AddTemplateJson(
            uid
            , template_id
            , name
            , usual_price
            , weekend_price
            , date_price
            , deposit
        )

        // The whole JSON body is encrypted; only the uid travels in the clear as a separate
        // argument to the model.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        val disposable = model.addTemplate(uid, data)
            .subscribe(
                { t ->
                    mRootVIew?.let {
                        // response is a hex string encrypted with the same DES key
                        val result = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(t))
                        // An empty decrypted reply is treated as a lost session and sends the view
                        // to lastLogin rather than showing an error.
                        if (!Util.isEmpty(result)) {
                            // Decrypted text without a statusCode field is not a normal envelope
                            // and is handled like an empty reply; return@let leaves the lambda, so
                            // the log line below is skipped in this case only.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(result, object : TypeToken<BaseBean<String>>() {}.type)
                            // Two layers of status: errno is read only when statusCode is 200. For
                            // example, 200 with API_SUCCESS calls addSuccess, 200 with any other
                            // errno shows the server's errmsg, and a statusCode of 500 shows the
                            // fixed message below whatever errno says.
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> it.addSuccess()
                                    else -> it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }

                        // Logged after the view callback for both the parsed and the empty-reply
                        // paths, but not after the early return.
                        LogUtil.i("api", result)
                    }
                },
                { t ->
                    mRootVIew?.let {
                        // When the throwable wraps a cause, the cause is passed to throwException
                        // instead, so the inner error becomes the shown message.
                        it.showError(throwException(t.cause ?: t))
                    }
                }
            )
        // Tracked by the base presenter together with every other request this presenter starts.
        addSubscription(disposable)
    }

    /**
     * Fetches one template; on success the parsed TemplateBean goes to showInfo, and all other
     * branches match addTemplate.
     */
    override fun templateInfo(uid: Int, template_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = TemplateInfoJson(uid, template_id)

        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        val disposable = model.templateInfo(uid, data)
            .subscribe(
                { t ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken subclass keeps the full generic type at
                            // runtime, so Gson builds a TemplateBean for data instead of a generic
                            // map.
                            val baseBean: BaseBean<TemplateBean> =
                                GsonUtils.fromJson(result, object : TypeToken<BaseBean<TemplateBean>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> it.showInfo(baseBean.data)
                                    else -> it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }

                        LogUtil.i("api", result)
                    }
                },
                { t ->
                    mRootVIew?.let {
                        it.showError(throwException(t.cause ?: t))
                    }
                }
            )
        addSubscription(disposable)
    }

    /**
     * page and pageSize are sent as given inside the encrypted body; no paging arithmetic happens
     * here, so for page 2 with pageSize 20 the reply decides which items come back.
     */
    override fun templateList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = TemplateListJson(uid, page, pageSize)

        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        val disposable = model.templateList(uid, data)
            .subscribe(
                { t ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // Parsed as a nested generic: data becomes a BaseList of TemplateBean
                            // and is handed whole to showList.
                            val baseBean: BaseBean<BaseList<TemplateBean>> =
                                GsonUtils.fromJson(result, object : TypeToken<BaseBean<BaseList<TemplateBean>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> it.showList(baseBean.data)
                                    else -> it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }

                        LogUtil.i("api", result)
                    }
                },
                { t ->
                    mRootVIew?.let {
                        it.showError(throwException(t.cause ?: t))
                    }
                }
            )
        addSubscription(disposable)
    }

    /**
     * Deletes one template by id; the reply's data is parsed as a string but not used, and only
     * errno chooses between deleteSuccess and showError.
     */
    override fun templateDelete(uid: Int, template_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = TemplateDeleteJson(uid, template_id)

        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        val disposable = model.templateDelete(uid, data)
            .subscribe(
                { t ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> it.deleteSuccess()
                                    else -> it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }

                        LogUtil.i("api", result)
                    }
                },
                { t ->
                    mRootVIew?.let {
                        it.showError(throwException(t.cause ?: t))
                    }
                }
            )
        addSubscription(disposable)
    }

    /**
     * Links a template to a lock by lock_id; as with delete, the string data in the reply is
     * ignored and only the status fields matter.
     */
    override fun attachTemplate(uid: Int, template_id: Int, lock_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = AttachTemplateJson(uid, template_id, lock_id)

        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        val disposable = model.attachTemplate(uid, data)
            .subscribe(
                { t ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> it.attachSuccess()
                                    else -> it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // Same lost-session handling as the other requests when decryption
                            // yields nothing.
                            it.lastLogin()
                        }

                        LogUtil.i("api", result)
                    }
                },
                { t ->
                    mRootVIew?.let {
                        // Transport or parsing failures end here and never reach lastLogin, unlike
                        // empty or malformed decrypted replies.
                        it.showError(throwException(t.cause ?: t))
                    }
                }
            )
        addSubscription(disposable)
    }
}
