/*
 * Fetches a paged user list for a lock and removes users through UserListModel. Both methods
 * follow one sequence: build the request object, serialise it to JSON, DES-CBC encode it with the
 * key under UserPreference.KEY, subscribe to the model call, then hex-decode and decrypt the reply
 * with the same key. Decrypted text is logged through LogUtil. Routing is shared: an empty reply
 * or one without "statusCode" calls lastLogin, statusCode 200 with errno API_SUCCESS reaches the
 * success callback, and other results call showError. Each subscription is registered with
 * addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.RemoveUserJson
import com.soltevel.coslock.bean.json.UserListJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UserListModel
import com.soltevel.coslock.mvp.view.UserListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class UserListPresenter :BasePresenter<UserListView.View>(),UserListView.Presenter{
    val model by lazy { UserListModel() }

    /**
     * The page and pageSize values are copied unchanged into UserListJson. The result is parsed as
     * a BaseList of UserInfo and given to showUserList as a whole.
     */
    override fun getUserList(uid: Int, lock_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.KEY, "")
        val userJson = UserListJson(uid, lock_id, page, pageSize)
        val json = GsonUtils.toJson(userJson)
        // The encoded string, not the raw JSON, is what the model receives. A null stored key
        // throws at the not-null assertion before any request starts.
        val encodeStr = DesCbcUtil.encode(desKey!!,json)
        val subscription = model.getUserList(uid, encodeStr)
            .subscribe({ s ->
                mRootVIew?.let{
                    val encodeBytes = ByteTool.hexStringToBytes(s)
                    val decodeStr = DesCbcUtil.decode(desKey, encodeBytes)
                    if(Util.isEmpty(decodeStr)){ it.lastLogin() }
                    else{
                        // This guard stops Gson from being asked to map text that lacks the
                        // envelope field. Leaving with return@let also skips the LogUtil call.
                        if(!decodeStr.contains("statusCode")){ it.lastLogin(); return@let }
                        val baseBean = GsonUtils.fromJson<BaseBean<BaseList<UserInfo>>>(decodeStr, object : TypeToken<BaseBean<BaseList<UserInfo>>>(){}.type)
                        // For example, statusCode 200 with errno API_SUCCESS shows the list, 200
                        // with another errno shows errmsg, and any other statusCode shows the
                        // fixed server-error text.
                        if (baseBean.statusCode==200){
                            if (baseBean.errno == StatusCode.API_SUCCESS){
                                it.showUserList(baseBean.data)
                            }else{ it.showError(baseBean.errmsg) }
                        }else{ it.showError("服务器出错！") }
                    }
                    LogUtil.i("api", decodeStr)
                }
            },{
                // The cause, when present, is preferred over the outer throwable before
                // throwException converts it into the displayed message.
                mRootVIew?.let{ v -> v.showError(throwException(it.cause ?: it)) }
            })
        addSubscription(subscription)
    }

    /**
     * The uid is both the caller identifier passed to the model and part of RemoveUserJson
     * alongside deleteUid, the user being removed. A successful reply's String data goes to
     * showSuccess.
     */
    override fun removeUser(uid: Int, lock_id: Int, deleteUid: Int, manage_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.KEY, "")
        val removeJson = RemoveUserJson(uid, lock_id, deleteUid, manage_id)
        val json = GsonUtils.toJson(removeJson)
        val encodeStr = DesCbcUtil.encode(desKey!!,json)
        val subscription = model.removeUser(uid, encodeStr)
            .subscribe({ s ->
                mRootVIew?.let{
                    val encodeBytes = ByteTool.hexStringToBytes(s)
                    val decodeStr = DesCbcUtil.decode(desKey, encodeBytes)
                    if(Util.isEmpty(decodeStr)){ it.lastLogin() }
                    else{
                        if(!decodeStr.contains("statusCode")){ it.lastLogin(); return@let }
                        // The String payload is passed straight to showSuccess, so the view
                        // receives whatever message text the server put in data.
                        val baseBean = GsonUtils.fromJson<BaseBean<String>>(decodeStr, object : TypeToken<BaseBean<String>>(){}.type)
                        if (baseBean.statusCode==200){
                            if (baseBean.errno == StatusCode.API_SUCCESS){
                                it.showSuccess(baseBean.data)
                            }else{ it.showError(baseBean.errmsg) }
                        }else{ it.showError("服务器出错！") }
                    }
                    LogUtil.i("api", decodeStr)
                }
            },{
                mRootVIew?.let{ v -> v.showError(throwException(it.cause ?: it)) }
            })
        addSubscription(subscription)
    }
}
