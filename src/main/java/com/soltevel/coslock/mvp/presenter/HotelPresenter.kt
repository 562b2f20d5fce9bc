/*
 * Requests hotel check information for a user and management id and delivers it to the attached
 * view. The ids go out as DES-encrypted JSON through the model. The hex reply is decrypted with
 * the same key, parsed into a BaseBean, and routed to showInfo, showError or lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.HotelCheckBean
import com.soltevel.coslock.bean.json.HotelCheckInfoJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.HotelModel
import com.soltevel.coslock.mvp.view.HotelView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class HotelPresenter : BasePresenter<HotelView.View>(), HotelView.Presenter {
    val model: HotelModel by lazy { HotelModel() }

    override fun getCheckInfo(uid: Int, manage_id: Int) {
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The key is captured by the reply callback, so decryption uses the same key as this
        // request.
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(HotelCheckInfoJson(uid, manage_id)))
        addSubscription(model.getHotelCheckInfo(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        if (!Util.isEmpty(data)) {
                            // A reply lacking statusCode is treated like an empty one: lastLogin
                            // is called and nothing is parsed.
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            LogUtil.i("api", "data = $data")
                            val bean = GsonUtils.fromJson<BaseBean<HotelCheckBean>>(data, object : TypeToken<BaseBean<HotelCheckBean?>?>() {}.type)
                            // A statusCode of 200 only clears the transport check; errno must also
                            // equal API_SUCCESS before data reaches showInfo.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showInfo(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                    }
                }, {
                    mRootVIew?.run {
                        // Reports the wrapped cause when there is one, otherwise the throwable
                        // itself.
                        showError(this@HotelPresenter.throwException(it.cause ?: it))
                    }
                }))
    }
}
