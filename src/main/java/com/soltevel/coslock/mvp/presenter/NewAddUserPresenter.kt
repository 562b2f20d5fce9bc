/*
 * Sends add-user and add-secondary-admin requests and routes each reply to the attached view. A
 * request object is serialized to JSON, encrypted with DES-CBC under the key stored in
 * UserPreference, and handed with the uid to NewAddUserModel. The reply is a hex string that is
 * turned into bytes, decrypted with the same key, parsed into a BaseBean and dispatched to the
 * view callbacks. Both requests need an attached view, and results are dropped when mRootVIew is
 * null.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.AddSecondaryAdminJson
import com.soltevel.coslock.bean.json.NewAddUserJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.NewAddUserModel
import com.soltevel.coslock.mvp.view.NewAddUserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class NewAddUserPresenter : BasePresenter<NewAddUserView.View>(), NewAddUserView.Presenter {

    /**
     * The model is created on first use, so it is only built when a request is made.
     */
    val model: NewAddUserModel by lazy {
        NewAddUserModel()
    }

    /**
     * Fills week_days, day_start_time and day_end_time with empty strings and delegates to the
     * full overload.
     */
    fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                   fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String, big_lock_ids: String
                   , floor: String) {
        newAddUser(uid, mobile, start_time, end_time, is_face, lock_id, card_power, fingerprint_power,
            power_password, mobile_password_power, type, note, "", "", "", big_lock_ids, floor)
    }

    override fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                            fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String, week_days: String
                            , day_start_time: String, day_end_time: String, big_lock_ids: String
                            , floor: String) {
        checkViewAttached()
        // The key is captured once here, and the success callback reuses it to decrypt the reply.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(NewAddUserJson(uid, mobile, start_time, end_time, is_face, lock_id, card_power,
            fingerprint_power, power_password, mobile_password_power, type, note, week_days, day_start_time, day_end_time, big_lock_ids, floor)))

        addSubscription(model.newAddUser(uid, data).subscribe({ response ->
            mRootVIew?.let {
                // The reply is hex text, so it is converted to bytes before DES decryption.
                val repData = ByteTool.hexStringToBytes(response)
                val json = DesCbcUtil.decode(desKey, repData)
                LogUtil.i("api", json)
                // An empty decrypted text, or one without "statusCode", is treated as needing a
                // fresh login; return@let exits only this callback.
                if (!Util.isEmpty(json)) {
                    if (!json.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    // The anonymous TypeToken subclass keeps the generic argument, so data is
                    // parsed as WXPayBean for showPay.
                    val baseBean = GsonUtils.fromJson<BaseBean<WXPayBean>>(json, object : TypeToken<BaseBean<WXPayBean>>() {

                    }.type)
                    // This is a two-level check: statusCode 200 with errno API_SUCCESS shows the
                    // data, and 200 with any other errno shows the server's errmsg. Any other
                    // statusCode shows a fixed server-error message.
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS)
                            it.showPay(baseBean.data)
                        else it.showError(baseBean.errmsg)
                    } else {
                        it.showError("服务器出错！")
                    }
                } else {
                    it.lastLogin()
                }
            }
        }, { e ->
            mRootVIew?.let {
                // Uses the wrapped cause when there is one, otherwise the throwable itself, and
                // throwException turns it into the shown text.
                it.showError(throwException(e.cause ?: e))
            }
        }))
    }

    /**
     * Follows the same pipeline as newAddUser, but data is parsed as a String and passed to
     * showSuccess.
     */
    override fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(AddSecondaryAdminJson(uid, mobile, lock_id, note)))

        addSubscription(model.addSecondaryAdmin(uid, data).subscribe({ response ->
            mRootVIew?.let {
                val repData = ByteTool.hexStringToBytes(response)
                val json = DesCbcUtil.decode(desKey, repData)
                if (!Util.isEmpty(json)) {
                    if (!json.contains("statusCode")) {
                        it.lastLogin()
                        return@let
                    }
                    val baseBean = GsonUtils.fromJson<BaseBean<String>>(json, object : TypeToken<BaseBean<String>>() {

                    }.type)
                    if (baseBean.statusCode == 200) {
                        if (baseBean.errno == StatusCode.API_SUCCESS)
                            it.showSuccess(baseBean.data)
                        else it.showError(baseBean.errmsg)
                    } else {
                        it.showError("服务器出错！")
                    }
                } else {
                    it.lastLogin()
                }
                // Logging happens after dispatch here, and is skipped when the missing-statusCode
                // branch returns early.
                LogUtil.i("api", json)
            }
        }, { e ->
            mRootVIew?.let {
                it.showError(throwException(e.cause ?: e))
            }
        }))
    }
}
