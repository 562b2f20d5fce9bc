/*
 * Drives the M1 main-card screen. Each method turns its arguments into a request bean, serialises
 * it with GsonUtils, encodes it with the DES key stored under UserPreference.DES_KEY and hands it,
 * with the uid, to MainCardModel. Every reply comes back through the same key: the hex text is
 * turned into bytes, decoded, checked and parsed into a BaseBean of the method's data type. The
 * result is then routed to exactly one of a success callback, showError or lastLogin on the
 * attached MainCardView.View. The card flow the view drives is getCardKey to read a card, m1Add to
 * learn what to write, then m1Notify once the card is written; m1List and m1Delete manage the
 * issued list.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.MainCardBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.MainCardAddJson
import com.soltevel.coslock.bean.json.MainCardDeleteJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.PageJson
import com.soltevel.coslock.bean.json.ReadCardJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.MainCardModel
import com.soltevel.coslock.mvp.view.MainCardView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * M1主卡Presenter：主卡列表、读卡密钥、下发、下发回调、删除
 */
class MainCardPresenter : BasePresenter<MainCardView.View>(), MainCardView.Presenter {

    /**
     * Created on first use, so a presenter that never makes a request never builds a
     * MainCardModel; the same instance then serves every call.
     */
    val model: MainCardModel by lazy { MainCardModel() }

    /**
     * M1卡下发列表，分页
     */
    override fun m1List(uid: Int, page: Int, pageSize: Int) {
        // Runs before anything else, so no request is built or sent unless BasePresenter reports
        // an attached view.
        checkViewAttached()
        // The key read here encodes the request and is captured by the reply lambda to decode it.
        // The !! on the next line throws NullPointerException if getString gives null.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The request body is PageJson built from, for example, uid 7, page 1 and pageSize 20,
        // then encoded with desKey; uid is also passed to the model as its own argument.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        val subscription = model.m1List(uid, json)
            .subscribe({
                // If the view is gone by the time the reply arrives, mRootVIew is null and the
                // whole reply is dropped without any callback.
                mRootVIew?.run {
                    // The reply arrives as hex text and must be turned back into bytes before
                    // DesCbcUtil.decode can apply the same desKey that encoded the request.
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    // An empty decode result is treated as an ended session and sends the view to
                    // lastLogin rather than showing an error.
                    if (!Util.isEmpty(data)) {
                        // A reply that decodes to text without the word statusCode is also treated
                        // as a lost session. return@run leaves only the run block, so the parse
                        // below is skipped.
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The TypeToken keeps the nested generic type, so Gson builds a BaseList
                        // of MainCardBean in bean.data instead of plain maps.
                        val bean = GsonUtils.fromJson<BaseBean<BaseList<MainCardBean>>>(data, object : TypeToken<BaseBean<BaseList<MainCardBean>>>() {}.type)
                        // The two checks run in order. For example, statusCode 200 with a failing
                        // errno shows the server's errmsg, while statusCode 500 shows the fixed
                        // text below whatever errno holds.
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showCardList2(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            // A fixed message meaning "server error", used for any statusCode
                            // other than 200.
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    // The cause is passed when there is one, so a wrapped failure is reported by
                    // its underlying exception; throwException turns it into the text the view
                    // shows.
                    showError(throwException(it.cause ?: it))
                }
            })
        // Hands the subscription to BasePresenter so the request is tracked beyond this method.
        addSubscription(subscription)
    }

    /**
     * 读卡用的扇区密钥
     */
    override fun getCardKey(uid: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // getCardKey sends only the uid, wrapped in OnlyUidJson and encoded the same way as the
        // list request.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val subscription = model.getCardKey(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // Here data is a plain String, the sector key passed to showKey for
                        // reading the card.
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showKey(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * M1卡下发：服务器返回要写进卡里的扇区、密钥和数据
     */
    override fun m1Add(
        uid: Int,
        card_num: String,
        card_function: Int,
        endtime: Int,
        manage_id: Int,
        is_check: Int,
        note: String
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // All seven arguments go into MainCardAddJson in this order; what the card must hold comes
        // back in the reply, not from this request.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MainCardAddJson(uid, card_num, card_function, endtime, manage_id, is_check, note)))
        val subscription = model.m1Add(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The parsed NfcBean is handed to showCardData; the presenter itself
                        // writes nothing to the card.
                        val bean = GsonUtils.fromJson<BaseBean<NfcBean>>(data, object : TypeToken<BaseBean<NfcBean>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showCardData(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * M1卡删除
     */
    override fun m1Delete(uid: Int, id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Deletion is keyed by the record id, packed together with uid in MainCardDeleteJson.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MainCardDeleteJson(uid, id)))
        val subscription = model.m1Delete(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // deleteSuccess takes no arguments, so the String in bean.data is
                                // dropped and any list refresh is up to the view.
                                deleteSuccess()
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 卡写好后通知服务器下发成功
     */
    override fun m1Notify(uid: Int, card_num: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The card is identified by uid and card_num, packed in ReadCardJson.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(ReadCardJson(uid, card_num)))
        val subscription = model.m1Notify(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // notifySuccess carries no data; the String in bean.data is
                                // discarded.
                                notifySuccess()
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }
}
