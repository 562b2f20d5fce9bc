/*
 * Sends lock-abandon requests and passes the outcome to the view. abandonLock turns its arguments
 * into JSON and DES-CBC encrypts it with the stored key, then decrypts the hex reply with that
 * same key before checking the statusCode/errno envelope. abandonLock2 sends the uid and lock id
 * as they are and checks a BaseBean3 code. Both methods check that a view is attached when called,
 * and they report a result only if the view is still attached when it arrives.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.BaseBean3
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.AbandonLock2Json
import com.soltevel.coslock.bean.json.AbandonLockJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AbandonLockModel
import com.soltevel.coslock.mvp.view.AbandonLockView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AbandonLockPresenter : BasePresenter<AbandonLockView.View>(), AbandonLockView.Presenter {
    val model: AbandonLockModel by lazy { AbandonLockModel() }

    override fun abandonLock(uid: Int, mac_id: String, adminPassWord: String) {

        checkViewAttached()
        // This key both encrypts the request and decrypts the reply, so both steps depend on one
        // stored value. The "!!" throws if getString returns null.
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")!!
        val json = GsonUtils.toJson(AbandonLockJson(uid, mac_id, adminPassWord))
        val encode = DesCbcUtil.encode(desKey, json)
        val disposable = model.abandonLock(uid, encode).subscribe({
            mRootVIew?.run {
                // The reply comes back as a hex string, which is turned into bytes and decrypted
                // before any envelope check.
                val decode = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                LogUtil.i("api","+++++++"+decode)
                if (!Util.isEmpty(decode)) {
                    if (!decode.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    val json: BaseBean<NfcBean> = GsonUtils.fromJson(decode, object : TypeToken<BaseBean<NfcBean>>() {}.type)
                    // A statusCode of 200 is not enough for success: errno must also equal
                    // API_SUCCESS, otherwise errmsg is shown.
                    if (json.statusCode == 200) {
                        if (json.errno == StatusCode.API_SUCCESS) {
                            showSuccess(json.errmsg)
                        } else {
                            showError(json.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
                LogUtil.i("api", decode)
            }
        }, {
            mRootVIew?.run {
                this.showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(disposable)
    }

    override fun abandonLock2(uid: Int, lock_id: Int) {
        checkViewAttached()
        LogUtil.i("api","uid === $uid  lock === $lock_id")
        GsonUtils.toJson(AbandonLock2Json(uid, lock_id))
        LogUtil.i("api","json === ${GsonUtils.toJson(AbandonLock2Json(uid, lock_id))}")
        // The model gets the raw uid and lock_id, with no encryption step here, unlike
        // abandonLock.
        val disposable = model.abandonLock2(uid, lock_id).subscribe({
            mRootVIew?.run {
                LogUtil.i("api","+++++++"+it)
                if (!Util.isEmpty(it)) {
                    if (!it.contains("code")) {
                        lastLogin()
                    }
                    val json: BaseBean3 = GsonUtils.fromJson(it, object : TypeToken<BaseBean3>() {}.type)
                    // A code of 0 counts as success and calls abandonSuccess. Any other code shows
                    // the reply's msg.
                    if (json.code == 0) {
                        this.abandonSuccess()
                    } else {
                        showError(json.msg)
                    }
                } else {
                    lastLogin()
                }
                LogUtil.i("api", it)
            }
        }, {
            mRootVIew?.run {
                // Failures show the cause's message when there is one, else the throwable's own
                // message as mapped by throwException.
                this.showError(throwException(it.cause ?: it))
            }
        })

        addSubscription(disposable)

    }

}
