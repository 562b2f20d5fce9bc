/*
 * Sends device-list, access-control, delete and user-info requests and routes each decrypted reply
 * to the attached view. Each request method follows one path: read the DES key from
 * UserPreference, serialize a request object with GsonUtils, encrypt it with DesCbcUtil, and
 * subscribe to the matching DeviceListModel call. The reply is then decrypted with the same key
 * and parsed into a BaseBean. Results reach the view only while mRootVIew is non-null, and each
 * Disposable is passed to addSubscription. All methods share one outcome scheme: an empty reply,
 * or one without a statusCode field, calls lastLogin; a non-200 status or a non-success errno
 * calls showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.DeviceHolder
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.json.DeleteDeviceJson
import com.soltevel.coslock.bean.json.DeviceListJson
import com.soltevel.coslock.bean.json.DeviceListJson2
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.PageJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.DeviceListModel
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Members used below but not declared here, such as mRootVIew, checkViewAttached, throwException
 * and addSubscription, come from the supertypes.
 */
class DeviceListPresenter : BasePresenter<DeviceListView.View>(), DeviceListView.Presenter {
    /**
     * Built lazily on the first request, so a presenter that never sends anything never creates a
     * DeviceListModel; every later call reuses the same instance.
     */
    val model by lazy { DeviceListModel() }

