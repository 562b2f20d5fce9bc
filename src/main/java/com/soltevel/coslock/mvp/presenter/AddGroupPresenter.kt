/*
 * Creates a group for a user under a room category by sending an AddGroupJson request through
 * AddGroupModel and reporting the outcome to AddGroupView.View. The request is encoded with
 * DesCbcUtil under the stored DES_KEY, and the hex reply is decoded with the same key into a
 * BaseBean<String>. Empty or envelope-less replies go to lastLogin, a statusCode other than 200
 * shows a server-error message, a non-success errno shows errmsg, and success calls showSuccess
 * with the data string.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AddGroupJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddGroupModel
import com.soltevel.coslock.mvp.view.AddGroupView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AddGroupPresenter : BasePresenter<AddGroupView.View>(), AddGroupView.Presenter {
    /**
     * Built lazily on the first addGroup call.
     */
    val model: AddGroupModel by lazy { AddGroupModel() }

    override fun addGroup(uid: Int, room_category_id: Int, name: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val subscription = model.addGroup(uid, DesCbcUtil.encode(key!!,
                GsonUtils.toJson(AddGroupJson(uid, room_category_id, name)))
        ).subscribe({ it ->
            val view = mRootVIew ?: return@subscribe
            // The reply is a hex string, so it becomes bytes before being decoded with the key
            // that encoded the request.
            val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    view.lastLogin()
                    return@subscribe
                }
                val baseBean = GsonUtils.fromJson<BaseBean<String>>(json,
                        object : TypeToken<BaseBean<String>>() {}.getType()
                )
                // errno is checked only once statusCode is 200. For example, statusCode 200 with a
                // failing errno shows the server's errmsg.
                if (baseBean.statusCode == 200) {
                    if (baseBean.errno == StatusCode.API_SUCCESS) {
                        view.showSuccess(baseBean.data)
                    } else {
                        view.showError(baseBean.errmsg)
                    }
                } else {
                    view.showError("服务器出错！")
                }
            } else {
                view.lastLogin()
            }
            LogUtil.i("api", json)
        }, {
            error ->
            val view = mRootVIew ?: return@subscribe
            // A null view means it detached during the request, and the error is dropped.
            // Otherwise the cause is shown, or the error itself when it has no cause.
            view.showError(throwException(error.cause ?: error))
        })
        // Handed to BasePresenter together with the presenter's other subscriptions.
        addSubscription(subscription)
    }
}
