/*
 * Drives the lock's Wi-Fi screens. Each of the three calls builds a JSON request, encrypts it with
 * the key stored under UserPreference.DES_KEY, passes it with the uid to WifiModel, and decrypts
 * the reply with that same key before routing it to the view. Every reply goes through the same
 * checks. An empty decode, or one without the text "statusCode", sends the view to lastLogin.
 * Otherwise the parsed BaseBean shows its data only when statusCode is 200 and errno equals
 * StatusCode.API_SUCCESS.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.GetWIFIListJson
import com.soltevel.coslock.bean.json.WifiJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.WifiModel
import com.soltevel.coslock.mvp.view.WifiView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class WifiPresenter : BasePresenter<WifiView.View>(), WifiView.Presenter {


    /**
     * Created on first access, not when the presenter is constructed.
     */
    val model by lazy {
        WifiModel()
    }

    override fun setWifi(uid: Int, lock_id: Int, name: String, password: String) {
        checkViewAttached()
        // The key is read once and captured by the callback, so the reply is decrypted with the
        // same key that encrypted the request, even if the preference changes meanwhile.
        val key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        val json = GsonUtils.toJson(WifiJson(uid, lock_id, name, password))
        val encodeJson = DesCbcUtil.encode(key, json)
        // The uid travels both inside the encrypted JSON and as a separate argument to the model.
        var disposable = model.setWifi(uid, encodeJson!!)
            .subscribe({
                // If the view has gone by the time the reply arrives, the whole reply is dropped.
                mRootVIew?.let { view ->
                    val bytes = ByteTool.hexStringToBytes(it)
                    // The response string is turned into bytes and decrypted before any JSON
                    // parsing.
                    val s = DesCbcUtil.decode(key, bytes)

                    if(!Util.isEmpty(s)){
                        // A decoded reply without the statusCode field is handled like an empty
                        // one. return@let leaves only the let block, so the trailing log is
                        // skipped in this case.
                        if(!s.contains("statusCode")){
                            view.lastLogin()
                            return@let
                        }
                        val baseBean: BaseBean<String> = GsonUtils.fromJson(s, object : TypeToken<BaseBean<String>>() {}.type)
                        // For example, statusCode 200 with errno API_SUCCESS shows the data.
                        // StatusCode 200 with any other errno shows the server's errmsg. Any other
                        // statusCode shows the fixed error string.
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                view.showSuccess(baseBean.data)
                            } else {
                                view.showError(baseBean.errmsg)
                            }
                        } else {
                            view.showError("服务器出错！")
                        }
                    }else{
                        view.lastLogin()
                    }
                    LogUtil.i("api", s)
                }
            }, {
                mRootVIew?.apply {
                    // When the error has a cause, the cause is passed to throwException instead of
                    // the wrapper.
                    showError(throwException(it.cause ?: it))

                }

            })

        addSubscription(disposable)
    }


    override fun getWifi(uid: Int, lock_id: Int) {
        checkViewAttached()
        val key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // Reuses the WifiJson shape with a blank name and password, so the read request carries
        // only uid and lock_id as real values.
        val json = GsonUtils.toJson(WifiJson(uid, lock_id, "",""))
        val encodeJson = DesCbcUtil.encode(key, json)
        var disposable = model.getWifi(uid, encodeJson!!)
            .subscribe({
                mRootVIew?.let { view ->
                    val bytes = ByteTool.hexStringToBytes(it)
                    val s = DesCbcUtil.decode(key, bytes)
                    LogUtil.i("api", s)
                    if(!Util.isEmpty(s)){
                        if(!s.contains("statusCode")){
                            view.lastLogin()
                            return@let
                        }
                        // Parsed as BaseBean<WifiJson>, so data is a single Wi-Fi record handed to
                        // showWifi.
                        val baseBean: BaseBean<WifiJson> = GsonUtils.fromJson(s, object : TypeToken<BaseBean<WifiJson>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                view.showWifi(baseBean.data)
                            } else {
                                view.showError(baseBean.errmsg)
                            }
                        } else {
                            LogUtil.i("api","11111")
                            view.showError("服务器出错！")
                        }
                    }else{
                        view.lastLogin()
                    }
                    LogUtil.i("api", s)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))

                }

            })

        addSubscription(disposable)
    }


    override fun getWifiList(uid: Int, page: Int,pageSize: Int) {
        checkViewAttached()
        val key: String = UserPreference.getString(UserPreference.DES_KEY, "")!!
        // page and pageSize travel only inside the encrypted body.
        val json = GsonUtils.toJson(GetWIFIListJson(uid, page,pageSize))
        val encodeJson = DesCbcUtil.encode(key, json)
        var disposable = model.getWifiList(uid, encodeJson!!)
            .subscribe({
                mRootVIew?.let { view ->
                    val bytes = ByteTool.hexStringToBytes(it)
                    val s = DesCbcUtil.decode(key, bytes)
                    LogUtil.i("api", s)
                    if(!Util.isEmpty(s)){
                        if(!s.contains("statusCode")){
                            view.lastLogin()
                            return@let
                        }
                        // The anonymous TypeToken subclass keeps the nested BaseList<WifiJson>
                        // type, which Gson would otherwise lose to erasure.
                        val baseBean: BaseBean<BaseList<WifiJson>> = GsonUtils.fromJson(s, object : TypeToken<BaseBean<BaseList<WifiJson>>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                view.showWifiList(baseBean.data)
                            } else {
                                view.showError(baseBean.errmsg)
                            }
                        } else {
                            LogUtil.i("api","11111")
                            view.showError("服务器出错！")
                        }
                    }else{
                        view.lastLogin()
                    }
                    LogUtil.i("api", s)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))

                }

            })

        addSubscription(disposable)
    }
}
