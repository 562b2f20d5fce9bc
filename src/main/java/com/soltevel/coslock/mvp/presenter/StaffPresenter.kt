/*
 * Sends staff-management requests for a user and routes each decoded reply to the attached view.
 * Every method turns a request bean into JSON, encodes it with DesCbcUtil under the stored DES
 * key, and hands it to StaffModel, and addSubscription registers the resulting subscription.
 * Replies arrive as hex text, are turned back into bytes and decoded with the same key, then
 * parsed into a BaseBean whose statusCode and errno choose the view callback. A reply that decodes
 * to empty text or lacks "statusCode" is treated as a lost session, and the view is sent to
 * lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.RoomHolder
import com.soltevel.coslock.bean.StaffBean
import com.soltevel.coslock.bean.json.AddStaffJson
import com.soltevel.coslock.bean.json.AddStaffManageJson
import com.soltevel.coslock.bean.json.DeleteStaffJson
import com.soltevel.coslock.bean.json.StaffListBean
import com.soltevel.coslock.bean.json.StaffManageJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.StaffModel
import com.soltevel.coslock.mvp.view.StaffView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Implements StaffView.Presenter; key and model are its only state and are shared by every request
 * method, so all calls encode and decode with one key.
 */
class StaffPresenter : BasePresenter<StaffView.View>(), StaffView.Presenter {
    /**
     * Requests one page of staff for uid; pageSize and page go into the encoded body unchanged.
     */
    override fun staffList(uid: Int, pageSize: Int, page: Int) {
        // Both outcomes are handled only while a view is attached (mRootVIew non-null). Errors
        // pass their cause when one exists, otherwise the throwable itself, through throwException
        // to showError.
        addSubscription(
                model.staffList(uid, DesCbcUtil.encode(key!!, GsonUtils.toJson(StaffListBean(uid, pageSize, page))))
                        .subscribe({ baseBean ->
                            mRootVIew?.let {
                                // The reply is a hex string, so it must become bytes before DES
                                // decoding, and it needs the same key that encoded the request.
                                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(baseBean))
                                // Empty decoded text is handled like a reply without "statusCode":
                                // the view is told to log in again.
                                if (!Util.isEmpty(data)) {
                                    // A decoded body without "statusCode" is not a normal
                                    // envelope; return@let leaves the handler early, so the
                                    // logging at the end is skipped in this case.
                                    if (!data.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    // The TypeToken keeps the nested generic type, so Gson builds
                                    // StaffBean items inside BaseList rather than untyped maps.
                                    val result: BaseBean<BaseList<StaffBean>> = GsonUtils.fromJson(data, object : TypeToken<BaseBean<BaseList<StaffBean>>>() {
                                    }.type)
                                    // There are two levels of checks. With statusCode 200 and
                                    // errno equal to API_SUCCESS the list is shown; with
                                    // statusCode 200 and any other errno the server's errmsg is
                                    // shown; any other statusCode, say 500, shows the fixed
                                    // server-error text.
                                    if (result.statusCode == 200) {
                                        if (result.errno == StatusCode.API_SUCCESS) {
                                            it.showStaffList(result.data)
                                        } else {
                                            it.showError(result.errmsg)
                                        }
                                    } else
                                        it.showError("服务器出错！")
                                } else
                                    it.lastLogin()
                                // Logs the decoded reply after handling, including when it was
                                // empty.
                                LogUtil.i("api", data)
                            }
                        }, { e ->
                            mRootVIew?.showError((e.cause ?: e).throwException())
                        })
        )
    }

    /**
     * Adds the staff member identified by mobile under uid; on success the view gets showSuccess
     * with an empty message, and the reply's data field is not read.
     */
    override fun addStaff(uid: Int, mobile: String) {
        addSubscription(
                model.addStaff(uid, DesCbcUtil.encode(key!!, GsonUtils.toJson(AddStaffJson(uid, mobile))))
                        .subscribe({ baseBean ->
                            mRootVIew?.let {
                                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(baseBean))
                                if (!Util.isEmpty(data)) {
                                    if (!data.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val result: BaseBean<String> = GsonUtils.fromJson(data, object : TypeToken<BaseBean<String>>() {
                                    }.type)
                                    if (result.statusCode == 200) {
                                        if (result.errno == StatusCode.API_SUCCESS) {
                                            // The empty string is passed as the message; the view
                                            // decides what success looks like.
                                            it.showSuccess("")
                                        } else
                                            it.showError(result.errmsg)
                                    } else
                                        it.showError("服务器出错！")
                                } else
                                    it.lastLogin()
                                LogUtil.i("api", data)
                            }
                        }, { e ->
                            mRootVIew?.showError((e.cause ?: e).throwException())
                        })
        )
    }

