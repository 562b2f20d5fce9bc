/*
 * Drives five server calls for cards, rooms, lock devices and encryption info, and each one makes
 * the same round trip from the attached view to the model and back. Every method reads the stored
 * DES key, serialises a small request object to JSON, encrypts it and passes it with the uid to
 * the matching Mvmodel call. The reply string is hex-decoded and decrypted with the same key, then
 * checked for emptiness and for a "statusCode" marker before Gson parses it into a BaseBean
 * envelope. Only statusCode 200 with errno equal to StatusCode.API_SUCCESS reaches a data callback
 * on the view; other outcomes go to showError or lastLogin. Each method runs checkViewAttached
 * before any work and hands its subscription to addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.DeviceHolder
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.ManageCardBean
import com.soltevel.coslock.bean.json.ManageRoomCardJson
import com.soltevel.coslock.bean.json.ManageRoomJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.PageJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.Mvmodel
import com.soltevel.coslock.mvp.view.MvView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Requests are sent DES-encrypted with the stored key; responses come back as hex
 * and are decrypted with the same key. A reply without "statusCode" means the session expired.
 */
class MvPresenter : BasePresenter<MvView.View>(), MvView.Presenter {

    /**
     * Created on first access, so one Mvmodel instance serves every request this presenter issues.
     */
    val model by lazy { Mvmodel() }

