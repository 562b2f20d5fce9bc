/*
 * Sends two encrypted requests through ManagerModel2 and turns each decrypted reply into a
 * ManagerView2 callback. Each method serialises its request object to JSON, encrypts it with
 * DES-CBC under the key stored in UserPreference, and subscribes to the model's observable. The
 * reply is a hex string that is turned into bytes and decrypted with the same key. An empty reply,
 * or one without a statusCode field, sends the view to lastLogin. A statusCode of 200 together
 * with API_SUCCESS reaches the data callbacks, and anything else becomes showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.ParentHolder
import com.soltevel.coslock.bean.ParentStatus
import com.soltevel.coslock.bean.json.GetManagerJson
import com.soltevel.coslock.bean.json.GetUserInfoByLockIdJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ManagerModel2
import com.soltevel.coslock.mvp.view.ManagerView2
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class MangerPresenter2: BasePresenter<ManagerView2.View>(), ManagerView2.Presenter{
    val model by lazy{ ManagerModel2() }
    override fun getManager(uid: Int, checkUid: Int) {
        checkViewAttached()
        // The key read here is captured by the subscriber lambda and reused to decrypt the reply.
        val deskey = UserPreference.getString(UserPreference.DES_KEY, "")
        var disposable = model.getManager(uid, DesCbcUtil.encode(deskey!!, GsonUtils.toJson(GetManagerJson(uid, checkUid))))
                .subscribe({
                    // If no view is attached when the reply arrives, the whole block is skipped,
                    // including the log line.
                    ms -> mRootVIew?.let {
                    val str = DesCbcUtil.decode(deskey, ByteTool.hexStringToBytes(ms))
                        if (Util.isEmpty(str)) {
                            it.lastLogin()
                        } else {
                            // A decrypted body without the statusCode text is handled like an
                            // empty one, and the labelled return also skips the log call at the
                            // end.
                            if (!str.contains("statusCode")){
                                it.lastLogin()
                                return@let
                            }
                            val bean = GsonUtils.fromJson<BaseBean<ParentHolder>>(str, object : TypeToken<BaseBean<ParentHolder>>(){}.type)
                            if (bean.statusCode == 200) {
                                when (bean.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // A parentUid of 0 means no manager is assigned, so the
                                        // fixed not-found message is shown instead of a mobile
                                        // number.
                                        if (bean.data.parentUid != 0) it.showManager(bean.data.parentInfo.mobile) else it.showError("客服经理不存在")
                                    }
                                    else -> it.showError(bean.errmsg)
                                }

                            } else
                                it.showError("服务器出错！")
                        }
                        LogUtil.i("api", str)
                    }
                },{
                    // The cause is reported when one exists, so a wrapped exception shows the
                    // inner failure rather than the wrapper.
                    t -> mRootVIew?.showError(throwException(t.cause ?: t))
                })
        addSubscription(disposable)
    }

    override fun getUserInfoByLockId(uid: Int, lock_id: Int) {
        checkViewAttached()
        val deskey = UserPreference.getString(UserPreference.DES_KEY, "")
        val encoded = DesCbcUtil.encode(deskey!!, GsonUtils.toJson(GetUserInfoByLockIdJson(uid, lock_id)))
        // The request object is built and serialised a second time here only for logging; the
        // encrypted copy sent to the model is in encoded.
        LogUtil.i("api", "json == " + GsonUtils.toJson(GetUserInfoByLockIdJson(uid, lock_id)))
        var disposable = model.getUserInfoByLockId(uid, encoded)
                .subscribe({
                    ms -> mRootVIew?.let {
                    val str = DesCbcUtil.decode(deskey, ByteTool.hexStringToBytes(ms))
                        // This runs before any checks, so empty or unrecognised replies still
                        // appear in the log.
                        LogUtil.i("api", "+++++++"+str)

                        if (Util.isEmpty(str)) {
                        it.lastLogin()
                    } else {
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            val bean = GsonUtils.fromJson<BaseBean<ParentStatus>>(str, object : TypeToken<BaseBean<ParentStatus>>(){}.type)
                        if (bean.statusCode == 200) {
                            when (bean.errno) {
                                StatusCode.API_SUCCESS -> it.showStatue( bean.data )
                                else -> it.showError(bean.errmsg)
                            }

                        } else
                            it.showError("服务器出错！")
                    }
                        // Because of the earlier log call, a successful or error reply is logged
                        // twice.
                        LogUtil.i("api", str)
                    }
                },{
                    t -> mRootVIew?.showError(throwException(t.cause ?: t))
                })
        addSubscription(disposable)
    }

}
