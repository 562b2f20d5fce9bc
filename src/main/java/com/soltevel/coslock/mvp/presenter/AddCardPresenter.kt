/*
 * Sends card-enrolment requests and card notifications for a lock and reports each outcome to the
 * attached view. Every request follows the same pipeline: read the DES key from UserPreference,
 * serialise a JSON payload, DES-CBC encrypt it, and hand it to AddCardModel together with the uid.
 * The hex-string reply is converted to bytes, decrypted with the same key and routed. An empty
 * body, or one lacking "statusCode", goes to lastLogin. A statusCode of 200 with a successful
 * errno goes to a view callback, and anything else goes to showError. Each subscription is passed
 * to addSubscription, and checkViewAttached runs before any request is built.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AddCardJson
import com.soltevel.coslock.bean.json.AddCardOneJson
import com.soltevel.coslock.bean.json.CardNotifyJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddCardModel
import com.soltevel.coslock.mvp.view.AddCardView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Presenter for the add-card screen; results reach the view through mRootVIew, inherited from
 * BasePresenter, and are dropped when no view is present at reply time.
 */
class AddCardPresenter : BasePresenter<AddCardView.View>(), AddCardView.Presenter {

    /**
     * Created on the first request and shared by every method here.
     */
    val model: AddCardModel by lazy { AddCardModel() }

