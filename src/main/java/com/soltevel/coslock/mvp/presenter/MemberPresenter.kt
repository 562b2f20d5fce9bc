/*
 * Requests a hotel's membership information through MemberModel and reports it to MemberView. The
 * uid is wrapped in OnlyUidJson and DES-CBC encrypted under the stored key, and the hex reply is
 * decrypted with the same key. Replies are sorted by substring checks before parsing. A reply with
 * no statusCode leads to lastLogin. One with no uid is read as a plain string for showNotMember,
 * and any other is parsed as HotelInfoBean for memberLevel.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.HotelInfoBean
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.MemberModel
import com.soltevel.coslock.mvp.view.MemberView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class MemberPresenter: BasePresenter<MemberView.View>(), MemberView.Presenter{
    val model by lazy { MemberModel() }
    override fun hotelInfo(uid: Int) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val disposable = model.hotelInfo(uid, DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid))))
                .subscribe({ response ->
                    mRootVIew?.let {
                        val str = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(response))
                        // An empty decrypted body is treated as an ended session, not as an error.
                        if (Util.isEmpty(str))
                            it.lastLogin()
                        else {
                            if (!str.contains("statusCode")) {
                                it.lastLogin()
                                return@let
                            }
                            // The check is on raw text, so uid appearing anywhere in the body, not
                            // only as a field name, selects the HotelInfoBean branch.
                            if (!str.contains("uid")) {
                                // Without uid, the data field is read as a String, and that string
                                // is what showNotMember receives.
                                val bean = GsonUtils.fromJson<BaseBean<String>>(str, object : TypeToken<BaseBean<String>>() {}.type)
                                if (bean.statusCode == 200) {
                                    when (bean.errno) {
                                        StatusCode.API_SUCCESS ->
                                            // 该酒店还不是会员
                                            it.showNotMember(bean.data)
                                        else -> it.showError( bean.errmsg)
                                    }

                                } else
                                    it.showError("服务器出错！")
                            } else {
                                val bean = GsonUtils.fromJson<BaseBean<HotelInfoBean>>(str, object : TypeToken<BaseBean<HotelInfoBean>>() {}.type)
                                if (bean.statusCode == 200) {
                                    when (bean.errno) {
                                        // Only the member field of HotelInfoBean is passed on to
                                        // the view.
                                        StatusCode.API_SUCCESS -> it.memberLevel( bean.data.member )
                                        else -> it.showError(bean.errmsg)
                                    }

                                } else
                                    it.showError("服务器出错！")
                            }

                        }
                        // This is reached for every reply that gets past the statusCode check,
                        // because the labelled return above skips it.
                        LogUtil.i("api", str)
                    }
                }, { t ->
                    // 向服务器请求失败
                    mRootVIew?.showError(throwException(t.cause ?: t))
                })
        // The disposable is registered with the base presenter in the same way as in the other
        // presenters.
        addSubscription(disposable)
    }
}
