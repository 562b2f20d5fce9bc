/*
 * Presenter for a record list that runs two encrypted requests, deleting a history entry and
 * setting a coercion flag, using the same pattern of encrypting the request, calling the model and
 * decrypting the reply as the other presenters. Each method captures the list position in its
 * callback and passes it back only on success, so the view can update that row. Here the decrypted
 * reply is logged before any checks, so every reply is logged, including ones that lead to
 * lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.DeleteHistoryJson
import com.soltevel.coslock.bean.json.RecordOptJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.RecordModel
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class RecordPresenter : BasePresenter<RecordView.View>(), RecordView.Presenter {
    /**
     * Lazily created and shared by both requests.
     */
    val model: RecordModel by lazy { RecordModel() }

    /**
     * The position is never sent to the server; it only travels through the closure to
     * deleteSuccess.
     */
    override fun deleteHistory(uid: Int, history_id: String, position: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(DeleteHistoryJson(uid, history_id))
        // requests and responses are DES-encrypted with the stored key; responses arrive hex-encoded
        val queryJson = DesCbcUtil.encode(key!!, json)
        // The same key local decodes the reply, so a key change during the request does not affect
        // decryption.
        val dispose = model.deleteHistory(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", decryptData)
                if (!Util.isEmpty(decryptData)) {
                    // A non-empty reply without "statusCode" sends the view to lastLogin, and the
                    // return skips parsing.
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<String>>(decryptData, object : TypeToken<BaseBean<String>>() {}.type)
                    if (result.statusCode == 200) {
                        if (result.errno == StatusCode.API_SUCCESS) {
                            deleteSuccess(position)
                        } else
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
            }
        }, {
            mRootVIew?.apply {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(dispose)
    }


    /**
     * All six ids and flags go into RecordOptJson unchanged, and the position stays local for
     * setCoercionStatusSuccess.
     */
    override fun setCoercionStatus(uid: Int, fingerprint_id: Int, password_id: Int, palm_id: Int, card_id: Int, is_coercion: Int, position: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(RecordOptJson(uid, fingerprint_id, password_id, palm_id, card_id, is_coercion))
        val queryJson = DesCbcUtil.encode(key!!, json)
        val dispose = model.setCoercionStatus(uid, queryJson).subscribe({ it ->
            mRootVIew?.apply {
                val decryptData = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", decryptData)
                if (!Util.isEmpty(decryptData)) {
                    if (!decryptData.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<String>>(decryptData, object : TypeToken<BaseBean<String>>() {}.type)
                    // A statusCode other than 200 shows the fixed server-error text regardless of
                    // errno.
                    if (result.statusCode == 200) {
                        if (result.errno == StatusCode.API_SUCCESS) {
                            setCoercionStatusSuccess(position)
                        } else
                            showError(result.errmsg)
                    } else showError("服务器出错！")
                } else {
                    lastLogin()
                }
            }
        }, {
            mRootVIew?.apply {
                // Shows the throwable's cause when it has one, otherwise the throwable itself,
                // converted by throwException.
                showError(throwException(it.cause ?: it))
            }
        })
        // Tracked by the base presenter like every other request here.
        addSubscription(dispose)
    }


}
