/*
 * Asks the model for app update data and passes the result to the attached view. An empty reply
 * goes to lastLogin. So does a reply without "statusCode". Any other reply is parsed as a
 * BaseBean<APPBean> envelope, and its data or error message is passed on. The subscription is
 * registered through addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.APPBean
import com.soltevel.coslock.mvp.model.APPModel
import com.soltevel.coslock.mvp.view.APPView
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class APPPresenter : BasePresenter<APPView.View>(), APPView.Presenter {
    val model: APPModel by lazy { APPModel() }

    override fun update() {
        val disposable = model.update().subscribe({
            mRootVIew?.run {
                LogUtil.i("api", it)
                if (!Util.isEmpty(it)) {
                    // A non-empty body without "statusCode" is not treated as the API envelope, so
                    // the view is sent to lastLogin and parsing is skipped.
                    if (!it.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    val json: BaseBean<APPBean> = GsonUtils.fromJson(it, object : TypeToken<BaseBean<APPBean>>() {}.type)
                    if (json.statusCode == 200) {
                        if (json.errno == StatusCode.API_SUCCESS) {
                            appUpdate(json.data)
                        } else {
                            showError(json.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
            }
        }, {
            mRootVIew?.run {
                // When the stream fails, the view gets the message from throwException, using the
                // cause if there is one, followed by appUpdate(null) so it can go on without
                // update data.
                this.showError(throwException(it.cause ?: it))
                appUpdate(null)
            }
        })

        addSubscription(disposable)
    }
}
