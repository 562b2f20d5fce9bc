/*
 * Handles renewal for a lock. getList fetches renewal options, and getPay requests payment data
 * for a chosen option. Both read the per-user DES key from UserPreference, encrypt a JSON request
 * body with it, and call ReNewModel with the uid and the ciphertext. Each reply is hex-decoded and
 * decrypted with that same key. An empty reply, or one without the text "statusCode", sends the
 * view to lastLogin. Other replies are parsed into a BaseBean and routed to showList, showPay or
 * showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.PayBean
import com.soltevel.coslock.bean.ReNewBean
import com.soltevel.coslock.bean.json.GetListJson
import com.soltevel.coslock.bean.json.GetPayJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ReNewModel
import com.soltevel.coslock.mvp.view.ReNewView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * 续费的Presenter实现类
 */
class ReNewPresenter : BasePresenter<ReNewView.View>(), ReNewView.Presenter {

    /**
     * 续费的Model层实现类
     */
    val model: ReNewModel by lazy {
        // Created lazily on first use and shared by both request methods.
        ReNewModel()
    }

    override fun getList(uid: Int ,lock_id: Int, manage_id: Int) {
        // Read once per call, and the same local value both encrypts the request and decrypts its
        // reply.
        val DES_KEY = UserPreference.getString(UserPreference.DES_KEY,"")
        val params = DesCbcUtil.encode(DES_KEY!!, GsonUtils.toJson(GetListJson(uid, lock_id, manage_id)))
        // The uid is passed in the clear alongside the encrypted body, which also carries it.
        val subscription = model.getList(uid,params)
                .subscribe({ response ->
                    if (mRootVIew != null) {
                        val error = DesCbcUtil.decode(DES_KEY, ByteTool.hexStringToBytes(response))
                        LogUtil.i("api", "+++++++" + error)
                        val bean :BaseBean<List<ReNewBean>>
                        // An empty decrypted reply is treated like a lost session.
                        if (!Util.isEmpty(error)) {
                            // A plain substring test runs before parsing, so only text containing
                            // "statusCode" reaches Gson.
                            if (error.contains("statusCode")) {
                                //nothing
                            } else {
                                mRootVIew?.lastLogin()
                                // This ends only this callback, so the trailing log below is
                                // skipped for such replies.
                                return@subscribe
                            }
                            bean = GsonUtils.fromJson<BaseBean<List<ReNewBean>>>(error, object : TypeToken<BaseBean<List<ReNewBean>>>() {}.type)
                            // For example, statusCode 200 with errno API_SUCCESS shows the list,
                            // statusCode 200 with another errno shows errmsg, and any other
                            // statusCode shows the fixed message.
                            if (bean?.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    mRootVIew?.showList(bean.data)
                                } else {
                                    mRootVIew?.showError(bean.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }
                        // Reached after the parse branch or the empty-reply branch, not after an
                        // early return.
                        LogUtil.i("api", error)
                    }

                }, { e ->
                    if (mRootVIew != null) {
                        // Prefers the throwable's cause when present, as in the error handling of
                        // the login flow.
                        mRootVIew?.showError((e.cause ?: e).throwException())
                    }
                })
        addSubscription(subscription)
    }

    /**
     * The IDs here are strings, unlike the Int IDs in getList, and num goes into the request body.
     */
    override fun getPay(uid: Int ,lock_id: String, manage_id: String, renew_id: String, num: Int) {
        val DES_KEY = UserPreference.getString(UserPreference.DES_KEY,"")
        val params = DesCbcUtil.encode(DES_KEY!!, GsonUtils.toJson(GetPayJson(uid, lock_id, manage_id, renew_id, num)))
        val subscription = model.getPay(uid,params)
                .subscribe({ response ->
                    if (mRootVIew != null) {
                        val error = DesCbcUtil.decode(DES_KEY, ByteTool.hexStringToBytes(response))
                        LogUtil.i("api", "+++++++" + error)
                        val bean :BaseBean<PayBean>
                        if (!Util.isEmpty(error)) {
                            // The same "statusCode" text check as in getList decides between
                            // lastLogin and parsing.
                            if (error.contains("statusCode")) {
                                //nothing
                            } else {
                                mRootVIew?.lastLogin()
                                return@subscribe
                            }
                            // Parses into a single PayBean rather than a list.
                            bean = GsonUtils.fromJson<BaseBean<PayBean>>(error, object : TypeToken<BaseBean<PayBean>>() {}.type)
                            if (bean?.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    mRootVIew?.showPay(bean.data)
                                } else {
                                    mRootVIew?.showError(bean.errmsg)
                                }
                            } else {
                                mRootVIew?.showError("服务器出错！")
                            }
                        } else {
                            mRootVIew?.lastLogin()
                        }
                        LogUtil.i("api", error)
                    }

                }, { e ->
                    if (mRootVIew != null) {
                        mRootVIew?.showError((e.cause ?: e).throwException())
                    }
                })
        // Added with the inherited addSubscription, like every request this presenter starts.
        addSubscription(subscription)
    }

}
