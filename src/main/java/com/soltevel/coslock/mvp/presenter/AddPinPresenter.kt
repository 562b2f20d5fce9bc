/*
 * Adds a PIN to a lock, either directly or through access control, and reports the result to the
 * attached view. Both request methods take the same path: read the stored DES key, turn an
 * AddPinJson into JSON, encrypt it, send it through AddPinModel, then decode the hex reply with
 * the same key, parse it into a BaseBean and choose a view callback. An empty reply, or one
 * without a statusCode field, sends the view to lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AddPinJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddPinModel
import com.soltevel.coslock.mvp.view.AddPinView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AddPinPresenter : BasePresenter<AddPinView.View>(), AddPinView.Presenter {

    val model: AddPinModel by lazy { AddPinModel() }

    override fun addPwd(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int) {
        checkViewAttached()
        val key: String? = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws if the stored key is null, and the reply below is decrypted with this same
        // key.
        val body: String = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPinJson(uid, mac_id, start_time, end_time, password, note, isGateWay, 0)))
        addSubscription(model.addPwd(uid, body).subscribe({
            // Runs only while a view is attached, and return@apply leaves just this block.
            mRootVIew?.apply {
                // The reply arrives as a hex string, so it is converted to bytes before DES-CBC
                // decoding.
                val data: String = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++" + data)
                if (!Util.isEmpty(data)) {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    LogUtil.i("api", "data = "+data)
                    val result = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(data, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                    // Success needs both a statusCode of 200 and errno equal to API_SUCCESS. A 200
                    // with any other errno shows the server's errmsg, and any other statusCode
                    // shows a fixed server-error message.
                    if (result.statusCode == 200){
                        if (result.errno == StatusCode.API_SUCCESS) {
                            // Inside apply the view is the receiver, so this three-argument addPwd
                            // is the view's callback, given the lock data to send and the new
                            // password_id.
                            addPwd(result.data.sendLockData, result.data.password_id,isGateWay)
                        } else showError(result.errmsg)
                    }else showError("服务器出错！")
                } else lastLogin()
            }
        }, {
            // Passes the wrapped cause when there is one, otherwise the throwable itself.
            if (mRootVIew != null){
                mRootVIew?.showError(throwException(it.cause ?: it))
            }
        }))
    }

    /**
     * Overload that passes 0 for is_lora.
     */
    fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String,isGateWay: Int){
        addPwdInAccessControl(uid, mac_id, start_time, end_time, password, note,isGateWay,0)
    }

    override fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String,isGateWay: Int, is_lora: Int) {
        checkViewAttached()
        val key: String? = UserPreference.getString(UserPreference.DES_KEY, "")
        val body: String = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPinJson(uid, mac_id, start_time, end_time, password, note,isGateWay,is_lora)))
        addSubscription(model.addPwdInAccessControl(uid, body).subscribe({
            mRootVIew?.apply {
                val data: String = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++" + data)
                if (!Util.isEmpty(data)) {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@apply
                    }
                    LogUtil.i("api", "data = "+data)
                    // On success the view's remoteCheck is called, and the parsed data is not
                    // passed on.
                    val result = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    if (result.statusCode == 200){
                        if (result.errno == StatusCode.API_SUCCESS) {
                            remoteCheck()
                        } else showError(result.errmsg)
                    }else showError("服务器出错！")
                } else lastLogin()
            }
        }, {
            if (mRootVIew != null){
                mRootVIew?.showError(throwException(it.cause ?: it))
            }
        }))
    }

}
