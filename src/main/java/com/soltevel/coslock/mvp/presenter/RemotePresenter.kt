/*
 * Sends three lock requests for the remote view: reading a time, writing an open time, and
 * fetching an open result. Each method serialises a request object with Gson and encrypts it with
 * the DES key stored in user preferences. It passes the uid and that ciphertext to the matching
 * RemoteModel call, then decrypts the subscribed reply with the same key and parses it as a
 * BaseBean of String. All three check the reply in the same order. Empty plaintext, or plaintext
 * without a statusCode key, calls lastLogin; a statusCode other than 200 shows a fixed message;
 * otherwise errno chooses the success callback or the server's errmsg.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.GetRemoteJson
import com.soltevel.coslock.bean.json.SetRemoteJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.RemoteModel
import com.soltevel.coslock.mvp.view.RemoteView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class RemotePresenter : BasePresenter<RemoteView.View>(), RemoteView.Presenter {
    /**
     * Created on first access, so the model exists only after a request method runs, and that one
     * instance serves every later call.
     */
    val model: RemoteModel by lazy { RemoteModel() }
    override fun getTime(uid: Int, lock_id: Int) {
        checkViewAttached()
        // The key is read once and captured by the callback below. The reply is therefore
        // decrypted with the same key that encrypted the request, even if the stored preference
        // changes while the call is in flight.
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // The uid goes inside the encrypted GetRemoteJson and is also passed in the clear to the
        // model next to the ciphertext.
        val json = DesCbcUtil.encode(
            des_key, GsonUtils.toJson(
                GetRemoteJson(uid, lock_id)
            )
        )
        addSubscription(
            model.getTime(uid, json)
                .subscribe({
                    // run makes the view the receiver, so showTime, showError and lastLogin are
                    // called on it; if the view is gone when the reply arrives, the whole block is
                    // skipped.
                    mRootVIew?.run {
                        // The response is a hex string encrypted with the stored DES key
                        val decodeStr = DesCbcUtil.decode(
                            des_key, ByteTool.hexStringToBytes(
                                it
                            )
                        )
                        LogUtil.i(
                            "api", "+++++++"
                                    + decodeStr
                        )
                        if (!Util.isEmpty(decodeStr)) {
                            // This substring test runs before Gson parsing. A decrypted body with
                            // no statusCode key goes to lastLogin instead of being parsed, and
                            // return@run also skips the final log line.
                            if (!decodeStr.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            // The anonymous TypeToken keeps the String type argument at runtime so
                            // Gson fills data as a string.
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(
                                decodeStr, object : TypeToken<BaseBean<String>>() {
                                }.type
                            )
                            // statusCode must be 200 before errno is looked at. Example:
                            // statusCode 200 with errno equal to API_SUCCESS shows data;
                            // statusCode 200 with another errno shows errmsg; statusCode 500 shows
                            // the fixed message whatever errno holds.
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        showTime(baseBean.data)
                                    }
                                    else -> {
                                        showError(baseBean.errmsg)
                                    }
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        // Reached on every path except the missing-statusCode return, including
                        // the empty-plaintext case.
                        LogUtil.i("api", decodeStr)
                    }
                }, {
                    // Request or stream errors never reach decryption. The wrapped cause is
                    // preferred over the outer throwable when present, and the result of
                    // throwException is shown only if the view is still set.
                    mRootVIew?.let { view ->
                        view.showError(throwException(it.cause ?: it))
                    }
                })
        )
    }

    /**
     * Same request and reply flow as getTime, except that SetRemoteJson also carries open_time and
     * success calls showSuccess.
     */
    override fun setTime(uid: Int, lock_id: Int, open_time: String) {
        checkViewAttached()
        LogUtil.i("api", "time == $open_time")
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json =
            DesCbcUtil.encode(des_key, GsonUtils.toJson(SetRemoteJson(uid, lock_id, open_time)))
        addSubscription(
            model.setTime(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val decodeStr = DesCbcUtil.decode(
                            des_key, ByteTool.hexStringToBytes(
                                it
                            )
                        )
                        LogUtil.i(
                            "api",
                            "+++++++$decodeStr"
                        )
                        if (!Util.isEmpty(decodeStr)) {
                            if (!decodeStr.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(
                                    decodeStr,
                                    object : TypeToken<BaseBean<String>>() {
                                    }.type
                                )
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> {

                                        showSuccess(baseBean.data)
                                    }
                                    else -> {
                                        showError(baseBean.errmsg)
                                    }
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", decodeStr)
                    }
                }, {
                    mRootVIew?.let { view ->
                        view.showError(throwException(it.cause ?: it))
                    }
                })
        )
    }

    /**
     * Sends the same GetRemoteJson fields as getTime, but through the model's getOpenResult call,
     * and on success passes data to showResult.
     */
    override fun getOpenResult(uid: Int, lock_id: Int) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json =
            DesCbcUtil.encode(des_key, GsonUtils.toJson(GetRemoteJson(uid, lock_id)))
        addSubscription(
            model.getOpenResult(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val decodeStr = DesCbcUtil.decode(
                            des_key, ByteTool.hexStringToBytes(
                                it
                            )
                        )
                        LogUtil.i(
                            "api",
                            "+++++++$decodeStr"
                        )
                        if (!Util.isEmpty(decodeStr)) {
                            if (!decodeStr.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(
                                    decodeStr,
                                    object : TypeToken<BaseBean<String>>() {
                                    }.type
                                )
                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // Marker log written only on the success branch, just
                                        // before showResult.
                                        LogUtil.i(
                                            "api",
                                            "---------===================-----------------"
                                        )
                                        showResult(baseBean.data)
                                    }
                                    else -> {
                                        showError(baseBean.errmsg)
                                    }
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", decodeStr)
                    }
                }, {
                    mRootVIew?.let { view ->
                        view.showError(throwException(it.cause ?: it))
                    }
                })
        )
    }

}
