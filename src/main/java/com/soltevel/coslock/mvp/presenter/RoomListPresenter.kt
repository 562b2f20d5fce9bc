/*
 * Loads a user's room list for a start and end time. getRoomList encrypts a RoomListJson with the
 * DES key from user preferences and sends it with the uid through RoomListModel. It then decrypts
 * the subscribed reply with the same key and parses it as a BaseBean holding a list of
 * RoomInfoBean. Empty or statusCode-less plaintext calls lastLogin, a statusCode other than 200
 * shows a fixed message, and errno then picks showRoomList or errmsg.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.RoomInfoBean
import com.soltevel.coslock.bean.json.RoomListJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.RoomListModel
import com.soltevel.coslock.mvp.view.RoomListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class RoomListPresenter : BasePresenter<RoomListView.View>(), RoomListView.Presenter {
    val model: RoomListModel by lazy { RoomListModel() }

    /**
     * startTime and endTime are placed into the request unchanged, in that order, after uid.
     */
    override fun getRoomList(uid: Int, startTime: Int, endTime: Int) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json = DesCbcUtil.encode(
            des_key, GsonUtils.toJson(
                RoomListJson(uid, startTime, endTime)
            )
        )
        addSubscription(model.getRoomList(uid, json)
            .subscribe({
                mRootVIew?.run {
                    // The response is a hex string encrypted with the stored DES key
                    val decodeStr = DesCbcUtil.decode(
                        des_key, ByteTool.hexStringToBytes(it)
                    )
                    if (!Util.isEmpty(decodeStr)) {
                        if (!decodeStr.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The TypeToken keeps List<RoomInfoBean> at runtime so Gson builds
                        // RoomInfoBean items rather than generic maps.
                        val baseBean: BaseBean<List<RoomInfoBean>> =
                            GsonUtils.fromJson(
                                decodeStr, object : TypeToken<BaseBean<List<RoomInfoBean>>>() {
                                }.type
                            )
                        // Two-level check: statusCode 200 first, then errno decides between the
                        // list and the server's errmsg.
                        if (baseBean.statusCode == 200) {
                            when (baseBean.errno) {
                                StatusCode.API_SUCCESS -> {
                                    showRoomList(baseBean.data)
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
                // Errors are shown only while a view is set, using the wrapped cause when one
                // exists.
                if (mRootVIew != null) {
                    mRootVIew!!.showError(throwException(it.cause ?: it))
                }
            })
        )
    }
}
