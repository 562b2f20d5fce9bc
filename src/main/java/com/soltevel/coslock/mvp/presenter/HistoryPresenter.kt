/*
 * Asks the server for statistics for a uid between startTime and endTime and sends the parsed
 * result to the view. The request JSON is DES-CBC encrypted with the stored key and sent through
 * the lazily created HistoryModel. The hex reply is decrypted with the same key. An empty reply or
 * one without statusCode goes to lastLogin; otherwise statusCode 200 and API_SUCCESS are checked
 * before showData.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.StatisticsBean
import com.soltevel.coslock.bean.json.HistoryJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.HistoryModel
import com.soltevel.coslock.mvp.view.HistoryView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class HistoryPresenter : BasePresenter<HistoryView.View>(), HistoryView.Presenter {

    val model:HistoryModel by lazy { HistoryModel() }

    override fun statistics(uid: Int, startTime: String, endTime: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // startTime and endTime are put into the JSON as the strings given, with no parsing or
        // range check.
        val data = DesCbcUtil.encode(key!!,GsonUtils.toJson(HistoryJson(uid,startTime,endTime)))
        val subscription = model.statistics(uid, data).subscribe({
            val view = mRootVIew
            if (view != null) {
                // Decrypted with the key read at the start of this call, which the lambda
                // captures.
                val json = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                LogUtil.i("api","da  ===  $json ")
                if (!Util.isEmpty(json)) {
                    if (!json.contains("statusCode")) {
                        view.lastLogin()
                        return@subscribe
                    }
                    // A TypeToken keeps the generic type so Gson fills StatisticsBean and does not
                    // leave data as a map.
                    val bean = GsonUtils.fromJson<BaseBean<StatisticsBean>>(json, object : TypeToken<BaseBean<StatisticsBean>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            view.showData(bean.data)
                        } else {
                            view.showError(bean.errmsg)
                        }
                    } else {
                        view.showError("服务器出错！")
                    }
                } else {
                    view.lastLogin()
                }
                LogUtil.i("api", json)
            }
        }, { throwable ->
            val view = mRootVIew
            // Uses the throwable's cause when there is one, and does nothing if the view is no
            // longer attached.
            if (view != null) view.showError(throwException(throwable.cause ?: throwable))
        })
        addSubscription(subscription)
    }
}
