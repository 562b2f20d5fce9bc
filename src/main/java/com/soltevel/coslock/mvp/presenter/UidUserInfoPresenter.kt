/*
 * Fetches a user's info for a uid and hands the decoded result to the attached view. Each method
 * calls checkViewAttached first. It then serializes the uid to JSON, DES-CBC encrypts it with the
 * key stored under UserPreference.DES_KEY, and sends it through the lazily built model. The hex
 * response is decrypted with the same key and routed to showUserInfo, showError or lastLogin. Each
 * subscription is passed to addSubscription on the base presenter.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UidUserInfoModel
import com.soltevel.coslock.mvp.view.UidUserInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class UidUserInfoPresenter : BasePresenter<UidUserInfoView.View>(), UidUserInfoView.Presenter {

    /**
     * Built on first access, then reused by both methods for the life of this presenter.
     */
    val model: UidUserInfoModel by lazy {
        UidUserInfoModel()
    }

    override fun getUserInfo(uid: Int) {
        checkViewAttached()
        // This one key encrypts the request and, captured by the success lambda, also decrypts the
        // response, so both ends use the value read at call time.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encode2 = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))

        // The uid goes to the model both as a plain argument and inside the encrypted body.
        val subscription = model.getUserInfo(uid, encode2)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                // The response arrives as a hex string, so it is turned into bytes
                                // before decryption.
                                val dec = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                                // An empty decrypted text is handled like a response without a
                                // status code: the else branch below sends the view to lastLogin.
                                if (!Util.isEmpty(dec)) {
                                    // a response without a status code means the session is no longer valid
                                    if (!dec.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }

                                    // The anonymous TypeToken keeps the generic UserInfo type at
                                    // runtime, so Gson can build data as a UserInfo instead of a
                                    // generic map.
                                    val mBaseBean = GsonUtils.fromJson<BaseBean<UserInfo>>(dec, object : TypeToken<BaseBean<UserInfo>>() {}.type)

                                    // There are two levels of checks. A statusCode of 200 with
                                    // errno equal to API_SUCCESS shows the user info. A statusCode
                                    // of 200 with any other errno shows the server's errmsg. Any
                                    // other statusCode shows a fixed server-error message.
                                    if (mBaseBean.statusCode == 200) {
                                        if (mBaseBean.errno == StatusCode.API_SUCCESS) {
                                            it.showUserInfo(mBaseBean.data)

                                        } else {
                                            it.showError(mBaseBean.errmsg)
                                        }
                                    } else {
                                        it.showError("服务器出错！")
                                    }
                                } else {
                                    it.lastLogin()
                                }
                                // Runs after every branch except the missing-statusCode case,
                                // whose return@let leaves the block first.
                                Log.i("api", dec)
                            }
                        },
                        { it: Throwable ->
                            if (mRootVIew != null && it != null) {
                                // Passes the throwable's cause when one exists, so a wrapped
                                // exception is reported by its underlying error; the result of
                                // throwException is what the view shows.
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                            Unit
                        }
                )
        addSubscription(subscription)
    }

    /**
     * Same flow as getUserInfo, except the request goes through model.getUserInfo2; decoding, the
     * lastLogin cases and error routing are identical.
     */
    override fun getUserInfo2(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encode2 = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))

        val subscription = model.getUserInfo2(uid, encode2)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                val dec = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(dec)) {
                                    if (!dec.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }

                                    val mBaseBean = GsonUtils.fromJson<BaseBean<UserInfo>>(dec, object : TypeToken<BaseBean<UserInfo>>() {}.type)

                                    if (mBaseBean.statusCode == 200) {
                                        if (mBaseBean.errno == StatusCode.API_SUCCESS) {
                                            it.showUserInfo(mBaseBean.data)

                                        } else {
                                            it.showError(mBaseBean.errmsg)
                                        }
                                    } else {
                                        it.showError("服务器出错！")
                                    }
                                } else {
                                    it.lastLogin()
                                }
                                // Logs the decrypted text, including when it is empty.
                                Log.i("api", dec)
                            }
                        },
                        { it: Throwable ->
                            if (mRootVIew != null && it != null) {
                                // Prefers the cause over the wrapper, as in getUserInfo.
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                            Unit
                        }
                )
        addSubscription(subscription)
    }

}
