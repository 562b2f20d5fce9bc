/*
 * Asks the server whether a user is checked in and reports the answer to the attached CheckView.
 * isCheckIn turns uid and mobile into JSON, encrypts it with the stored DES key and hands it to
 * CheckModel. The reply arrives as a hex string, which is decrypted with the same key and parsed
 * into a BaseBean. At most one of lastLogin, isIn or showError is then called. The subscription is
 * registered with the base presenter so it can be disposed along with the view.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.CheckJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CheckModel
import com.soltevel.coslock.mvp.view.CheckView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable

class CheckPresenter : BasePresenter<CheckView.View>(), CheckView.Presenter {

    val model: CheckModel by lazy {
        CheckModel()
    }

    override fun isCheckIn(uid: Int, mobile: String) {
        // The same key must encrypt the request and decrypt the reply; a null value fails at the
        // !! below before any request starts.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val param = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(CheckJson(uid, mobile)))
        val disposable: Disposable = model.isCheckIn(uid, param)
                .subscribe({
                    val view = mRootVIew
                    if (view != null) {
                        val responses = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(responses)) {
                            // A decrypted reply without a statusCode field is handled like an
                            // empty one, sending the user back to login, and returning here also
                            // skips the log line at the end.
                            if (!responses.contains("statusCode")) {
                                view.lastLogin()
                                return@subscribe
                            }
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(responses, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.isIn(baseBean.data)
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
                    val view = mRootVIew
                    if (view != null) {
                        // A wrapped error is unwrapped to its cause, when there is one, before
                        // throwException turns it into the message shown.
                        view.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

}