    /**
     * Removes staff_id from uid's staff; success is reported only through onDelete.
     */
    override fun deleteStaff(uid: Int, staff_id: Int) {
        addSubscription(
                model.deleteStaff(uid, DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteStaffJson(uid, staff_id))))
                        .subscribe({ baseBean ->
                            mRootVIew?.let {
                                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(baseBean))
                                if (!Util.isEmpty(data)) {
                                    if (!data.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val result: BaseBean<String> = GsonUtils.fromJson(data, object : TypeToken<BaseBean<String>>() {
                                    }.type)
                                    if (result.statusCode == 200) {
                                        if (result.errno == StatusCode.API_SUCCESS) {
                                            it.onDelete()
                                        } else
                                            it.showError(result.errmsg)
                                    } else
                                        it.showError("服务器出错！")
                                } else
                                    it.lastLogin()
                                LogUtil.i("api", data)
                            }
                        }, { e ->
                            mRootVIew?.showError((e.cause ?: e).throwException())
                        })
        )
    }

    /**
     * Fetches the rooms a staff member can manage, filtered by room_category_id and searchData and
     * paged by page and pageSize; one reply fills both the category list and the device list.
     */
    override fun staffManageRoomList1(uid: Int, staff_id: Int, staff_uid: Int, room_category_id: String, searchData: String, page: Int, pageSize: Int) {
        addSubscription(
                model.staffManageRoomList1(uid, DesCbcUtil.encode(key!!, GsonUtils.toJson(StaffManageJson(uid, staff_id, staff_uid, room_category_id, searchData, page, pageSize))))
                        .subscribe({ baseBean ->
                            mRootVIew?.let {
                                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(baseBean))
                                if (!Util.isEmpty(data)) {
                                    if (!data.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    // Logs the decoded text before parsing, so it appears even if
                                    // Gson fails; it is logged again once handling finishes.
                                    LogUtil.i("api", data)
                                    // result.data is a RoomHolder carrying both category_list and
                                    // a paged BaseList of Device.
                                    val result: BaseBean<RoomHolder<BaseList<Device>>> = GsonUtils.fromJson(data, object : TypeToken<BaseBean<RoomHolder<BaseList<Device>>>>() {
                                    }.type)
                                    if (result.statusCode == 200) {
                                        if (result.errno == StatusCode.API_SUCCESS) {
                                            // Categories are pushed before devices, both taken
                                            // from the same reply.
                                            it.showGroupList(result.data.category_list)
                                            it.showDeviceList(result.data.list)
                                        } else
                                            it.showError(result.errmsg)
                                    } else
                                        it.showError("服务器出错！")
                                } else
                                    it.lastLogin()
                                LogUtil.i("api", data)
                            }
                        }, { e ->
                            mRootVIew?.showError((e.cause ?: e).throwException())
                        })
        )
    }

    /**
     * Changes which locks a staff member manages. lock_id and cancelManage are sent to the server,
     * while isAll and size are never sent and are only handed back to onRoomChange on success.
     */
    override fun addStaffManageLock(uid: Int, staff_id: Int, staff_uid: Int, lock_id: String, cancelManage: String, isAll: Boolean, size: Int) {
        // The encoded body is built once here and reused for the request below.
        val encoded = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddStaffManageJson(uid, staff_id, staff_uid, lock_id, cancelManage)))
        // Logs the plain request JSON, built a second time from the same arguments.
        LogUtil.i("api", "json === " + GsonUtils.toJson(AddStaffManageJson(uid, staff_id, staff_uid, lock_id, cancelManage)))
        addSubscription(
                model.addStaffManageLock(uid, encoded)
                        .subscribe({ baseBean ->
                            mRootVIew?.let {
                                val data = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(baseBean))
                                if (!Util.isEmpty(data)) {
                                    if (!data.contains("statusCode")) {
                                        it.lastLogin()
                                        return@let
                                    }
                                    val result: BaseBean<String> = GsonUtils.fromJson(data, object : TypeToken<BaseBean<String>>() {
                                    }.type)
                                    LogUtil.i("api", "da========" + data)
                                    if (result.statusCode == 200) {
                                        if (result.errno == StatusCode.API_SUCCESS) {
                                            // isAll and size are passed back exactly as the caller
                                            // gave them.
                                            it.onRoomChange(isAll, size)
                                        } else
                                            it.showError(result.errmsg)
                                    } else
                                        it.showError("服务器出错！")
                                } else
                                    it.lastLogin()
                                LogUtil.i("api", data)
                            }
                        }, { e ->
                            mRootVIew?.showError((e.cause ?: e).throwException())
                        })
        )
    }


    /**
     * Read once when the presenter is constructed, with "" as the fallback, so a key saved after
     * construction is not seen by this instance; each request method applies !! to it before
     * encoding.
     */
    val key = UserPreference.getString(UserPreference.DES_KEY,"")

    /**
     * Created on the first request and reused for all later calls.
     */
    val model: StaffModel by lazy { StaffModel() }
}
