/*
 * Sends admin-move requests and user searches through one encrypted request and reply path, and
 * reports results to the attached MoveAdminView. Each call builds a request bean and serializes it
 * with GsonUtils. It encrypts the text with DesCbcUtil under the key kept in UserPreference and
 * passes the uid with the ciphertext to MoveAdminModel. Replies are hex text, converted to bytes
 * and decrypted with that same key. They are then checked in order: an empty body or one without
 * statusCode leads to lastLogin, a non-200 statusCode shows a fixed server-error message, and a
 * non-success errno shows errmsg. Only success reaches showSuccess or showSearchResult. moveAdmin
 * and moveAdminLocks share MoveAdminJson but differ in is_all and model method.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.LockUserBean
import com.soltevel.coslock.bean.json.MoveAdminJson
import com.soltevel.coslock.bean.json.SearchUser1Json
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.MoveAdminModel
import com.soltevel.coslock.mvp.view.MoveAdminView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class MoveAdminPresenter : BasePresenter<MoveAdminView.View>(), MoveAdminView.Presenter {

    /**
     * Created lazily, on the first request made through this presenter.
     */
    val model: MoveAdminModel by lazy {
        MoveAdminModel()
    }

    override fun moveAdmin(uid: Int, mobile: String, adminPassWord: String, mac_id: String) {
        // Read per call and captured, so the reply is decrypted with the key that encrypted this
        // request.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // is_all is fixed at 0 here. moveAdminLocks sends the same JSON shape with the caller's
        // value, through a different model method.
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MoveAdminJson(
            uid = uid,
            mobile = mobile,
            mac_id = mac_id,
            adminPassWord = adminPassWord,
            is_all = 0
        )))
        val subscription = model.moveAdmin(uid,desData)
            .subscribe(
                {
                    // With no view attached (mRootVIew null), the reply is ignored entirely.
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        // An empty decrypted body goes to lastLogin. The statusCode test below is
                        // a substring match on the raw text, not a parsed field.
                        if (Util.isEmpty(json).not()) {
                            // a response without a status code means the session is gone
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                // Leaves only the run block, so the log line at its end is skipped
                                // as well as parsing.
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(
                                json,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                            // For example, statusCode 200 with errno API_SUCCESS calls showSuccess
                            // with data, 200 with another errno shows errmsg, and 404 shows the
                            // fixed message whatever errno holds.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        // Logs the decrypted reply on every path but the early return.
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        // Uses the wrapped cause when there is one, otherwise the throwable
                        // itself.
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        // Registered with BasePresenter instead of being kept by this method.
        addSubscription(subscription)
    }

    override fun moveAdminLocks(
        uid: Int,
        mobile: String,
        adminPassWord: String,
        is_all: Int,
        mac_id: String
    ) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The only request difference from moveAdmin is that is_all comes from the caller instead
        // of being 0.
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MoveAdminJson(
            uid = uid,
            mobile = mobile,
            mac_id = mac_id,
            adminPassWord = adminPassWord,
            is_all = is_all
        )))
        val subscription = model.moveAdminLocks(uid,desData)
            .subscribe(
                {
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (Util.isEmpty(json).not()) {
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(
                                json,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        addSubscription(subscription)
    }

    override fun searchUser(uid: Int, mobile: String, searchUid: String, page: Int, pageSize: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // searchUid travels as a String while uid is an Int; page and pageSize go in the same
        // encrypted SearchUser1Json.
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(SearchUser1Json(
            uid = uid,
            mobile = mobile,
            searchUid = searchUid,
            page = page,
            pageSize = pageSize
        )))
        val subscription = model.searchUser(uid,desData)
            .subscribe(
                {
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (Util.isEmpty(json).not()) {
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                return@run
                            }
                            // The reply nests a BaseList of LockUserBean inside BaseBean, and the
                            // TypeToken keeps both generic levels for Gson.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<LockUserBean>>>(
                                json,
                                object : TypeToken<BaseBean<BaseList<LockUserBean>>>() {}.type
                            )
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // bean.data.data hands the view only the BaseList's inner data
                                    // field, not the wrapper.
                                    showSearchResult(bean.data.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        // Runs on every branch except the early return for a missing statusCode.
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        addSubscription(subscription)
    }

}
