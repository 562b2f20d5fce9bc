/*
 * Loads one page of contacts for a user and shows it on the attached ContactView. getUserList
 * first checks the view, then encrypts uid, page and pageSize as JSON with the stored DES key and
 * sends them through ContactModel. The hex reply is decrypted with the same key and parsed as a
 * BaseBean wrapping a BaseList of ContactBean. The subscription is added to the base presenter so
 * it can be disposed later.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.ContactBean
import com.soltevel.coslock.bean.json.GetConJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.ContactModel
import com.soltevel.coslock.mvp.view.ContactView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable

class ContactPresenter : BasePresenter<ContactView.View>(), ContactView.Presenter {

    val model: ContactModel by lazy {
        ContactModel()
    }

    override fun getUserList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val param = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(GetConJson(uid, page, pageSize)))
        val subscribe: Disposable = model.getContactList(uid, param)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        // Decrypting needs the very key used to encrypt the request, so desKey is
                        // captured once above and reused here.
                        val responses = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + responses)
                        if (!Util.isEmpty(responses)) {
                            if (!responses.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            // The reply is parsed only once a statusCode field is known to be
                            // present. For example, statusCode 200 with errno equal to API_SUCCESS
                            // shows the list, 200 with any other errno shows errmsg, and any other
                            // statusCode shows a generic server error.
                            val baseBean: BaseBean<BaseList<ContactBean>> = GsonUtils.fromJson(responses, object : TypeToken<BaseBean<BaseList<ContactBean>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showList(baseBean.data)
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", responses)
                    }
                }, {
                    // If the view has already gone, the failure is dropped and nothing is shown.
                    val view = mRootVIew
                    if (view != null) {
                        view.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(subscribe)
    }

}
