/*
 * Registers a registration id against a user on the server. bindJg checks that the view is
 * attached, encrypts the uid and registration id as JSON with the stored DES key, and subscribes
 * to the model call through addSubscription. The hex reply is decrypted with the same key and
 * checked. Only failures are reported to the view, because success triggers no view callback.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.JgJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.JgModel
import com.soltevel.coslock.mvp.view.JgView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class JgPresenter : BasePresenter<JgView.View>(), JgView.Presenter {
    val model: JgModel by lazy { JgModel() }

    override fun bindJg(uid: Int, registrationId: String) {
        checkViewAttached()
        val des_key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(des_key!!, GsonUtils.toJson(JgJson(uid, registrationId)))
        // Logs the plain JSON before encryption; it is built a second time from the same
        // arguments.
        LogUtil.i("api", "json === ${GsonUtils.toJson(JgJson(uid, registrationId))}")
        addSubscription(model.bindJg(uid, json)
                .subscribe({
                    mRootVIew?.run {
                        LogUtil.i("api", "++++++++$it")
                        val data = DesCbcUtil.decode(des_key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$data")
                        if (!Util.isEmpty(data)) {
                            // Without statusCode the reply is not parsed; lastLogin is called, and
                            // return@run skips the closing log line.
                            if (!data.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                // Only a non-success errno is surfaced; a 200 reply with
                                // API_SUCCESS ends silently.
                                if (bean.errno != StatusCode.API_SUCCESS) {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else lastLogin()
                        // Also runs for empty replies after lastLogin, but not on the
                        // missing-statusCode path.
                        LogUtil.i("api", data)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@JgPresenter.throwException(it.cause ?: it))
                    }
                }))
    }
}
