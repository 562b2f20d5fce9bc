/*
 * Submits a new credential for a user and reports the server's answer to PassView. The credential
 * is a card number, fingerprint number, password and type. The request is serialised to JSON,
 * encoded with the stored key and sent through PassModel. The hex reply is decoded with that same
 * key and checked in order: empty text or no statusCode gives lastLogin, a non-200 status or a
 * failing errno gives showError, and success gives showSuccess with the data string.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.PassJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PassModel
import com.soltevel.coslock.mvp.view.PassView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class PassPresenter : BasePresenter<PassView.View>(), PassView.Presenter {


    val model by lazy {
        PassModel()
    }

    /**
     * checkViewAttached runs before any key lookup or network work, so an attached view is a
     * precondition.
     */
    override fun addPass(uid: Int, card_num: String, fingerprint_num: String, password: String, type: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(PassJson(uid, card_num, fingerprint_num, password, type))
        // The !! throws a NullPointerException, before any request is made, if no key string is
        // returned.
        val sign = DesCbcUtil.encode(key!!, json)
        val disposable = model.addPass(uid, sign)
                .subscribe({ t: String ->
                    mRootVIew?.let {
                        val str = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(t))
                        if (Util.isEmpty(str)) {
                            it.lastLogin()
                        } else {
                            // a response without a status code means the session is no longer valid
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // data is deserialised as a plain String, so showSuccess receives
                            // whatever text the server put in that field.
                            val any = GsonUtils.fromJson<BaseBean<String>>(
                                    str, object : TypeToken<BaseBean<String>?>() {}.type)
                            if (any.statusCode == 200) {
                                if (any.errno == StatusCode.API_SUCCESS) {
                                    it.showSuccess(any.data)
                                } else {
                                    it.showError(any.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        }
                    }
                }, { t: Throwable ->
                    mRootVIew?.let {
                        // Unwraps one level of cause before the error is turned into a message,
                        // the same way the other presenters in this package do.
                        it.showError(throwException(t.cause ?: t))
                    }
                })
        addSubscription(disposable)
    }
}
