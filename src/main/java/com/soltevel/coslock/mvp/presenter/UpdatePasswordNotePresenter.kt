/*
 * Sends four kinds of update requests (password, fingerprint and card notes, and a manager update)
 * and reports the replies to the attached view. Each method builds a request object, serializes it
 * with GsonUtils, encrypts it with DesCbcUtil using the key stored under UserPreference.DES_KEY,
 * and hands the ciphertext and the uid to UpdatePasswordNoteModel. The reply is turned into bytes,
 * decrypted with the same key and parsed as a BaseBean<String>. The outcome reaches the view as
 * showSuccess, showError or lastLogin. Every subscription is passed to addSubscription, and
 * callbacks run only while mRootVIew is non-null.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.ManagerUpdateJson
import com.soltevel.coslock.bean.json.UpdateCardNoteJson
import com.soltevel.coslock.bean.json.UpdateFingerpritNoteJson
import com.soltevel.coslock.bean.json.UpdatePasswordNoteJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UpdatePasswordNoteModel
import com.soltevel.coslock.mvp.view.UpdatePasswordNoteView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.google.gson.reflect.TypeToken

class UpdatePasswordNotePresenter : BasePresenter<UpdatePasswordNoteView.View>(), UpdatePasswordNoteView.Presenter {


    /**
     * Built on first use, then shared by all four request methods.
     */
    val model: UpdatePasswordNoteModel by lazy { UpdatePasswordNoteModel() }

    override fun updatePasswordNote(uid: Int, password_id: Int, note: String) {
        // Runs before the key is read or the request is built, so it is the first step of each
        // call.
        checkViewAttached()
        // The key is read once per call and captured by the reply callbacks, so the reply is
        // decrypted with the same key that encrypted the request, even if the preference changes
        // in between.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The `!!` throws a NullPointerException before any request is made if getString returns
        // null.
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdatePasswordNoteJson(uid, password_id, note)))
        val subscription = model.updatePasswordNote(uid, json)
                .subscribe({ value ->
                    mRootVIew?.apply {
                        // The model's reply value is converted with ByteTool.hexStringToBytes,
                        // because DesCbcUtil.decode takes a byte array.
                        val data = ByteTool.hexStringToBytes(value)
                        val str = DesCbcUtil.decode(key!!, data)
                        //校验des密钥是否合法
                        if (!str.contains("statusCode")) {
                            // Text that lacks the statusCode field is not parsed; the view is sent
                            // to lastLogin and the callback ends there.
                            lastLogin()
                            return@apply
                        }
                        LogUtil.i("api", "data = $str")
                        // The anonymous TypeToken subclass keeps the String type argument at
                        // runtime, so Gson can build a BaseBean<String> rather than a raw
                        // BaseBean.
                        val body = GsonUtils.fromJson<BaseBean<String>>(str, object : TypeToken<BaseBean<String>>() {}.type)
                        // The result is checked at two levels. For example, statusCode 200 with
                        // errno equal to API_SUCCESS shows data. StatusCode 200 with any other
                        // errno shows the server's errmsg. Any other statusCode shows the fixed
                        // message below, whatever errno holds.
                        if (body.statusCode == 200) {
                            if (body.errno == StatusCode.API_SUCCESS) {
                                showSuccess(body.data)
                            } else {
                                showError(body.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }, { e ->
                    mRootVIew?.apply {
                        // If the error wraps a cause, the cause is passed to throwException;
                        // otherwise the error itself is, and the resulting text is shown.
                        showError(throwException(e.cause ?: e))
                    }
                })
        //加入订阅管理
        addSubscription(subscription)
    }

    /**
     * Follows the same steps as updatePasswordNote, but the request body is
     * UpdateFingerpritNoteJson carrying fingerprint_id, and it goes through
     * model.updateFingerprintNote.
     */
    override fun updateFingerprintNote(uid: Int, fingerprint_id: Int, note: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateFingerpritNoteJson(uid, fingerprint_id, note)))
        val subscription = model.updateFingerprintNote(uid, json)
                .subscribe({ value ->
                    mRootVIew?.apply {
                        val data = ByteTool.hexStringToBytes(value)
                        val str = DesCbcUtil.decode(key!!, data)
                        //校验des密钥是否合法
                        if (!str.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        LogUtil.i("api", "data = $str")
                        val body = GsonUtils.fromJson<BaseBean<String>>(str, object : TypeToken<BaseBean<String>>() {}.type)
                        if (body.statusCode == 200) {
                            if (body.errno == StatusCode.API_SUCCESS) {
                                showSuccess(body.data)
                            } else {
                                showError(body.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }, { e ->
                    mRootVIew?.apply {
                        showError(throwException(e.cause ?: e))
                    }
                })
        //加入订阅管理
        addSubscription(subscription)
    }

    /**
     * Follows the same steps as updatePasswordNote, with UpdateCardNoteJson carrying card_id, sent
     * through model.updateCardNote.
     */
    override fun updateCardNote(uid: Int, card_id: Int, note: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateCardNoteJson(uid, card_id, note)))
        val subscription = model.updateCardNote(uid, json)
                .subscribe({ value ->
                    mRootVIew?.apply {
                        val data = ByteTool.hexStringToBytes(value)
                        val str = DesCbcUtil.decode(key!!, data)
                        //校验des密钥是否合法
                        if (!str.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        LogUtil.i("api", "data = $str")
                        val body = GsonUtils.fromJson<BaseBean<String>>(str, object : TypeToken<BaseBean<String>>() {}.type)
                        if (body.statusCode == 200) {
                            if (body.errno == StatusCode.API_SUCCESS) {
                                showSuccess(body.data)
                            } else {
                                showError(body.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }, { e ->
                    mRootVIew?.apply {
                        showError(throwException(e.cause ?: e))
                    }
                })
        //加入订阅管理
        addSubscription(subscription)
    }

    /**
     * Sends the password, card number, fingerprint number and manager_id in one encrypted
     * ManagerUpdateJson. Reply handling is the same as in the note methods.
     */
    override fun managerUpdate(uid: Int, password: String, card_num: String, fingerprint_num: String, manager_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Here uid goes both inside the encrypted body and as a separate argument to the model, as
        // in the other three methods.
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(ManagerUpdateJson(uid, password, card_num, fingerprint_num, manager_id)))
        val subscription = model.managerUpdate(uid, json)
                .subscribe({ value ->
                    mRootVIew?.apply {
                        val data = ByteTool.hexStringToBytes(value)
                        val str = DesCbcUtil.decode(key!!, data)
                        //校验des密钥是否合法
                        if (!str.contains("statusCode")) {
                            lastLogin()
                            return@apply
                        }
                        LogUtil.i("api", "data = $str")
                        val body = GsonUtils.fromJson<BaseBean<String>>(str, object : TypeToken<BaseBean<String>>() {}.type)
                        if (body.statusCode == 200) {
                            if (body.errno == StatusCode.API_SUCCESS) {
                                // On success only body.data is passed on; the other envelope
                                // fields are dropped.
                                showSuccess(body.data)
                            } else {
                                showError(body.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }
                }, { e ->
                    mRootVIew?.apply {
                        showError(throwException(e.cause ?: e))
                    }
                })
        //加入订阅管理
        addSubscription(subscription)
    }

}
