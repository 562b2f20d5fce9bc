/*
 * Presenter for a device-info request and a WeChat QR code address request. Each request encrypts
 * its JSON payload with DES-CBC under the stored DES key, checks the view is attached, and
 * registers the model's observable with addSubscription. Each reply arrives as a hex string and is
 * decrypted with the same key. Empty plaintext, or plaintext without a statusCode field, sends the
 * user back to login. Other replies are parsed as a BaseBean and checked first on statusCode, then
 * on errno, before reaching the view.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.bean.QrCodePathBean
import com.soltevel.coslock.bean.json.DeviceInfoJson
import com.soltevel.coslock.bean.json.GetWechatQrAddressJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.DeviceInfoModel
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class DeviceInfoPresenter : BasePresenter<DeviceInfoView.View>(), DeviceInfoView.Presenter {
    /**
     * Created on the first request and reused by both calls.
     */
    val model: DeviceInfoModel by lazy { DeviceInfoModel() }

    override fun getDeviceInfo(uid: Int, manage_id: Int) {
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val param = DesCbcUtil.encode(key!!,
                GsonUtils.toJson(DeviceInfoJson(uid, manage_id)))

        checkViewAttached()

        // The key used to encode is captured here, so the reply is decrypted with that same key
        // even if the stored one changes before the reply arrives.
        addSubscription(model.getDeviceInfo(uid, param).subscribe(
                { dataByte -> onDeviceInfoLoaded(key, dataByte) },
                { e -> onDeviceInfoError(e) }
        ))
    }

    private fun onDeviceInfoLoaded(key: String, dataByte: String) {
        // The reply may arrive after the view has detached; it is then dropped without being
        // decrypted.
        if (mRootVIew != null) {
            val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(dataByte))
            LogUtil.i("api", "da ====== $data")
            if (!Util.isEmpty(data)) {
                // Plaintext with no statusCode text is treated as an expired session rather than
                // passed to Gson, and returns before the closing log.
                if (!data.contains("statusCode")) {
                    mRootVIew!!.lastLogin()
                    return
                }
                val dataBean: BaseBean<DeviceInfo> =
                        GsonUtils.fromJson(data, object : TypeToken<BaseBean<DeviceInfo>>() {}.type)
                // A statusCode of 200 only means the server answered; errno decides success. Any
                // other status shows the fixed server-error text.
                if (dataBean.statusCode == 200) {
                    if (dataBean.errno == StatusCode.API_SUCCESS) {
                        mRootVIew!!.showDeviceInfo(dataBean.data)
                    } else {
                        mRootVIew!!.showError(dataBean.errmsg)
                    }
                } else {
                    mRootVIew!!.showError("服务器出错！")
                }
            } else {
                mRootVIew!!.lastLogin()        //重新登录
            }
            // Logged again only for the branches that reach this line.
            LogUtil.i("api", data)
        }
    }

    private fun onDeviceInfoError(e: Throwable) {
        if (mRootVIew != null) {
            // Shows the wrapped cause when there is one, otherwise the throwable itself.
            mRootVIew!!.showError(throwException(e.cause ?: e))
        }
    }

    override fun getWechatQrAddress(uid: Int, lock_id: Int, appId: String) {
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GetWechatQrAddressJson(uid, lock_id, appId)
        val param = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))

        checkViewAttached()

        // Same flow as getDeviceInfo: encode, check the view, then subscribe with the key
        // captured.
        addSubscription(model.getWechatQrAddress(uid, param).subscribe(
                { dataByte -> onWechatQrAddressLoaded(key, dataByte) },
                { e -> onWechatQrAddressError(e) }
        ))
    }

    private fun onWechatQrAddressLoaded(key: String, dataByte: String) {
        if (mRootVIew != null) {
            // The reply is decoded in the same order as the device-info reply.
            val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(dataByte))
            LogUtil.i("api", "da ====== $data")
            if (!Util.isEmpty(data)) {
                if (!data.contains("statusCode")) {
                    mRootVIew!!.lastLogin()
                    return
                }
                val dataBean: BaseBean<QrCodePathBean> =
                        GsonUtils.fromJson(data, object : TypeToken<BaseBean<QrCodePathBean>>() {}.type)
                if (dataBean.statusCode == 200) {
                    if (dataBean.errno == StatusCode.API_SUCCESS) {
                        // Only the qrcode_url field of the parsed bean reaches the view.
                        mRootVIew!!.showQcAddress(dataBean.data.qrcode_url)
                    } else {
                        mRootVIew!!.showError(dataBean.errmsg)
                    }
                } else {
                    mRootVIew!!.showError("服务器出错！")
                }
            } else {
                mRootVIew!!.lastLogin()        //重新登录
            }
            LogUtil.i("api", data)
        }
    }

    private fun onWechatQrAddressError(e: Throwable) {
        if (mRootVIew != null) {
            // Error text comes from the innermost cause when one exists.
            mRootVIew!!.showError(throwException(e.cause ?: e))
        }
    }
}
