/*
 * Fetches one page of breakfast entries for a user and passes the parsed list to the view. The
 * uid, page and pageSize are sent as JSON encrypted with the DES key from UserPreference, and the
 * same key decrypts the hex reply. An empty reply, or one without a statusCode field, routes to
 * lastLogin. Otherwise statusCode must be 200 and errno must equal API_SUCCESS before
 * showBreakfast is called.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.BreakfastInfo
import com.soltevel.coslock.bean.json.GetBreakfastListJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.BreakfastListModel
import com.soltevel.coslock.mvp.view.BreakfastListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class BreakfastListPresent: BasePresenter<BreakfastListView.View>(), BreakfastListView.Presenter{

    /**
     * Built lazily on the first request and shared by later calls.
     */
    val model: BreakfastListModel by lazy { BreakfastListModel() }

    override fun getBreakfastList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // The same key must be used to decrypt the reply below, so it is read once and captured by
        // the callback.
        val key: String? = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GetBreakfastListJson(uid, page, pageSize)))
        val submit = model.getBreakfastList(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val decode: String = DesCbcUtil.decode(key,
                                ByteTool.hexStringToBytes(it)
                        )
                        // Checking for "statusCode" before parsing keeps text that is not the
                        // expected wrapper away from Gson and treats it like an empty reply.
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")    ) {
                                lastLogin()
                                return@run
                            }
                            // The full generic type is given through TypeToken so Gson can build
                            // the nested BaseList of BreakfastInfo.
                            val fromJson = GsonUtils
                                    .fromJson<BaseBean<BaseList<BreakfastInfo>>>(
                                            decode, object : TypeToken<BaseBean<BaseList<BreakfastInfo>>>() {}.type)
                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    showBreakfast(fromJson.data)
                                } else showError(fromJson.errmsg)
                            } else showError("服务器出错！")
                        }else lastLogin()
                        // Not reached when the early return to lastLogin fires.
                        LogUtil.i("api", decode)
                    }
                }, {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(submit)
    }

}
