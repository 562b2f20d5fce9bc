/*
 * Drives the ladder operations: listing ladder entries for a lock, setting or updating one entry,
 * and issuing a ladder card. All four methods share one pipeline. Each checks that the view is
 * attached, encrypts a JSON body with the stored DES key, calls the matching model request inside
 * addSubscription, then decrypts the hex reply with the same key and parses it into a BaseBean. A
 * reply that is empty or lacks statusCode sends the view to lastLogin. A statusCode of 200 with
 * errno API_SUCCESS reaches the method's own success callback, and anything else becomes
 * showError. Stream errors go through throwException.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.LockJson
import com.soltevel.coslock.bean.json.SendLadderCardJson
import com.soltevel.coslock.bean.json.SetLadderJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.LadderModel
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class LadderPresenter : BasePresenter<LadderView.View>(), LadderView.Presenter {
    /**
     * Created lazily on the first request.
     */
    val model: LadderModel by lazy { LadderModel() }

    /**
     * Loads the ladder entries of lock_id and passes the parsed list to showLadderList.
     */
    override fun getLadderList(uid: Int, lock_id: Int) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The DES key is read once per call and captured by the callback, so the reply is
        // decrypted with the key that encrypted this request.
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(LockJson(uid, lock_id)))
        addSubscription(model.getLadderList(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        // Example: an empty decrypted string skips parsing and calls lastLogin,
                        // and so does text such as {"errno":0} that has no statusCode key.
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            // The anonymous TypeToken subclass keeps the nested generic type at
                            // runtime, so Gson builds LadderBean elements rather than plain maps;
                            // Kotlin's ? marks do not change that type.
                            val bean = GsonUtils.fromJson<BaseBean<List<LadderBean>>>(data, object : TypeToken<BaseBean<List<LadderBean>?>?>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showLadderList(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                        // Logs the decrypted text for empty replies as well; the return@run above
                        // skips it when statusCode is missing.
                        LogUtil.i("api", data)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@LadderPresenter.throwException(it.cause ?: it))
                    }
                }))
    }

    /**
     * Sends text for entry id with an empty status; on success, the caller's position is echoed
     * back through showSetSuccess.
     */
    override fun setLadder(uid: Int, id: Int, text: String, position: Int) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        // SetLadderJson carries both text and status; setLadder fills text and leaves status
        // empty, and updateLadder does the reverse.
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(SetLadderJson(uid, id, text, position, "")))
        addSubscription(model.setLadder(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String?>?>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSetSuccess(position)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                        LogUtil.i("api", data)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@LadderPresenter.throwException(it.cause ?: it))
                    }
                }))
    }

    /**
     * Changes the status of entry id, sends empty text, and reports success with the same
     * showSetSuccess(position) callback as setLadder.
     */
    override fun updateLadder(uid: Int, id: Int, status: String, position: Int) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(SetLadderJson(uid, id, "", position, status)))
        addSubscription(model.updateLadder(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String?>?>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSetSuccess(position)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                        // As in getLadderList, this log also runs after lastLogin for an empty
                        // reply.
                        LogUtil.i("api", data)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@LadderPresenter.throwException(it.cause ?: it))
                    }
                }))
    }

    /**
     * Requests card data for lock_id with end_time, is_check, mobile, card_num and floor, then
     * passes the returned NfcBean to writeData.
     */
    override fun sendLadderCard(uid: Int, lock_id: Int, end_time: Int, is_check: Int, mobile: String, card_num: String, floor: String) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(SendLadderCardJson(uid, lock_id, end_time, is_check, mobile, card_num, floor)))
        addSubscription(model.sendLadderCard(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<NfcBean>>(data, object : TypeToken<BaseBean<NfcBean?>?>() {}.type)
                            // The checks are nested: a non-200 statusCode gives the fixed
                            // server-error message, and a 200 with any other errno shows the
                            // server's errmsg.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    writeData(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                        LogUtil.i("api", data)
                    }
                }, {
                    mRootVIew?.run {
                        // it.cause ?: it reports the underlying cause when the error wraps one,
                        // otherwise the error itself.
                        showError(this@LadderPresenter.throwException(it.cause ?: it))
                    }
                }))
    }
}