    override fun addCardStepOne(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int) {
        // Runs before the key is read, so the attachment check comes before any encryption or
        // network work.
        checkViewAttached()
        // Falls back to an empty string when no key is stored; the `!!` below only rejects a null
        // result.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Step one carries no card number, only the uid, lock mac_id, manage_id and the validity
        // window as Int times.
        val encrypt = DesCbcUtil.encode(key!!, GsonUtils.toJson(
            AddCardOneJson(uid, mac_id, manage_id, start_time, end_time)))
        // The model is expected to emit the encrypted reply as a hex string.
        val subscription = model.addCardStepOne(uid, encrypt)
            .subscribe({ response ->
                mRootVIew?.let {
                    //非空判断
                    val decryptResult = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                    // The hex reply has already been turned into bytes and decrypted with the same
                    // key used for the request, so this log shows plaintext.
                    LogUtil.i("api", "+++++++" + decryptResult)
                    // Both an empty plaintext and one without a "statusCode" field are treated as
                    // a login from elsewhere and sent to lastLogin.
                    if (!Util.isEmpty(decryptResult)) {
                        if (!decryptResult.contains("statusCode")) {
                            //判断是否异地登陆
                            it.lastLogin()
                            // Leaves the let block, so parsing and the trailing log are skipped
                            // for this case.
                            return@let
                        }
                        // The anonymous TypeToken keeps the generic List<LockInfo> type, which
                        // Gson would otherwise lose to erasure.
                        val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(decryptResult, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                        // Two checks apply: the body's statusCode and then errno. For example,
                        // statusCode 200 with a failing errno shows the server's errmsg, while
                        // statusCode 500 shows the fixed message below.
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                // The parsed LockInfo list goes to the view as the result of step
                                // one.
                                it.addOne(baseBean.data)
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    } else {
                        //判断是否异地登陆
                        it.lastLogin()
                    }
                    // Reached for the empty-body path and for parsed replies, but not after the
                    // early return above.
                    LogUtil.i("api", decryptResult)
                }
            }, { e ->
                mRootVIew?.let {
                    // Prefers the wrapped cause when there is one; throwException from
                    // BasePresenter turns it into the text shown.
                    it.showError(throwException(e.cause ?: e))
                }
            })
        // Registers the subscription with the base presenter.
        addSubscription(subscription)
    }

    /**
     * Step two sends the card number and type. Its reply carries a BaseData whose sendLockData and
     * card_id are passed on to addTwo.
     */
    override fun addCardStepTwo(
        uid: Int,
        mac_id: String,
        card_num: String,
        manage_id: Int,
        type: Int,
        end_time: Int,
        start_time: Int
    ) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encrypt = DesCbcUtil.encode(key!!, GsonUtils.toJson(
            AddCardJson(uid, mac_id, card_num, manage_id, type, end_time, start_time,0,0)))
        val subscription = model.addCardStepTwo(uid, encrypt)
            .subscribe({ response ->
                mRootVIew?.let {
                    //非空判断
                    val decryptResult = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                    LogUtil.i("api", "+++++++" + decryptResult)
                    if (!Util.isEmpty(decryptResult)) {
                        if (!decryptResult.contains("statusCode")) {
                            //判断是否异地登陆
                            it.lastLogin()
                            return@let
                        }
                        // The reply data is a single BaseData<LockInfo>, not a list as in step
                        // one.
                        val baseBean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(decryptResult, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                // Passes sendLockData and card_id to the view, which handles the
                                // next stage.
                                it.addTwo(baseBean.data.sendLockData,baseBean.data.card_id)
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    } else {
                        //判断是否异地登陆
                        it.lastLogin()
                    }
                    LogUtil.i("api", decryptResult)
                }
            }, { e ->
                mRootVIew?.let {
                    it.showError(throwException(e.cause ?: e))
                }
            })
        addSubscription(subscription)
    }
    //网关用
    override fun addCardStepTwo2(
        uid: Int,
        mac_id: String,
        card_num: String,
        manage_id: Int,
        type: Int,
        end_time: Int,
        start_time: Int,
        isGateWay: Int
    ) {
        // Differs from addCardStepTwo only in two ways: isGateWay becomes the eighth AddCardJson
        // field, and the request goes through model.addCardStepTwo2. The reply is handled the same
        // way.
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encrypt = DesCbcUtil.encode(key!!, GsonUtils.toJson(
            AddCardJson(uid, mac_id, card_num, manage_id, type, end_time, start_time,isGateWay,0)))
        val subscription = model.addCardStepTwo2(uid, encrypt)
            .subscribe({ response ->
                mRootVIew?.let {
                    //非空判断
                    val decryptResult = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                    LogUtil.i("api", "+++++++" + decryptResult)
                    if (!Util.isEmpty(decryptResult)) {
                        if (!decryptResult.contains("statusCode")) {
                            //判断是否异地登陆
                            it.lastLogin()
                            return@let
                        }
                        val baseBean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(decryptResult, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                // Success yields the same addTwo callback as the non-gateway path.
                                it.addTwo(baseBean.data.sendLockData,baseBean.data.card_id)
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    } else {
                        //判断是否异地登陆
                        it.lastLogin()
                    }
                    LogUtil.i("api", decryptResult)
                }
            }, { e ->
                mRootVIew?.let {
                    it.showError(throwException(e.cause ?: e))
                }
            })
        addSubscription(subscription)
    }

    /**
     * Not part of the Presenter interface; it forwards to the override below with is_lora set to
     * 0.
     */
    fun addCardStepTwoAccessControl(
        uid: Int,
        mac_id: String,
        card_num: String,
        manage_id: Int,
        type: Int,
        end_time: Int,
        start_time: Int
    ) {
        addCardStepTwoAccessControl(uid,mac_id,card_num,manage_id,type,end_time,start_time,0)
    }

    /**
     * The access-control variant fixes the gateway field at 0 and puts is_lora in the last
     * AddCardJson field.
     */
    override fun addCardStepTwoAccessControl(
        uid: Int,
        mac_id: String,
        card_num: String,
        manage_id: Int,
        type: Int,
        end_time: Int,
        start_time: Int,
        is_lora: Int
    ) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encrypt = DesCbcUtil.encode(key!!, GsonUtils.toJson(
            AddCardJson(uid, mac_id, card_num, manage_id, type, end_time, start_time, 0,is_lora)))
        val subscription = model.addCardStepTwoAccessControl(uid, encrypt)
            .subscribe({ response ->
                mRootVIew?.let {
                    //非空判断
                    val decryptResult = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                    LogUtil.i("api", "+++++++" + decryptResult)
                    if (!Util.isEmpty(decryptResult)) {
                        if (!decryptResult.contains("statusCode")) {
                            //判断是否异地登陆
                            it.lastLogin()
                            return@let
                        }
                        // The data field is parsed as a String but not used; success is signalled
                        // only through addTwoInAccessControlSuccess.
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(decryptResult, object : TypeToken<BaseBean<String>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                // The view gets no card id or lock data on this path.
                                it.addTwoInAccessControlSuccess()
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    } else {
                        //判断是否异地登陆
                        it.lastLogin()
                    }
                    LogUtil.i("api", decryptResult)
                }
            }, { e ->
                mRootVIew?.let {
                    it.showError(throwException(e.cause ?: e))
                }
            })
        addSubscription(subscription)
    }

    /**
     * Sends a CardNotifyJson of uid, card_id and action through model.notifyCard. The reply is
     * handled with the same routing as the add requests.
     */
    override fun deleteCallback(uid: Int, card_id: Int, action: String) {
        checkViewAttached()

        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encrypt = DesCbcUtil.encode(key!!, GsonUtils.toJson(
            CardNotifyJson(uid, card_id, action)))
        val subscription = model.notifyCard(uid, encrypt)
            .subscribe({ response ->
                mRootVIew?.let {
                    //非空判断
                    val decryptResult = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                    LogUtil.i("api", "+++++++" + decryptResult)
                    if (!Util.isEmpty(decryptResult)) {
                        if (!decryptResult.contains("statusCode")) {
                            //判断是否异地登陆
                            it.lastLogin()
                            return@let
                        }
                        // The reply data is a plain string.
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(decryptResult, object : TypeToken<BaseBean<String>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                // On success, the server-supplied data string is what the view
                                // displays.
                                it.showSuccess(baseBean.data)
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    } else {
                        //判断是否异地登陆
                        it.lastLogin()
                    }
                    LogUtil.i("api", decryptResult)
                }
            }, { e ->
                mRootVIew?.let {
                    // Failures follow the same cause-unwrapping path as the add requests.
                    it.showError(throwException(e.cause ?: e))
                }
            })
        // Registered like the others, so this call is tracked alongside any add-card requests in
        // flight.
        addSubscription(subscription)
    }
}
