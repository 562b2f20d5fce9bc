/*
 * Runs the manager screen's requests to list and to delete passwords for a user. Each method
 * encrypts a JSON body with the stored DES key, sends it through a lazily built model, and
 * decrypts the hex reply with the same key. It then checks for the "statusCode" text, status 200
 * and errno before calling the attached view.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.bean.json.DeletePassJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ManagerModel
import com.soltevel.coslock.mvp.view.ManagerView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.google.gson.reflect.TypeToken

class ManagerPresenter : BasePresenter<ManagerView.View>(), ManagerView.Presenter {

    /**
     * Built on first use and reused by both requests.
     */
    val model: ManagerModel by lazy {
        ManagerModel()
    }

    /**
     * On success the view receives the parsed List of PassBean as returned by the server.
     */
    override fun getPassList(uid: Int) {
        checkViewAttached()
        // The key is read per call, so a key stored after the presenter was created is used.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OnlyUidJson(uid))
        val encode = DesCbcUtil.encode(key!!, json)
        val subscription = model.getPass(uid, encode)
                .subscribe({
                    mRootVIew?.let { view ->
                        val dataJson = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        // Logged before any check, so each decoded reply is logged, including ones
                        // that lead to lastLogin.
                        LogUtil.i("api", "-----$dataJson")
                        // There is no separate empty check here: an empty decrypted reply also
                        // lacks "statusCode" and so goes to lastLogin.
                        if (!dataJson.contains("statusCode")) {
                            view.lastLogin()
                            return@let
                        }
                        val type = object : TypeToken<BaseBean<List<PassBean>>>() {}.type
                        val result: BaseBean<List<PassBean>> = GsonUtils.fromJson(dataJson, type)
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                view.showPass(result.data)
                            } else {
                                view.showError(result.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    }
                }, {
                    mRootVIew?.showError(throwException(it.cause ?: it))
                })

        addSubscription(subscription)
    }

    /**
     * Asks the server to delete the password entry identified by manager_id for this uid.
     */
    override fun deletePass(uid: Int, manager_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(DeletePassJson(uid, manager_id))
        val encode = DesCbcUtil.encode(key!!, json)
        val subscription = model.deletePass(uid, encode)
                .subscribe({
                    mRootVIew?.let { view ->
                        val dataJson = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "-----$dataJson")
                        if (!dataJson.contains("statusCode")) {
                            view.lastLogin()
                            return@let
                        }
                        val type = object : TypeToken<BaseBean<String>>() {}.type
                        val result: BaseBean<String> = GsonUtils.fromJson(dataJson, type)
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // The view receives the literal text "msg"; the reply's data and
                                // errmsg are not passed on.
                                view.showSuccess("msg")
                            } else {
                                view.showError(result.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    }
                }, {
                    // Failures are unwrapped by one cause level and formatted by throwException;
                    // nothing happens if no view is attached.
                    mRootVIew?.showError(throwException(it.cause ?: it))
                })

        addSubscription(subscription)
    }
}