    /**
     * Convenience overload that fills in the remaining arguments with fixed defaults: sort by
     * "note" ascending with big_lock_type 0. It then delegates to the full overload.
     */
    fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String,
                      factorySn: Int) {
        getDeviceList(uid, page, pageSize, room_category_id, factorySn, "note", "asc", 0)
    }

    /**
     * Full device-list request. Its reply carries both the lock list and the room category list,
     * so one successful reply updates two parts of the view.
     */
    override fun getDeviceList(uid: Int, page: Int, pageSize: Int, room_category_id: String,
                               factorySn: Int, sort_field: String, sort_type: String, big_lock_type: Int) {
        // The key is read once and captured by the success lambda, which uses it to decrypt the
        // reply. A key change between sending and replying therefore does not affect this request.
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(DeviceListJson2(uid, page, pageSize, room_category_id, 0, sort_field, sort_type, big_lock_type))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        // The view check comes before subscribe, so the model call is only made after it.
        checkViewAttached()
        val disposable = model.getDeviceList(uid, encodeMsg)
                .subscribe({
                    // The reply may arrive after the view has gone. With mRootVIew null, the whole
                    // block is skipped, including decryption and logging.
                    mRootVIew?.let { view ->
                        // The response body is hex-encoded DES-CBC ciphertext
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "it ====== $it")
                        LogUtil.i("api", "+++++++$decryptMsg")
                        // An empty decrypted reply takes the same lastLogin route as a reply
                        // without a status field.
                        if (!Util.isEmpty(decryptMsg)) {
                            // A plain substring check runs before parsing. A reply that does not
                            // contain the statusCode text is never given to Gson, lastLogin is
                            // called, and return@let skips the final log line.
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken subclass keeps the full nested generic type
                            // at runtime. Gson needs it to build Device objects inside BaseList
                            // inside DeviceHolder rather than generic maps.
                            val responseBean = GsonUtils.fromJson<BaseBean<DeviceHolder<BaseList<Device>>>>(decryptMsg, object : TypeToken<BaseBean<DeviceHolder<BaseList<Device>>>>() {}.type)
                            // Success needs two checks: statusCode must be exactly 200, and then
                            // errno must equal StatusCode.API_SUCCESS. For example, statusCode 200
                            // with another errno shows the server's errmsg, while statusCode 500
                            // shows the fixed message whatever errno holds.
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showDeviceList(responseBean.data.lockList)
                                    // category_list comes from the same DeviceHolder and is shown
                                    // after the devices.
                                    view.showGroupList(responseBean.data.category_list)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                // This fixed message is used for any non-200 status; the server's
                                // errmsg is not shown in this branch.
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        // Runs for every parsed or empty reply, but not after the early return
                        // above.
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        // If the throwable wraps a cause, throwException receives the cause, so
                        // the message reflects the underlying error rather than its wrapper. With
                        // no cause, the throwable itself is used.
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        // Without this call the Disposable is dropped here and nothing else in this class holds a
        // handle to the request.
        addSubscription(disposable)
    }

    /**
     * Search variant: it posts a DeviceListJson carrying searchData to the same
     * model.getDeviceList call. The reply is parsed and shown exactly like the full overload's.
     */
    override fun getDeviceList2(uid: Int, page: Int, pageSize: Int, searchData: String) {
        // Here the view check runs before the key is read and the body is built; in the other list
        // methods it comes after encryption.
        checkViewAttached()
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(DeviceListJson(uid, page, pageSize, searchData))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        val disposable = model.getDeviceList(uid, encodeMsg)
                .subscribe({
                    mRootVIew?.let { view ->
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$decryptMsg")
                        if (!Util.isEmpty(decryptMsg)) {
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val responseBean = GsonUtils.fromJson<BaseBean<DeviceHolder<BaseList<Device>>>>(decryptMsg, object : TypeToken<BaseBean<DeviceHolder<BaseList<Device>>>>() {}.type)
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showDeviceList(responseBean.data.lockList)
                                    view.showGroupList(responseBean.data.category_list)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Access-control list. The reply's data is a BaseList<Device> directly, with no DeviceHolder
     * wrapper, so only showDeviceList is called and the group list is left as it was.
     */
    override fun getAccessControlList(uid: Int, page: Int, pageSize: Int) {
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(PageJson(uid, page, pageSize))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        checkViewAttached()
        val disposable = model.getAccessControlList(uid, encodeMsg)
                .subscribe({
                    mRootVIew?.let { view ->
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$decryptMsg")
                        if (!Util.isEmpty(decryptMsg)) {
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // The TypeToken here is one level shallower than in the device-list
                            // methods, matching the unwrapped reply.
                            val responseBean = GsonUtils.fromJson<BaseBean<BaseList<Device>>>(decryptMsg, object : TypeToken<BaseBean<BaseList<Device>>>() {}.type)
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showDeviceList(responseBean.data)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Same PageJson body and reply handling as getAccessControlList, but sent through
     * model.getAccessControlList2.
     */
    override fun getAccessControlList2(uid: Int, page: Int, pageSize: Int) {
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(PageJson(uid, page, pageSize))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        checkViewAttached()
        val disposable = model.getAccessControlList2(uid, encodeMsg)
                .subscribe({
                    mRootVIew?.let { view ->
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$decryptMsg")
                        if (!Util.isEmpty(decryptMsg)) {
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val responseBean = GsonUtils.fromJson<BaseBean<BaseList<Device>>>(decryptMsg, object : TypeToken<BaseBean<BaseList<Device>>>() {}.type)
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showDeviceList(responseBean.data)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Deletes one lock identified by lock_id and manage_id for the given uid. The reply's data is
     * read as a String and passed to deleteSuccess.
     */
    override fun deleteDevice(uid: Int, lock_id: Int, manage_id: Int) {
        checkViewAttached()
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(DeleteDeviceJson(uid, lock_id, manage_id))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        // Builds and serializes a second DeleteDeviceJson with the same arguments just for the log
        // line. The body actually sent is the encrypted encodeMsg above.
        LogUtil.i("api", "data = ${GsonUtils.toJson(DeleteDeviceJson(uid, lock_id, manage_id))}")
        val disposable = model.deleteDevice(uid, encodeMsg)
                .subscribe({
                    mRootVIew?.let { view ->
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$decryptMsg")
                        if (!Util.isEmpty(decryptMsg)) {
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // data is parsed as a String here, so deleteSuccess receives whatever
                            // string the server puts in that field.
                            val responseBean = GsonUtils.fromJson<BaseBean<String>>(decryptMsg, object : TypeToken<BaseBean<String>>() {}.type)
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.deleteSuccess(responseBean.data)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Fetches the user's profile with a body holding only the uid, then hands the parsed UserInfo
     * to refreshUserInfo.
     */
    override fun userInfo(uid: Int) {
        checkViewAttached()
        val decodeKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = GsonUtils.toJson(OnlyUidJson(uid))
        val encodeMsg = DesCbcUtil.encode(decodeKey!!, data)
        val disposable = model.userInfo(uid, encodeMsg)
                .subscribe({
                    mRootVIew?.let { view ->
                        val decryptMsg = DesCbcUtil.decode(decodeKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$decryptMsg")
                        if (!Util.isEmpty(decryptMsg)) {
                            if (!decryptMsg.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // Unlike the list methods, a success here never touches the device or
                            // group lists; it only refreshes the user info.
                            val responseBean = GsonUtils.fromJson<BaseBean<UserInfo>>(decryptMsg, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                            if (responseBean.statusCode == 200) {
                                if (responseBean.errno == StatusCode.API_SUCCESS) {
                                    view.refreshUserInfo(responseBean.data)
                                } else {
                                    view.showError(responseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        LogUtil.i("api", decryptMsg)
                    }
                }, { e ->
                    mRootVIew?.let {
                        // Same error unwrapping as the other requests: the cause if present,
                        // otherwise the throwable itself.
                        it.showError(throwException(e.cause ?: e))
                    }
                })
        // As in every method here, the Disposable is handed to addSubscription, the only place
        // this presenter keeps it.
        addSubscription(disposable)
    }
}
