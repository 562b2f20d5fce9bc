/*
 * Sends three encrypted user-management requests and routes each decrypted reply to the attached
 * view. Each call reads the DES key from UserPreference, turns a request object into JSON with
 * GsonUtils, encrypts it with DesCbcUtil and hands it with the uid to UpdateUserModel. The reply
 * is hex-decoded and decrypted with the same key. A reply that decrypts to empty text or has no
 * statusCode field sends the view to lastLogin. Data reaches the view only when the envelope has
 * statusCode 200 and errno StatusCode.API_SUCCESS. Every call runs checkViewAttached first and
 * registers its subscription with addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.AddSecondaryAdminJson
import com.soltevel.coslock.bean.json.MGetInfoJson
import com.soltevel.coslock.bean.json.UpdateUserAuJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UpdateUserModel
import com.soltevel.coslock.mvp.view.UpdateUserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class UpdateUserPresenter : BasePresenter<UpdateUserView.View>(), UpdateUserView.Presenter {

    /**
     * Built on first use and then kept for the life of the presenter, so all three requests share
     * one UpdateUserModel.
     */
    val model: UpdateUserModel by lazy {
        UpdateUserModel()
    }

    override fun getUserInfo(uid: Int, manage_id: Int) {
        checkViewAttached()
        // The key is read again on each call and captured for the callback, because the reply must
        // be decrypted with the same key that encrypted the request.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val jsonStr = DesCbcUtil.encode(desKey, GsonUtils.toJson(MGetInfoJson(uid, manage_id)))
        val subscription = model.getUserInfo(uid, jsonStr).subscribe({
            // If no view is attached when the reply arrives, mRootVIew is null and the reply is
            // ignored.
            mRootVIew?.run {
                // the response body is hex-encoded DES-CBC ciphertext
                var data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))

                LogUtil.i("api", data)
                if (!Util.isEmpty(data)) {
                    // Decrypted text that has no statusCode is treated as a lost session rather
                    // than parsed, so the user is sent to log in again instead of hitting a parse
                    // failure.
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    // The anonymous TypeToken keeps the generic UserBean argument, which a plain
                    // class literal would lose, so that data deserialises as a UserBean.
                    var obj = GsonUtils.fromJson<BaseBean<UserBean>>(data, object : TypeToken<BaseBean<UserBean>>() {}.type)
                    // There are two levels of checks. statusCode is the envelope status and errno
                    // is the API result. For example, statusCode 200 with an errno other than
                    // API_SUCCESS shows the server's errmsg, while statusCode 500 shows the fixed
                    // server-error text whatever errno holds.
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            showUserInfo(obj.data)
                        } else {
                            showError(obj.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
            }
        }, {
            mRootVIew?.run { it.cause?.run { showError(throwException(it.cause ?: it)) } }
        })
        addSubscription(subscription)
    }


    /**
     * This overload has no weekly schedule. It forwards every argument in order to the full
     * overload and passes empty strings for week_days, day_start_time and day_end_time.
     */
    fun updateUserInfo(
        uid: Int,
        manage_id: Int,
        start_time: Int,
        end_time: Int,
        is_face: Int,
        lock_id: Int,
        card_power: Int,
        fingerprint_power: Int,
        power_password: Int,
        mobile_password_power: Int,
        type: Int,
        note: String,
        big_lock_ids: String,
        floor: String
    ) {
        updateUserInfo(uid, manage_id, start_time, end_time, is_face, lock_id, card_power, fingerprint_power, power_password, mobile_password_power, type, note, "", "", "", big_lock_ids, floor)
    }

    override fun updateUserInfo(
        uid: Int,
        manage_id: Int,
        start_time: Int,
        end_time: Int,
        is_face: Int,
        lock_id: Int,
        card_power: Int,
        fingerprint_power: Int,
        power_password: Int,
        mobile_password_power: Int,
        type: Int,
        note: String,
        week_days: String,
        day_start_time: String,
        day_end_time: String,
        big_lock_ids: String,
        floor: String
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // UpdateUserAuJson takes these values by position, so their order here must match its
        // constructor.
        val jsonStr = DesCbcUtil.encode(
                desKey,
                GsonUtils.toJson(
                        UpdateUserAuJson(
                                uid,
                                manage_id,
                                start_time,
                                end_time,
                                is_face,
                                lock_id,
                                card_power,
                                fingerprint_power,
                                power_password,
                                mobile_password_power,
                                type,
                                note,
                                week_days,
                                day_start_time,
                                day_end_time,
                                big_lock_ids,
                                floor
                        )
                )
        )
        val subscription = model.updateUser(uid, jsonStr).subscribe({
            mRootVIew?.run {
                var data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(data)) {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    // The reply data is read as a WXPayBean and passed to showPay, so a successful
                    // update ends in the view's payment handling rather than a plain success
                    // message.
                    var obj = GsonUtils.fromJson<BaseBean<WXPayBean>>(data, object : TypeToken<BaseBean<WXPayBean>>() {}.type)
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            showPay(obj.data)
                        } else {
                            showError(obj.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
                // This log runs after the branches, so a reply without statusCode returns early
                // and is not logged here, unlike in getUserInfo, which logs before the checks.
                LogUtil.i("api", data)
            }
        }, {
            mRootVIew?.run { it.cause?.run { showError(throwException(it.cause ?: it)) } }
        })
        addSubscription(subscription)
    }

    /**
     * Follows the same encrypt, send, decrypt and check sequence as the other calls, with the
     * reply data read as a plain String and handed to showSuccess.
     */
    override fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val jsonStr = DesCbcUtil.encode(
                desKey,
                GsonUtils.toJson(
                        AddSecondaryAdminJson(uid, mobile, lock_id, note)
                )
        )
        val subscription = model.addSecondaryAdmin(uid, jsonStr).subscribe({
            mRootVIew?.run {
                var data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                if (!Util.isEmpty(data)) {
                    if (!data.contains("statusCode")) {
                        lastLogin()
                        return@run
                    }
                    // The String type argument makes data the raw message text that is passed to
                    // showSuccess.
                    var obj = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                    if (obj.statusCode == 200) {
                        if (obj.errno == StatusCode.API_SUCCESS) {
                            showSuccess(obj.data)
                        } else {
                            showError(obj.errmsg)
                        }
                    } else {
                        showError("服务器出错！")
                    }
                } else {
                    lastLogin()
                }
                LogUtil.i("api", data)
            }
        }, {
            mRootVIew?.run { it.cause?.run { showError(throwException(it.cause ?: it)) } }
        })
        addSubscription(subscription)
    }
}
