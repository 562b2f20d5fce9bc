/*
 * Presenter for a card-reading screen that runs four server requests, each built the same way: a
 * request object is serialized to JSON, encrypted with the key from UserPreference, passed to the
 * matching ReadCardModel call, and the reply is decrypted and routed to a ReadCardView callback.
 * Every method calls checkViewAttached before starting and hands its Disposable to
 * addSubscription. Replies are sorted in a fixed order: an empty decrypted text or one without
 * "statusCode" leads to lastLogin, a statusCode other than 200 shows a fixed server-error message,
 * an errno other than API_SUCCESS shows errmsg, and anything else counts as success.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.ReadCardJson
import com.soltevel.coslock.bean.json.RoomCheckOutJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ReadCardModel
import com.soltevel.coslock.mvp.view.ReadCardView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class ReadCardPresenter : BasePresenter<ReadCardView.View>(), ReadCardView.Presenter {
    /**
     * Created lazily on the first request and then shared by all four methods.
     */
    val model: ReadCardModel by lazy { ReadCardModel() }
    override fun getRoomInfo(uid: Int, card_num: String) {
        checkViewAttached()
        // Read once per call, and the same local is used for both encrypting and decrypting, so
        // the reply is decoded with the key in force when the request was sent.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(ReadCardJson(uid, card_num))
        // requests and responses are DES-encrypted with the stored key; responses arrive hex-encoded
        val queryJson = DesCbcUtil.encode(key!!, json)
        val dispose = model.getRoomInfo(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                // Runs inside mRootVIew?.apply, so if the view is gone when the reply arrives,
                // nothing is decrypted, shown or logged.
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(decryptData)) {
                    // A reply without the "statusCode" text is not treated as an API envelope: the
                    // view is sent to lastLogin, and return@apply skips both parsing and the log
                    // line at the end.
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    // The anonymous TypeToken keeps the full generic type, so Gson builds a List
                    // of UserInfo for data instead of untyped maps.
                    val result = GsonUtils.fromJson<BaseBean<List<UserInfo>>>(decryptData, object : TypeToken<BaseBean<List<UserInfo>>>() {}.type)
                    // There are two levels of checks: statusCode must be 200 and then errno must
                    // equal API_SUCCESS. For example, statusCode 200 with a non-success errno
                    // shows the server's errmsg.
                    if (result.statusCode == 200) {
                        if (result.errno == StatusCode.API_SUCCESS) {
                            showInfo(result.data)
                        } else
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
                // Logs the decrypted text after handling, including the empty-reply case, but not
                // for replies that took the early return above.
                LogUtil.i("api", decryptData)
            }
        }, {
            mRootVIew?.apply {
                // On a stream error, the wrapped cause is passed when there is one, otherwise the
                // throwable itself, and throwException's result is shown as the error.
                showError(throwException(it.cause ?: it))
            }
        })
        // Registered with the base presenter, which holds the subscription after this method
        // returns.
        addSubscription(dispose)
    }

    /**
     * Unlike the other methods, success has no view callback here, so the view hears back only on
     * failure or a forced re-login.
     */
    override fun roomCheckOut(uid: Int, mac_id: String, manage_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(RoomCheckOutJson(uid, mac_id, manage_id))
        val queryJson = DesCbcUtil.encode(key!!, json)
        val dispose = model.roomCheckOut(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(decryptData)) {
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<String>>(decryptData, object : TypeToken<BaseBean<String>>() {}.type)
                    if (result.statusCode == 200) {
                        // The check is inverted: an API_SUCCESS errno falls through silently.
                        if (result.errno != StatusCode.API_SUCCESS)
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
                LogUtil.i("api", decryptData)
            }
        }, {
            mRootVIew?.apply {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(dispose)
    }

    /**
     * Sends only the uid; on success the returned NfcBean is handed to the view's write callback.
     */
    override fun quitCardDecode(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OnlyUidJson(uid))
        val queryJson = DesCbcUtil.encode(key!!, json)
        val dispose = model.quitCardDecode(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(decryptData)) {
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<NfcBean>>(decryptData, object : TypeToken<BaseBean<NfcBean>>() {}.type)
                    if (result.statusCode == 200) {
                        if (result.errno == StatusCode.API_SUCCESS) {
                            write(result.data)
                        } else
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
                LogUtil.i("api", decryptData)
            }
        }, {
            mRootVIew?.apply {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(dispose)
    }

    /**
     * Sends the same ReadCardJson payload as getRoomInfo but through model.quitSyntony; success is
     * reported through showDeleteSuccess.
     */
    override fun quitCardDecodeSyntony(uid: Int, card_num: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(ReadCardJson(uid, card_num))
        val queryJson = DesCbcUtil.encode(key!!, json)
        val dispose = model.quitSyntony(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(decryptData)) {
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<String>>(decryptData, object : TypeToken<BaseBean<String>>() {}.type)
                    if (result.statusCode == 200) {
                        if (result.errno == StatusCode.API_SUCCESS) {
                            showDeleteSuccess()
                        } else
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
                LogUtil.i("api", decryptData)
            }
        }, {
            mRootVIew?.apply {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(dispose)
    }


}
