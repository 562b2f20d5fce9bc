/*
 * Fetches one page of the user's orders and passes the parsed BillBean to the view. The request
 * body is an OrderJson encrypted with the DES key held in a field. The hex reply is decoded with
 * that same key before it is parsed.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.BillBean
import com.soltevel.coslock.bean.json.OrderJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.BillModel
import com.soltevel.coslock.mvp.view.BillView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class BillPresenter : BasePresenter<BillView.View>(), BillView.Presenter {

    val model: BillModel by lazy { BillModel() }
    /**
     * Read once at construction, and both orderList's request and its reply decoding use this
     * value.
     */
    val key: String? = UserPreference.getString(UserPreference.DES_KEY, "")


    override fun orderList(uid: Int, page: Int, pageSize: Int) {
        val body: String = DesCbcUtil.encode(key!!, GsonUtils.toJson(OrderJson(uid, page, pageSize)))
        addSubscription(model.orderList(uid, body).subscribe({
            mRootVIew?.apply {
                val data: String = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(data)) {
                    // A reply without statusCode is taken as an expired login, not parsed.
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    val result = GsonUtils.fromJson<BaseBean<BillBean>>(data, object : TypeToken<BaseBean<BillBean>>() {}.type)
                    if (result.statusCode == 200) {
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Reached only when statusCode is 200 and errno is API_SUCCESS.
                                showOrderList(result.data)
                            } else showError(result.errmsg)
                        } else showError("服务器出错！")
                    } else showError("服务器出错！")
                } else lastLogin()
                // Skipped on the early return above.
                LogUtil.i("api",data)
            }
        }, {
            // Uses the wrapped cause when there is one, otherwise the throwable itself.
            if (mRootVIew != null){
                mRootVIew?.showError(throwException(it.cause ?: it))
            }
        }))
    }

}
