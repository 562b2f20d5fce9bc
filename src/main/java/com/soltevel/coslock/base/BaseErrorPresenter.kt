package com.soltevel.coslock.base

import com.soltevel.coslock.api.RetrofitManager
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.SchedulerUtils
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil

/**
 * Uploads the errors a screen shows to v4/record/errLog, encrypted with the user's DES key like the
 * other requests. The outcome is only logged: reporting a failed upload through showError would
 * upload again.
 */
class BaseErrorPresenter : BasePresenter<BaseErrorView.View>(), BaseErrorView.Presenter {

    override fun upLoad(userId: Int, msg: String) {
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        if (desKey.isNullOrEmpty()) {
            return
        }
        val json = GsonUtils.toJson(mapOf("uid" to userId, "msg" to msg))
        val disposable = RetrofitManager.service.uploadError(userId, DesCbcUtil.encode(desKey, json))
            .compose(SchedulerUtils.ioToMain())
            .subscribe({
                LogUtil.i("api", "error log uploaded: $it")
            }, {
                LogUtil.e("api", "error log upload failed: ${it.message}")
            })
        addSubscription(disposable)
    }
}
