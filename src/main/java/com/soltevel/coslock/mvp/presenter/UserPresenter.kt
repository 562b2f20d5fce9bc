/*
 * Requests a user's room list and routes the outcome to the attached view. A MobileJson is
 * serialized and encoded with DesCbcUtil under the key read from UserPreference. The hex reply is
 * decoded with that same key and parsed as a BaseBean of UserRoomInfoBean, and the handling ends
 * in lastLogin, showRooms or showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserRoomInfoBean
import com.soltevel.coslock.bean.json.MobileJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UserModel
import com.soltevel.coslock.mvp.view.UserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class UserPresenter : BasePresenter<UserView.View>(), UserView.Presenter {

    /**
     * Created on first use by a request method, then reused for later calls.
     */
    val model: UserModel by lazy { UserModel() }

    /**
     * 获取用户房间列表
     */
    override fun getUserRooms(uid: Int, mobile: String) {
        checkViewAttached()
        val desKey: String = UserPreference.getString(UserPreference.DES_KEY, "")!!

        val d: Disposable = model.getUserRooms(uid, DesCbcUtil.encode(desKey, GsonUtils.toJson(MobileJson(uid, mobile))))
                .subscribe({ t ->
                    mRootVIew?.run {
                        // This runs only while mRootVIew is set; a reply that arrives after the
                        // view is gone is dropped without a view call or a log entry.
                        val decodedData = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(t))
                        if (!Util.isEmpty(decodedData)) {
                            // Decoded text without a statusCode field is treated like an empty
                            // reply: the view gets lastLogin, and the early return skips the log
                            // line below.
                            if (!decodedData.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val response = GsonUtils.fromJson<BaseBean<List<UserRoomInfoBean>>>(decodedData, object : TypeToken<BaseBean<List<UserRoomInfoBean>>>() {}.type)
                            // statusCode is checked before errno, so a reply with statusCode 500
                            // and errno API_SUCCESS still shows the fixed server-error message.
                            if (response.statusCode != 200) showError("服务器出错！")
                            else if (response.errno == StatusCode.API_SUCCESS)
                                showRooms(response.data)
                            else
                                showError(response.errmsg)
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", decodedData)
                    }
                }, { error -> mRootVIew?.run { showError(throwException(error.cause ?: error)) } })
        addSubscription(d)
    }


}
