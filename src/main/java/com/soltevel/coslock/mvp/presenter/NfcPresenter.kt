/*
 * Runs the server calls behind the NFC card screens. Each public method turns its arguments into a
 * request bean, serializes it with Gson, DES-CBC encrypts it with the key saved in UserPreference
 * and passes it to the matching NfcModel call. Every success handler then follows the same steps:
 * decode the hex reply with the same key, call lastLogin when the text is empty or has no
 * statusCode, parse it into a BaseBean of the expected payload type, and send the result to one
 * NfcView callback or to showError. Each Disposable is handed to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.AddPassenger1Json
import com.soltevel.coslock.bean.json.CheckDataBean
import com.soltevel.coslock.bean.json.CheckDataStatusBean
import com.soltevel.coslock.bean.json.IsOutJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.SendCardJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.NfcModel
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

/**
 * The methods differ only in their request bean, the model call, the generic payload type and the
 * view callback used on success, so a change to the shared decrypt-check-parse steps must be made
 * in all seven of them.
 */
class NfcPresenter : BasePresenter<NfcView.View>(), NfcView.Presenter {
    /**
     * Created on first use and then reused by every request this presenter makes.
     */
    val model by lazy {
        NfcModel()
    }

    override fun readCard(uid: Int) {
        // Requests are DES-encrypted with the stored key; responses come back hex-encoded
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val subscription: Disposable = model.readCard(uid, json)
                .subscribe({
                    // If the view is null when the reply arrives, the whole block is skipped:
                    // nothing is decoded, shown or logged.
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(data)) {
                            // The order of checks matters. Empty text goes to the else branch.
                            // Non-empty text without the substring statusCode, such as a reply
                            // that did not decrypt into the expected JSON, also triggers
                            // lastLogin, and `return@run` skips the log call at the end of the
                            // block.
                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }
                            // The anonymous TypeToken subclass keeps the generic argument
                            // (NfcBean) at runtime, so Gson can build the nested data object
                            // instead of a plain map.
                            val type = object : TypeToken<BaseBean<NfcBean>>() {}.type
                            val readCard = GsonUtils.fromJson<BaseBean<NfcBean>>(data, type)
                            // There are two levels of checking. For example, statusCode 200 with
                            // an errno other than API_SUCCESS shows the server's errmsg. A
                            // statusCode of 500 shows the fixed server-error text, and any errmsg
                            // is ignored.
                            if (readCard.statusCode == 200) {
                                if (readCard.errno == StatusCode.API_SUCCESS) {

                                    handleData(readCard.data)

                                } else {
                                    showError(readCard.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        // Reached for parsed replies and for empty replies, but not for the
                        // missing-statusCode case, which returned earlier.
                        LogUtil.i("api", data)


                    }
                }) {
                    mRootVIew?.run {
                        // Wrapped exceptions are unwrapped one level: the cause is used when there
                        // is one, otherwise the throwable itself. throwException turns it into the
                        // text shown by the view.
                        showError(throwException(it.cause ?: it))
                    }

                }
        // Registers the subscription with BasePresenter as soon as the chain has been subscribed.
        addSubscription(subscription)
    }

    /**
     * Sends the uid and card number. The payload is a bare String, which cardType receives
     * unchanged.
     */
    override fun isOut(uid: Int, card_num: String) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(IsOutJson(uid, card_num)))
        val subscription: Disposable = model.isOut(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }
                            val type = object : TypeToken<BaseBean<String>>() {}.type
                            val cardInput = GsonUtils.fromJson<BaseBean<String>>(data, type)

