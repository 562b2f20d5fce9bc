/*
 * Loads the list of price plans for a user and hands it to a PriceSetListView.View.
 * getPriceSetList encrypts a uid-only JSON with the stored DES key and fetches through the lazily
 * created PriceSetListModel. It decrypts the hex reply and logs it, then parses it into a BaseBean
 * holding a list of RoomInfoBean. Finally it dispatches to showList, showError or lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.RoomInfoBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.PriceSetListModel
import com.soltevel.coslock.mvp.view.PriceSetListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import kotlin.text.contains

/**
 * @The function describe 获取价格方案列表
 */
class PriceSetListPresenter : BasePresenter<PriceSetListView.View>(), PriceSetListView.Presenter {
    val model by lazy {
        PriceSetListModel()
    }

    override fun getPriceSetList(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // head holds the unencrypted request body; only its encrypted form is sent.
        var head = GsonUtils.toJson(OnlyUidJson(uid))
        val json = DesCbcUtil.encode(key!!, head!!)
        val disposable = model.getPriceSetList(uid, json!!).subscribe({ response ->
            mRootVIew?.run {
                val params = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))//解密
                // The decrypted text is logged before the empty check, so an empty result is
                // logged too.
                LogUtil.i("api", params)
                if (!Util.isEmpty(params)) {
                    //////////解析json
                    if (!params.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    //这里使用一个全能解析方法
                    val baseBean: BaseBean<List<RoomInfoBean>> = GsonUtils.fromJson<BaseBean<List<RoomInfoBean>>>(params, object : TypeToken<BaseBean<List<RoomInfoBean>>>() {}.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS) {
                            // The list is passed on as parsed; an empty list goes to showList like
                            // any other.
                            showList(baseBean.data)
                        } else {
                            showError(baseBean.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    // Empty decryption output, like a reply lacking statusCode, sends the view to
                    // lastLogin instead of showError.
                    lastLogin()
                }
            }
        }, { t: Throwable ->
            mRootVIew?.run {
                // Network and decoding failures land here; the cause, when present, is what
                // throwException formats for the view.
                showError(throwException(t.cause ?: t))
            }
        })
        addSubscription(disposable)
    }
}