    /**
     * Sends a PageJson of uid, page and pageSize and hands the parsed card page to showCardList.
     */
    override fun getCardList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // The same key string encrypts the request and decrypts the reply, so it is read once and
        // captured by the subscriber; the !! on its next use throws if the stored value is null.
        val desKey=UserPreference.getString(UserPreference.DES_KEY,"")
        val json=GsonUtils.toJson(PageJson(uid,page,pageSize))
        val result= DesCbcUtil.encode(desKey!!,json)
        val disposable = model.getCardList(uid,result)
            .subscribe({
                // The safe call skips all handling when mRootVIew is null at the time the reply
                // arrives, so nothing is parsed or logged in that case.
                mRootVIew?.apply {
                    // The reply body is hex text, so it is turned into bytes and then decrypted;
                    // this local name shadows the encrypted request string of the same name.
                    val result= DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api","+++++++$result")
                    if (!Util.isEmpty(result)){
                        // A decrypted body without the statusCode marker is handled like an empty
                        // one, but this early return skips the final log call that the empty
                        // branch still reaches.
                        if(!result.contains("statusCode")){
                            lastLogin()
                            return@apply
                        }
                        // The anonymous TypeToken keeps the full generic type, which Gson needs to
                        // build the nested BaseList of ManageCardBean rather than untyped maps.
                        val listBean = GsonUtils.fromJson<BaseBean<BaseList<ManageCardBean>>>(
                            result,
                            object : TypeToken<BaseBean<BaseList<ManageCardBean>>>() {}.type
                        )
                        // Success has two levels: statusCode is checked first and errno second.
                        // For example, statusCode 200 with a non-success errno shows the server's
                        // errmsg, while statusCode 500 shows the fixed server-error text without
                        // reading errno.
                        if (listBean.statusCode == 200) {
                            if (listBean.errno == StatusCode.API_SUCCESS) {
                                showCardList(listBean.data)
                            } else {
                                showError(listBean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }else{
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    // The cause is used when present, so a wrapping exception is replaced by the
                    // error beneath it before throwException formats it.
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * room_category_id goes into ManageRoomJson as given, null included, alongside the paging
     * values.
     */
    override fun getManageRoom(uid: Int, page: Int, pageSize: Int,room_category_id: String?) {
        checkViewAttached()
        val desKey=UserPreference.getString(UserPreference.DES_KEY,"")
        val json=GsonUtils.toJson(ManageRoomJson(uid, page, pageSize,room_category_id))
        val result= DesCbcUtil.encode(desKey!!,json)
        val disposable = model.getManageRoom(uid, result)
            .subscribe({
                mRootVIew?.apply {
                    val result= DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api","+++++++$result")
                    if (!Util.isEmpty(result)){
                        if(!result.contains("statusCode")){
                            lastLogin()
                            return@apply
                        }
                        // The envelope's data carries both the lock list and the category list,
                        // and on success both are pushed to the view, devices first.
                        val listBean = GsonUtils.fromJson<BaseBean<DeviceHolder<BaseList<Device>>>>(
                            result,
                            object : TypeToken<BaseBean<DeviceHolder<BaseList<Device>>>>() {}.type
                        )
                        if (listBean.statusCode == 200) {
                            if (listBean.errno == StatusCode.API_SUCCESS) {
                                showDeviceList(listBean.data.lockList)
                                showGroupList(listBean.data.category_list)
                            } else {
                                showError(listBean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }else{
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends a card number with an end time and a string of lock ids; the success payload is a list
     * of NfcBean handed to showNfcDatas.
     */
    override fun addManageRoomCard(uid:Int,end_time:String,card_num:String,lock_ids:String) {
        checkViewAttached()
        val desKey=UserPreference.getString(UserPreference.DES_KEY,"")
        val json=GsonUtils.toJson(ManageRoomCardJson(uid,end_time,card_num,lock_ids))
        val result= DesCbcUtil.encode(desKey!!,json)
        // Logs the request JSON before encryption, built a second time from the same arguments.
        LogUtil.i("api","json === ${GsonUtils.toJson(ManageRoomCardJson(uid,end_time,card_num,lock_ids))}")
        val disposable = model.addManageRoomCard(uid,result)
            .subscribe({
                mRootVIew?.apply {
                    val result= DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api","+++++++$result")
                    if (!Util.isEmpty(result)){
                        if(!result.contains("statusCode")){
                            lastLogin()
                            return@apply
                        }
                        val listBean = GsonUtils.fromJson<BaseBean<List<NfcBean>>>(
                            result,
                            object : TypeToken<BaseBean<List<NfcBean>>>() {}.type
                        )
                        if (listBean.statusCode == 200) {
                            if (listBean.errno == StatusCode.API_SUCCESS) {
                                showNfcDatas(listBean.data)
                            } else {
                                showError(listBean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }else{
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Sends only the uid and passes the parsed EncryptBean to the view's encrypt callback.
     */
    override fun getEncryptInfo(uid: Int) {
        checkViewAttached()
        val desKey=UserPreference.getString(UserPreference.DES_KEY,"")
        val json=GsonUtils.toJson(OnlyUidJson(uid))
        val result= DesCbcUtil.encode(desKey!!,json)
        val disposable = model.getEncryptInfo(uid,result)
            .subscribe({
                mRootVIew?.apply {
                    val result= DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api","+++++++$result")
                    if (!Util.isEmpty(result)){
                        if(!result.contains("statusCode")){
                            lastLogin()
                            return@apply
                        }
                        val listBean = GsonUtils.fromJson<BaseBean<EncryptBean>>(
                            result,
                            object : TypeToken<BaseBean<EncryptBean>>() {}.type
                        )
                        if (listBean.statusCode == 200) {
                            if (listBean.errno == StatusCode.API_SUCCESS) {
                                encrypt(listBean.data)
                            } else {
                                showError(listBean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }else{
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }

    /**
     * Matches getEncryptInfo except for the model call; the reply is parsed as the same
     * EncryptBean envelope and delivered through the same encrypt callback.
     */
    override fun getDecodeInfo(uid: Int) {
        checkViewAttached()
        val desKey=UserPreference.getString(UserPreference.DES_KEY,"")
        val json=GsonUtils.toJson(OnlyUidJson(uid))
        val result= DesCbcUtil.encode(desKey!!,json)
        val disposable = model.getDecodeInfo(uid,result)
            .subscribe({
                mRootVIew?.apply {
                    val result= DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api","+++++++$result")
                    if (!Util.isEmpty(result)){
                        if(!result.contains("statusCode")){
                            lastLogin()
                            return@apply
                        }
                        val listBean = GsonUtils.fromJson<BaseBean<EncryptBean>>(
                            result,
                            object : TypeToken<BaseBean<EncryptBean>>() {}.type
                        )
                        if (listBean.statusCode == 200) {
                            if (listBean.errno == StatusCode.API_SUCCESS) {
                                encrypt(listBean.data)
                            } else {
                                showError(listBean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    }else{
                        lastLogin()
                    }
                    LogUtil.i("api", result)
                }
            }, {
                mRootVIew?.apply {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(disposable)
    }


}
