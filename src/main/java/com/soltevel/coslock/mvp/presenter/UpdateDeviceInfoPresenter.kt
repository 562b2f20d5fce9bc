/*
 * Sends lock updates for a user: device info in one method and a password in the other, each as an
 * encrypted JSON body built from the method arguments. Both read the key from
 * UserPreference.DES_KEY, DES-CBC encrypt with it, and pass the result to the lazily created
 * model. They then decrypt the hex response with the same key. A decoded body without "statusCode"
 * sends the view to lastLogin. Otherwise a BaseBean is parsed, and statusCode 200 plus errno
 * API_SUCCESS leads to setSuccess or setPassword, while anything else shows an error.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.DeviceInfoDataJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.SetPassWordJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UpdateDeviceInfoModel
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class UpdateDeviceInfoPresenter : BasePresenter<UpdateDeviceInfoView.View>(), UpdateDeviceInfoView.Presenter {

    /**
     * Created on first use and shared by both methods.
     */
    val model: UpdateDeviceInfoModel by lazy {
        UpdateDeviceInfoModel()
    }

    /**
     * All eight arguments go into DeviceInfoDataJson; only uid is also passed separately to the
     * model.
     */
    override fun setLockDta(uid: Int, mac_id: String, note: String, image: String, notice: String, room_imgs: String, room_desc: String, is_all: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encode2 = DesCbcUtil.encode(key!!,
                GsonUtils.toJson(DeviceInfoDataJson(uid, mac_id, note, image, notice, room_imgs, room_desc, is_all)))

        val subscription = model.setLockData(uid, encode2)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                // There is no emptiness check here, but an empty decrypted string
                                // contains no "statusCode" and so still reaches lastLogin.
                                val dec = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(response))
                                // a response without a status code means the session is no longer valid
                                if (!dec.contains("statusCode")) {
                                    it.lastLogin()
                                    return@let
                                }
                                // Logged only after the status code check, so the lastLogin path
                                // logs nothing.
                                LogUtil.i("api", "-----" + dec)

                                // data is typed as String and is never read; only statusCode,
                                // errno and errmsg drive the result.
                                val mBaseBean = GsonUtils.fromJson<BaseBean<String>>(dec, object : TypeToken<BaseBean<String>>() {}.type)

                                // For example, statusCode 200 with errno API_SUCCESS calls
                                // setSuccess. A statusCode of 200 with another errno shows errmsg,
                                // and any other statusCode shows the fixed server-error text.
                                if (mBaseBean.statusCode == 200) {
                                    if (mBaseBean.errno == StatusCode.API_SUCCESS) {
                                        it.setSuccess()

                                    } else {
                                        it.showError(mBaseBean.errmsg)
                                    }
                                } else {
                                    it.showError("服务器出错！")
                                }
                            }


                        },
                        { it: Throwable ->
                            if (mRootVIew != null && it != null) {
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                            Unit
                        }
                )
        addSubscription(subscription)
    }

    /**
     * version, has_manage and password travel only inside the encrypted body, together with uid
     * and mac_id.
     */
    override fun setPassWord(uid: Int, mac_id: String, version: String, has_manage: String, password: String) {
        checkViewAttached()
        var key = UserPreference.getString(UserPreference.DES_KEY, "")
        val encode2 = DesCbcUtil.encode(key!!, GsonUtils.toJson(SetPassWordJson(uid, mac_id, version, has_manage, password)))

        val subscription = model.setPassWord(uid, encode2!!)
                .subscribe(
                        { response ->
                            mRootVIew?.let {
                                // The lambda captures key, so it holds the value read before the
                                // request was sent.
                                val dec = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(response))
                                if (!Util.isEmpty(dec)) {
                                    if (!dec.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }

                                    // data is parsed as a list of LockInfo and passed whole to
                                    // setPassword on success.
                                    val mBaseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(dec, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)

                                    if (mBaseBean.statusCode == 200) {
                                        if (mBaseBean.errno == StatusCode.API_SUCCESS) {
                                            it.setPassword(mBaseBean.data)
                                        } else {
                                            it.showError(mBaseBean.errmsg)
                                        }
                                    } else {
                                        it.showError("服务器出错！")
                                    }
                                } else {
                                    // Empty decrypted text is handled like a missing status code.
                                    it.lastLogin()
                                }
                                // Logs the decrypted text on every path that reaches here,
                                // including the empty one.
                                LogUtil.i("api", dec)
                            }
                        },
                        { it: Throwable ->
                            if (mRootVIew != null && it != null) {
                                // The cause, when present, is reported instead of its wrapper.
                                mRootVIew!!.showError(throwException(it.cause ?: it))
                            }
                            Unit
                        }
                )
        // Registers the subscription with the base presenter, like setLockDta.
        addSubscription(subscription)
    }


}
