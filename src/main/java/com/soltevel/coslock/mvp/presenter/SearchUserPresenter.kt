/*
 * Serves the search-user view by paging through a lock's users and by removing a manager. Both
 * methods encrypt a request object with the DES key from user preferences and send it with the uid
 * through SearchUserModel. Each then decrypts the subscribed reply with the same key and parses it
 * into a BaseBean. searchUserData expects a BaseList of UserBean as data and passes it to
 * showUserList, while deleteManager expects a string and passes it to showSuccess. Empty or
 * statusCode-less plaintext calls lastLogin; after parsing, a statusCode other than 200 shows a
 * fixed message, and errno decides between the success callback and errmsg.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.json.DeleteManagerJson
import com.soltevel.coslock.bean.json.SearchUserJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.SearchUserModel
import com.soltevel.coslock.mvp.view.SearchUserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class SearchUserPresenter : BasePresenter<SearchUserView.View>(), SearchUserView.Presenter {
    val model: SearchUserModel by lazy { SearchUserModel() }

    /**
     * is_admin, page and pageSize go into the request unchanged, in the same order as the
     * parameters.
     */
    override fun searchUserData(uid: Int, lock_id: Int, is_admin: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val des_key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json: String = DesCbcUtil.encode(
            des_key, GsonUtils.toJson(
                SearchUserJson(uid, lock_id, is_admin, page, pageSize)
            )
        )
        // Logs the plaintext request JSON. It is built a second time from the same arguments, so
        // it matches what was encrypted above.
        LogUtil.i(
            "api", "json === " + GsonUtils.toJson(
                SearchUserJson(
                    uid,
                    lock_id,
                    is_admin,
                    page,
                    pageSize
                )
            )
        )
        addSubscription(
            model.searchUserData(uid, json)
                .subscribe({ it ->
                    mRootVIew?.run {
                        // The response is a hex string encrypted with the stored DES key
                        val decodeStr = DesCbcUtil.decode(
                            des_key, ByteTool.hexStringToBytes(
                                it
                            )
                        )
                        if (!Util.isEmpty(decodeStr)) {
                            // Checked before parsing, so a body without a statusCode key never
                            // reaches Gson; return@run also skips the trailing log.
                            if (!decodeStr.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            // The nested TypeToken keeps both generic levels, BaseList and
                            // UserBean, so Gson builds typed users instead of maps.
                            val baseBean: BaseBean<BaseList<UserBean>> =
                                GsonUtils.fromJson(
                                    decodeStr,
                                    object : TypeToken<BaseBean<BaseList<UserBean>>>() {

                                    }.type
                                )

                            if (baseBean.statusCode == 200) {
                                when (baseBean.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // The whole BaseList is handed to the view, not only its
                                        // items.
                                        showUserList(baseBean.data)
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
                    // Failures before any reply is decoded land here; the cause is unwrapped when
                    // present and shown only while a view is set.
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        )
    }

    /**
     * manage_id is a String while uid and lock_id are Ints; DeleteManagerJson takes them in the
     * order uid, manage_id, lock_id.
     */
    override fun deleteManager(uid: Int, manage_id: String, lock_id: Int) {
        checkViewAttached()
        val des_key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json: String = DesCbcUtil.encode(
            des_key, GsonUtils.toJson(
                DeleteManagerJson(uid, manage_id, lock_id)
            )
        )
        addSubscription(
            model.deleteManager(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val decodeStr = DesCbcUtil.decode(
                            des_key, ByteTool.hexStringToBytes(
                                it
                            )
                        )
                        // Same ordered checks as searchUserData; only the parsed data type and the
                        // success callback differ.
                        if (!Util.isEmpty(decodeStr)) {
                            if (!decodeStr.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val baseBean: BaseBean<String> =
                                GsonUtils.fromJson(
                                    decodeStr, object : TypeToken<BaseBean<String>>() {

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
                        // Skipped only on the missing-statusCode path, because return@run leaves
                        // the block first.
                        LogUtil.i("api", decodeStr)
                    }
                }, {
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        )
    }
}
