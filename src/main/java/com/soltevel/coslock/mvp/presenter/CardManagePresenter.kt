/*
 * Handles card actions for the view. Each request method builds a request object, serializes it
 * with Gson, DES-CBC encrypts it with the key stored in UserPreference, and passes it with the uid
 * to CardManageModel. The reply is hex text, which is turned into bytes, decrypted with that same
 * key and parsed into a BaseBean of the shape each call expects. A reply that decrypts to empty
 * text, or that lacks statusCode, goes to lastLogin; otherwise statusCode and errno choose between
 * a success callback and showError. Every subscription goes to addSubscription, and callbacks act
 * only while mRootVIew is non-null.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.CardInfo
import com.soltevel.coslock.bean.json.CardJson
import com.soltevel.coslock.bean.json.CardNotifyJson
import com.soltevel.coslock.bean.json.GetFingerprintListJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CardManageModel
import com.soltevel.coslock.mvp.view.CardManageView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class CardManagePresenter : BasePresenter<CardManageView.View>(), CardManageView.Presenter {

    /**
     * Created on first access and then shared by every request method below.
     */
    val model: CardManageModel by lazy { CardManageModel() }
    /**
     * Requests one page of cards for uid under manage_id; a good reply hands its BaseList of
     * CardInfo to showCardList.
     */
    override fun getCardList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // The lambdas below capture this value to decrypt the reply, so the request and its reply
        // use one key even if the preference changes meanwhile.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // GetFingerprintListJson is reused here to carry the card list parameters.
        var json = GsonUtils.toJson(GetFingerprintListJson(uid, manage_id, page, pageSize))
        json = DesCbcUtil.encode(desKey!!, json)
        LogUtil.i("api", "json = ${GsonUtils.toJson(GetFingerprintListJson(uid, manage_id, page, pageSize))}")
        // The model gets uid in the clear alongside the encrypted body.
        val disposable: Disposable = model.getCardList(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                // The reply arrives as hex text and is converted to bytes before
                                // decryption.
                                var stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(stringResponse)) {
                                    // Decrypted text with no statusCode substring is never parsed;
                                    // it goes to lastLogin, and the return skips the log below.
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<BaseList<CardInfo>> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<BaseList<CardInfo>>>() {}.type)
                                    // Worked cases: statusCode 200 with errno equal to API_SUCCESS
                                    // shows the list, and 200 with any other errno shows the
                                    // server's errmsg. A statusCode such as 500 shows a fixed
                                    // Chinese server-error message whatever errno holds.
                                    it.apply { if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS) showCardList(bean.data) else showError(bean.errmsg) else showError("服务器出错！") }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        // Stream errors show the message built by throwException from the wrapped
                        // cause when there is one, else from the error itself.
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        // Registered with BasePresenter alongside the presenter's other subscriptions.
        addSubscription(disposable)
    }

    /**
     * Sends a CardNotifyJson carrying action for card_id; on success the reply's data string goes
     * straight to showSuccess.
     */
    override fun deleteCallback(uid: Int, card_id: Int, action: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(CardNotifyJson(uid, card_id, action))
        json = DesCbcUtil.encode(desKey!!, json)
        val disposable: Disposable = model.notifyCard(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                var stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(stringResponse)) {
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<String> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<String>>() {}.type)
                                    it.apply { if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS) showSuccess(bean.data) else showError(bean.errmsg) else showError("服务器出错！") }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        addSubscription(disposable)
    }

    /**
     * Deletion request in which the third CardJson field is fixed at 0, the same slot that
     * deleteCardInAccessControl fills with is_lora.
     */
    override fun deleteCard(uid: Int, card_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(CardJson(uid, card_id, 0))
        json = DesCbcUtil.encode(desKey!!, json)
        val disposable: Disposable = model.deleteCard(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                var stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(stringResponse)) {
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    // Unlike the other calls, this reply's data is a BaseData
                                    // wrapping LockInfo.
                                    val bean: BaseBean<BaseData<LockInfo>> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                                    it.apply {
                                        if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS)
                                            // The view's deleteCard receives sendLockData and
                                            // card_id taken from the reply's data, not the card_id
                                            // that was sent.
                                            deleteCard(bean.data.sendLockData, bean.data.card_id)
                                        else showError(bean.errmsg) else showError("服务器出错！")
                                    }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        addSubscription(disposable)
    }

    /**
     * Overload without is_lora that forwards 0 for it.
     */
    fun deleteCardInAccessControl(uid: Int, card_id: Int) {
        deleteCardInAccessControl(uid, card_id, 0)
    }

    override fun deleteCardInAccessControl(uid: Int, card_id: Int, is_lora: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(CardJson(uid, card_id, is_lora))
        json = DesCbcUtil.encode(desKey!!, json)

        // Uses a separate model endpoint from deleteCard, though the body has the same CardJson
        // shape.
        val disposable: Disposable = model.deleteCardInAccessControl(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                var stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(stringResponse)) {
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<String> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<String>>() {}.type)
                                    it.apply {
                                        if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS)
                                            // On success only remoteCheck is called; the reply's
                                            // data string is not used.
                                            remoteCheck() else showError(bean.errmsg) else showError("服务器出错！")
                                    }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        addSubscription(disposable)
    }

    /**
     * Asks for the lock data used to sync card_id; a good reply passes its list of LockInfo to the
     * view's syncCard.
     */
    override fun syncCard(uid: Int, card_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        var json = GsonUtils.toJson(CardJson(uid, card_id, 0))
        json = DesCbcUtil.encode(desKey!!, json)
        val disposable: Disposable = model.syncCard(uid, json)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                var stringResponse = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(stringResponse)) {
                                    if (!stringResponse.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val bean: BaseBean<List<LockInfo>> = GsonUtils.fromJson(stringResponse, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                                    it.apply { if (bean.statusCode == 200) if (bean.errno == StatusCode.API_SUCCESS) syncCard(bean.data) else showError(bean.errmsg) else showError("服务器出错！") }
                                } else it.lastLogin()
                                LogUtil.i("api", stringResponse)
                            }
                        }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                }
                )
        addSubscription(disposable)
    }

}
