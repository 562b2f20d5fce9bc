/*
 * Asks the server for the price of a lock over a time span and shows it on a PriceView.View.
 * countRoomPrice encrypts a PriceJson of lock id, uid and the two time strings with the stored DES
 * key and sends it through the lazily created PriceModel. It then decrypts the hex reply with the
 * same key and dispatches it to showPrice, showError or lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.PriceJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PriceModel
import com.soltevel.coslock.mvp.view.PriceView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import kotlin.text.contains

class PricePresenter : BasePresenter<PriceView.View>(), PriceView.Presenter {

    val model by lazy {
        PriceModel()
    }

    override fun countRoomPrice(lock_id: Int, uid: Int, startTime: String, endTime: String) {
        // Called before the request is built; the reply handler still guards with mRootVIew?.run,
        // since the view can detach while the request is in flight.
        checkViewAttached()
        val desaJson = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(desaJson!!, GsonUtils.toJson(PriceJson(lock_id, uid, startTime, endTime))!!)
        // Only uid goes to the model in plain form; lock id and the start and end times exist only
        // inside the encrypted JSON, passed through as the caller's strings.
        val disposable = model.countRoomPrice(uid, json!!).subscribe({
            mRootVIew?.run {
                val params = DesCbcUtil.decode(desaJson, ByteTool.hexStringToBytes(it))//解密
                if (!Util.isEmpty(params)) {
                    //////////解析json
                    if (!params.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    //这里使用一个全能解析方法
                    val baseBean: BaseBean<String> = GsonUtils.fromJson<BaseBean<String>>(params, object : TypeToken<BaseBean<String>>() {}.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            showPrice(baseBean.data)
                        } else {
                            showError(baseBean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
            }
        }, { it: Throwable ->
            mRootVIew?.run {
                showError(throwException(it.cause ?: it))
            }
        })
        addSubscription(disposable)
    }

}