                            if (cardInput.statusCode == 200) {
                                if (cardInput.errno == StatusCode.API_SUCCESS) {
                                    cardType(cardInput.data)
                                } else {
                                    showError(cardInput.errmsg)
                                }


                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)


                    }
                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }
        addSubscription(subscription)
    }

    /**
     * The order argument is not part of SendCardJson. It stays in the closure and is passed to
     * writeData together with the returned NfcBean, so the view learns which pending step the card
     * data belongs to.
     */
    override fun sendCard(uid: Int, endtime: Int, is_check: Int, lock_id: Int, mac_id: String, manage_id: Int, mobile: String, starttime: Int, card_num: String, order: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(SendCardJson(uid, endtime, is_check, lock_id, mac_id, manage_id, mobile, starttime, card_num)))
        // Logs the unencrypted request JSON, built a second time from the same arguments as the
        // encrypted body above.
        LogUtil.i("api", "json == " + GsonUtils.toJson(SendCardJson(uid, endtime, is_check, lock_id, mac_id, manage_id, mobile, starttime, card_num)))

        val subscription: Disposable = model.sendCard(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        // The decoded text is logged here, before any check, so replies that lead
                        // to lastLogin are recorded as well. Replies that reach the end of the
                        // block are logged a second time.
                        LogUtil.i("api", data)


                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }
                            val type = object : TypeToken<BaseBean<NfcBean>>() {}.type
                            val cardInput = GsonUtils.fromJson<BaseBean<NfcBean>>(data, type)

                            if (cardInput.statusCode == 200) {
                                if (cardInput.errno == StatusCode.API_SUCCESS) {
                                    writeData(cardInput.data, order)
                                } else {
                                    showError(cardInput.errmsg)
                                }


                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)


                    }


                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }
        addSubscription(subscription)
    }

    /**
     * Two manager identifiers are sent: manageId as a String and manage_uid as an Int. The order
     * argument is not sent.
     */
    override fun addPassenger(uid: Int, card_num: String, endTime: Int, isFace: Int, is_check: Int, lock_id: Int, mac_id: String, manageId: String, manage_uid: Int, mobile: String, startTime: Int, order: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(AddPassenger1Json(uid, card_num, endTime, isFace, is_check, lock_id, mac_id, manageId, manage_uid, mobile, startTime)))

        val subscription: Disposable = model.addPassenger(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))

                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }
                            val type = object : TypeToken<BaseBean<String>>() {}.type
                            // The String payload is parsed but never read. On success only the
                            // caller's order value goes to showOrder.
                            val cardInput = GsonUtils.fromJson<BaseBean<String>>(data, type)

                            if (cardInput.statusCode == 200) {
                                if (cardInput.errno == StatusCode.API_SUCCESS) {
                                    showOrder(order)
                                } else {
                                    showError(cardInput.errmsg)
                                }


                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)


                    }
                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }
        addSubscription(subscription)
    }

    /**
     * Uses the same request bean, payload type and handleData callback as readCard but calls
     * model.getCheckData. The view therefore handles both replies through one path.
     */
    override fun getCheckData(uid: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val subscription: Disposable = model.getCheckData(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(data)) {

                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }

                            val type = object : TypeToken<BaseBean<NfcBean>>() {}.type
                            val formData = GsonUtils.fromJson<BaseBean<NfcBean>>(data, type)
                            if (formData.statusCode == 200) {
                                if (formData.errno == StatusCode.API_SUCCESS) {

                                    handleData(formData.data)

                                } else {
                                    showError(formData.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }


        addSubscription(subscription)
    }

    /**
     * Sends the card number with the syncdata string inside a CheckDataBean.
     */
    override fun checkData(uid: Int, card_num: String, syncdata: String) {

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(CheckDataBean(uid, card_num, syncdata)))
        val subscription: Disposable = model.checkData(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(data)) {

                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }

                            // Here the payload is a CheckDataStatusBean. Only its status field is
                            // passed to showCheckDataStatus.
                            val type = object : TypeToken<BaseBean<CheckDataStatusBean>>() {}.type
                            val formData = GsonUtils.fromJson<BaseBean<CheckDataStatusBean>>(data, type)
                            if (formData.statusCode == 200) {
                                if (formData.errno == StatusCode.API_SUCCESS) {
                                    showCheckDataStatus(formData.data.status)
                                } else {
                                    showError(formData.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }

        addSubscription(subscription)
    }

    /**
     * Builds the same CheckDataBean as checkData but calls model.updateCheckData.
     */
    override fun updateCheckData(uid: Int, card_num: String, syncdata: String) {

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(CheckDataBean(uid, card_num, syncdata)))
        val subscription: Disposable = model.updateCheckData(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(data)) {

                            if (!data.contains("statusCode")){
                                lastLogin()
                                return@run
                            }

                            // The String payload is parsed but not used. Success is reported only
                            // through updateSuccess, with no argument.
                            val type = object : TypeToken<BaseBean<String>>() {}.type
                            val formData = GsonUtils.fromJson<BaseBean<String>>(data, type)
                            if (formData.statusCode == 200) {
                                if (formData.errno == StatusCode.API_SUCCESS) {
                                    updateSuccess()
                                } else {
                                    showError(formData.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }

                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api", data)
                    }
                }) {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }

                }

        // As in the other methods, the subscription is registered only after every handler has
        // been attached.
        addSubscription(subscription)
    }
}
