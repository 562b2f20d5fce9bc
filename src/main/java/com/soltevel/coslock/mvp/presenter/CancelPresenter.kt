/*
 * Sends a user's cancel or change-user request and reports the outcome to the attached view. Both
 * methods put uid, mobile and code into a CancelJson, encode the JSON with DesCbcUtil using the
 * key stored under UserPreference.DES_KEY, and pass uid plus the encoded text to CancelModel. The
 * reply arrives as a hex string, which is converted to bytes, decoded with the same key and parsed
 * as BaseBean<String>. Each subscription is registered through addSubscription, and the view must
 * be attached before either call.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.CancelJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CancelModel
import com.soltevel.coslock.mvp.view.CancelView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class CancelPresenter : BasePresenter<CancelView.View>(), CancelView.Presenter {

    /**
     * Built on first access, so both request methods share one model instance.
     */
    val model: CancelModel by lazy {
        CancelModel()
    }

    override fun cancel(uid: Int, mobile: String, code: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = CancelJson(uid, mobile, code)
        val js = GsonUtils.toJson(json)
        // The same key is captured by the callback below to decode the reply, so requests and
        // responses use one key.
        val desData = DesCbcUtil.encode(key!!, js)
        addSubscription(model.cancel(uid,desData).subscribe(
                {
                    // If the view has detached before the reply arrives, the result is dropped
                    // without logging.
                    val root = mRootVIew ?: return@subscribe
                    var decrypt = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(decrypt)) {
                        if (!decrypt.contains("statusCode")) {//登陆过期错误
                            root.lastLogin()
                            return@subscribe
                        }
                        val bean: BaseBean<String> = GsonUtils.fromJson(decrypt, object : TypeToken<BaseBean<String>>() {}.type)
                        // Two levels of status are checked: statusCode 200 means the server
                        // handled the request, then errno decides success. For example, statusCode
                        // 200 with any errno other than API_SUCCESS shows errmsg.
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                root.cancelSuccess()
                            }else {
                                root.showError(bean.errmsg)
                            }
                        }else {
                            root.showError("服务器出错！")
                        }
                    }else {
                        // An empty decoded reply is handled like a reply without statusCode, by
                        // sending the view to lastLogin.
                        root.lastLogin()
                    }
                    LogUtil.i("api",decrypt)
                },
                { e ->
                    val m = mRootVIew
                    if (m != null){
                        // One level of wrapping is removed, so throwException receives the
                        // underlying cause when one exists.
                        m.showError(throwException(e.cause ?: e))
                    }
                }
        ))
    }

    /**
     * Follows the same flow as cancel, but it calls changeUser on the model and reports success
     * through showSuccess with an empty message.
     */
    override fun changeUser(uid: Int, mobile: String, code: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = CancelJson(uid, mobile, code)
        val js = GsonUtils.toJson(json)
        val desData = DesCbcUtil.encode(key!!, js)
        addSubscription(model.changeUser(uid,desData).subscribe(
                {
                    val root = mRootVIew ?: return@subscribe
                    var decrypt = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(decrypt)) {
                        if (!decrypt.contains("statusCode")) {//登陆过期错误
                            root.lastLogin()
                            return@subscribe
                        }
                        val bean: BaseBean<String> = GsonUtils.fromJson(decrypt, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                root.showSuccess("")
                            }else {
                                root.showError(bean.errmsg)
                            }
                        }else {
                            root.showError("服务器出错！")
                        }
                    }else {
                        root.lastLogin()
                    }
                    LogUtil.i("api",decrypt)
                },
                { e ->
                    val m = mRootVIew
                    if (m != null){
                        m.showError(throwException(e.cause ?: e))
                    }
                }
        ))
    }
}
