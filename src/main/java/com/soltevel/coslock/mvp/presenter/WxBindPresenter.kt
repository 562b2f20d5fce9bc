/*
 * Fetches a QR string for a user. The uid is wrapped in OnlyUidJson, encrypted with the key stored
 * under UserPreference.DES_KEY, and sent through WxBindModel.getQr. The reply is decrypted with
 * that same captured key. The decoded text then gets the same checks as the Wi-Fi calls: an empty
 * result or one lacking "statusCode" leads to lastLogin. Otherwise showQr receives data only for
 * statusCode 200 with errno API_SUCCESS.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.WxBindModel
import com.soltevel.coslock.mvp.view.WxBindView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class WxBindPresenter : BasePresenter<WxBindView.View>(), WxBindView.Presenter {

    val model: WxBindModel by lazy { WxBindModel() }


    override fun getQr(uid: Int) {
        checkViewAttached()
        val key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json = GsonUtils.toJson(OnlyUidJson(uid))
        val encodeJson = DesCbcUtil.encode(key, json)
        var disposable = model.getQr(uid, encodeJson!!).subscribe({
            mRootVIew?.let { view ->
                val decodeStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if(!Util.isEmpty(decodeStr)){
                    if(!decodeStr.contains("statusCode")){
                        view.lastLogin()
                        return@let
                    }
                    val baseBean: BaseBean<String> = GsonUtils.fromJson(decodeStr, object : TypeToken<BaseBean<String>>() {}.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            view.showQr(baseBean.data)
                        } else {
                            view.showError(baseBean.errmsg)
                        }
                    } else {
                        view.showError("服务器出错！")
                    }
                }else{
                    view.lastLogin()
                }
                // Runs after the branches, but is skipped when return@let exits early for a reply
                // without statusCode.
                LogUtil.i("api", decodeStr)
            }
        }, {

            mRootVIew?.apply {
                // Prefers the error's cause, when present, so throwException handles the
                // underlying error.
                showError(throwException(it.cause ?: it))
            }
        })

        addSubscription(disposable)


    }
}
