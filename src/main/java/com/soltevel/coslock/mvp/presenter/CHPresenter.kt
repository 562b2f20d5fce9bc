/*
 * Loads one page of a user's lock-opening history and passes it to the view. The request of uid,
 * page and pageSize is encrypted with the DES key from UserPreference. The hex reply is decrypted
 * with that same key, checked, and parsed into a BaseBean holding a BaseList of OpenLockHistory.
 * Empty or unrecognized replies go to lastLogin, and bad result codes or request failures go to
 * showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.json.CHJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CHModel
import com.soltevel.coslock.mvp.view.CHView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class CHPresenter : BasePresenter<CHView.View>(), CHView.Presenter {

    val model: CHModel by lazy { CHModel() }

    override fun checkHistory(uid: Int, page: Int, pageSize: Int) {
        // One key serves both directions, and the callback reuses this value rather than reading
        // preferences again.
        val key: String? = UserPreference.getString(UserPreference.DES_KEY,"")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(CHJson(uid, page, pageSize)))
        val submit = model.checkHistory(uid, data)
                .subscribe ({
                    mRootVIew?.run {
                        val decode: String = DesCbcUtil.decode(key,
                                ByteTool.hexStringToBytes(it))
                        // An empty decrypted reply and a reply lacking "statusCode" both end in
                        // lastLogin.
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")    ) {
                                lastLogin()
                                return@run
                            }
                            val fromJson = GsonUtils
                                    .fromJson<BaseBean<BaseList<OpenLockHistory>>>(
                                            decode,
                                            object : TypeToken<BaseBean<BaseList<OpenLockHistory>>>() {}.type)
                            // Only a statusCode of 200 with errno equal to API_SUCCESS shows the
                            // history. A wrong errno shows errmsg, and any other statusCode shows
                            // a fixed message.
                            if (fromJson.statusCode == 200) {
                                if (fromJson.errno == StatusCode.API_SUCCESS) {
                                    showHistory(fromJson.data)
                                } else {
                                    showError(fromJson.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        }else lastLogin()
                    }
                }, {
                    mRootVIew?.run {
                        // Falls back to the throwable itself when it has no cause.
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(submit)
    }

}
