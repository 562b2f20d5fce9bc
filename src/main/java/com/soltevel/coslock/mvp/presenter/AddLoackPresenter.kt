/*
 * Sends lock-binding and lock-admin requests through AddLoackModel and routes each reply to the
 * attached view. addLock, addAdmin and addSuccess serialize a request object to JSON and encrypt
 * it with the DES key from UserPreference. They then decrypt the hex reply with that same key and
 * parse it as BaseBean. getAdmin passes its parameters unencrypted and parses the raw reply as
 * BaseBean2. An empty or unrecognised reply goes to lastLogin, an error status shows a message,
 * and a stream failure is turned into text by throwException. View callbacks run only while
 * mRootVIew is non-null, and each subscription is handed to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BaseBean2
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.LockAdmin
import com.soltevel.coslock.bean.json.AddAdminJson
import com.soltevel.coslock.bean.json.AddLockManageJson
import com.soltevel.coslock.bean.json.AddSuccessJson
import com.soltevel.coslock.bean.json.GetAdminJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.AddLoackModel
import com.soltevel.coslock.mvp.view.AddLoackView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class AddLoackPresenter: BasePresenter<AddLoackView.View>(), AddLoackView.Presenter {

    /**
     * Created on the first request and reused by every later call on this presenter.
     */
    val model by lazy { AddLoackModel() }

    override fun addLock(uid: Int, mac_id: String, bluetooth: String,
                         note: String , quantity: String, open_id: String, key: String, lockType: Int) {

        checkViewAttached()
        // the stored DES key encrypts the request and decrypts the hex response
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // The DES key is sent inside the request body as well as being used to encrypt it.
        val json = GsonUtils.toJson(AddLockManageJson(uid, mac_id, bluetooth, note, quantity, open_id, desKey, lockType))
        val encodeJson = DesCbcUtil.encode(desKey, json)
        val disposable = model.addLock(uid, encodeJson)
                .subscribe({
                    mRootVIew?.run {
                        // The reply arrives as a hex string, so it is converted to bytes before
                        // decryption with the same key used for the request.
                        val da = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$da")
                        // An empty decrypted reply is not parsed at all but sent to lastLogin.
                        if (Util.isEmpty(da)) {
                            lastLogin()
                        } else {
                            val bean = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>>() {}.type)
                            // Success needs two checks: statusCode 200 and errno equal to
                            // API_SUCCESS. For example, statusCode 200 with another errno shows
                            // the server's errmsg, while any other statusCode shows a fixed
                            // message whatever errno holds.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS)
                                    showSuccess(bean.data)
                                else
                                    showError(bean.errmsg)
                            } else {
                                showError("服务器出错！")
                            }
                        }
                        LogUtil.i("api", da)
                    }
                }, {
                    mRootVIew?.run {
                        // The wrapped cause is preferred when present, otherwise the throwable
                        // itself is converted into the message shown.
                        showError(this@AddLoackPresenter.throwException(it.cause ?: it))
                    }
                })
        // The subscription is registered with the base presenter rather than kept in a field.
        addSubscription(disposable)
    }

    /**
     * Convenience overload that is not part of the view contract; it forwards every argument and
     * fixes is_new_openid at 0.
     */
    fun addAdmin(uid: Int, mac_id: String, bluetooth: String,
                  quantity: String, lockType: String, bigLockType: Int, version: Int,
                  isTest: Int, room_category_id: Int, parent_room_category_id: Int, _model: String) = addAdmin(uid, mac_id, bluetooth, quantity, lockType, bigLockType, version, isTest, room_category_id, parent_room_category_id, _model, 0)

    override fun addAdmin(uid: Int, mac_id: String, bluetooth: String,
                         quantity: String, lockType: String, bigLockType: Int, version: Int, isTest: Int, room_category_id: Int, parent_room_category_id: Int, _model: String, is_new_openid: Int) {

        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // Unlike addLock, this request body does not carry the DES key.
        val json = GsonUtils.toJson(AddAdminJson(uid, mac_id, bluetooth, quantity, lockType, bigLockType, version, isTest, room_category_id, parent_room_category_id, _model, is_new_openid))
        val encodeJson = DesCbcUtil.encode(desKey, json)
        val disposable = model.addAdmin(uid, encodeJson)
                .subscribe({
                    mRootVIew?.run {
                        val da = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$da")
                        if (Util.isEmpty(da)) {
                            lastLogin()
                        } else {
                            // The reply's data is a list of LockInfo, handed whole to dealInfo
                            // instead of showSuccess.
                            val bean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(da, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS)
                                    dealInfo(bean.data)
                                else
                                    showError(bean.errmsg)
                            } else {
                                showError("服务器出错！")
                            }
                        }
                        LogUtil.i("api", da)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@AddLoackPresenter.throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

    override fun addSuccess(uid: Int, mac_id: String, bind_type: Int) {

        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json = GsonUtils.toJson(AddSuccessJson(uid, mac_id, bind_type))
        val encodeJson = DesCbcUtil.encode(desKey, json)
        val disposable = model.addSuccess(uid, encodeJson)
                .subscribe({
                    mRootVIew?.run {
                        val da = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$da")
                        if (Util.isEmpty(da)) {
                            lastLogin()
                        } else {
                            // addSuccess also requires the text "statusCode" before parsing;
                            // without it lastLogin is called and return@run skips the trailing
                            // log.
                            if (!da.contains("statusCode")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS)
                                    showSuccess(bean.data)
                                else
                                    showError(bean.errmsg)
                            } else {
                                showError("服务器出错！")
                            }
                        }
                        LogUtil.i("api", da)
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@AddLoackPresenter.throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

    override fun getAdmin(uid: Int, mac_id: String, bluetooth: String) {
        checkViewAttached()
        // Only logs what the request would look like; model.getAdmin receives the raw parameters,
        // and neither request nor reply goes through DES.
        LogUtil.i("api", "data === ${GsonUtils.toJson(GetAdminJson(bluetooth, mac_id))}")
        val disposable = model.getAdmin(uid, mac_id, bluetooth)
                .subscribe({
                    mRootVIew?.run {
                        LogUtil.i("api", "+++++++$it")
                        if (Util.isEmpty(it)) {
                            lastLogin()
                        } else {
                            // The unencrypted reply must contain "code" to be parsed. In BaseBean2
                            // a code of 0 means success and shows the lock's admin mobile and
                            // manage_id, and any other code shows msg.
                            if (!it.contains("code")) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean2<LockAdmin>>(it, object : TypeToken<BaseBean2<LockAdmin>>() {}.type)
                            if (bean.code == 0) {
                                showAdmin(bean.lockInfo.mobile, bean.lockInfo.manage_id)
                            } else {
                                showError(bean.msg)
                            }
                        }
                        LogUtil.i("api", "da = $it")
                    }
                }, {
                    mRootVIew?.run {
                        showError(this@AddLoackPresenter.throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }
}
