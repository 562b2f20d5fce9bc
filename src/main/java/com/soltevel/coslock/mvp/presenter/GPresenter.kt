/*
 * Presenter that fetches a list of GBean entries for a uid, manage_id and type through GModel. It
 * follows the same flow as the other presenters: it DES-CBC encrypts the JSON payload with the
 * stored DES key and decrypts the hex response with that key. A missing or unrecognised body leads
 * to lastLogin, and a valid reply goes to showPass or showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.GBean
import com.soltevel.coslock.bean.json.GetPass2Json
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.GModel
import com.soltevel.coslock.mvp.view.GView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class GPresenter : BasePresenter<GView.View>(), GView.Presenter {

    /**
     * Lazily created, so the model exists only once a request is made.
     */
    val model: GModel by lazy { GModel() }

    override fun getPassList(uid: Int, manage_id: Int, type: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val base = DesCbcUtil.encode(
            key!!,
            GsonUtils.toJson(
                GetPass2Json(uid, manage_id, type)
            )
        )
        // Serialises the payload a second time purely for logging; the encrypted `base` above is
        // what gets sent.
        LogUtil.i("api","json == ${GsonUtils.toJson(GetPass2Json(uid, manage_id, type))}")
        val disposable = model.getPassList(uid, base).subscribe({
            mRootVIew?.run {
                val ret = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api","+++++++$ret")
                when (!Util.isEmpty(ret)) {
                    true -> {
                        // A decrypted text without "statusCode" is treated as a session problem
                        // and routed to lastLogin.
                        if (!ret.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The TypeToken keeps List<GBean> at runtime so Gson builds typed list
                        // elements.
                        val data = GsonUtils.fromJson<BaseBean<List<GBean>>>(
                            ret,
                            object : TypeToken<BaseBean<List<GBean>>>() {}.type)
                        when (data.statusCode == 200) {
                            true -> when (data.errno) {
                                // On success the whole list, possibly empty, is passed to the
                                // view.
                                StatusCode.API_SUCCESS -> showPass(data.data)
                                else -> showError(data.errmsg)
                            }
                            else -> showError("服务器出错！")
                        }
                    }
                    else -> lastLogin()
                }
                LogUtil.i("api", ret)
            }
        }, { e ->
            mRootVIew?.run {
                // Reports the cause when present, otherwise the exception itself.
                showError(throwException(e.cause ?: e))
            }
        })
        addSubscription(disposable)
    }
}
