/*
 * Sends encrypted room-category and room requests through CategoryModel and passes the decrypted
 * replies to view callbacks. Every public method runs the same steps: check the view is attached,
 * read the DES key from UserPreference, serialize a request object with GsonUtils, encrypt it with
 * DesCbcUtil, subscribe to the matching model call and hand the Disposable to addSubscription.
 * Each reply arrives as a hex string. It is turned into bytes and decrypted with the same key. It
 * is then tested, in order, for emptiness, for the text statusCode, for statusCode 200 and for
 * StatusCode.API_SUCCESS. The first two failures call lastLogin, and the last two call showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.bean.json.AddRoomCategoryJson
import com.soltevel.coslock.bean.json.AddRoomJson
import com.soltevel.coslock.bean.json.BindCategoryJson
import com.soltevel.coslock.bean.json.DelCategoryJson
import com.soltevel.coslock.bean.json.DeleteRoomJson
import com.soltevel.coslock.bean.json.GetRoomByMacJson
import com.soltevel.coslock.bean.json.PageListJson
import com.soltevel.coslock.bean.json.RoomBindLockJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CategoryModel
import com.soltevel.coslock.mvp.view.CategoryView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Both contracts come from CategoryView: each override below implements one CategoryView.Presenter
 * call and answers only through CategoryView.View methods on mRootVIew.
 */
class CategoryPresenter : BasePresenter<CategoryView.View>(), CategoryView.Presenter {

    /**
     * Created on the first request and then reused, so one presenter holds a single CategoryModel
     * for all ten calls.
     */
    val model: CategoryModel by lazy { CategoryModel() }

    /**
     * 增加和修改房间分组
     */
    override fun addRoomCategory(uid: Int, room_category_id: Int, name: String, parent_id: Int) {
        // Called first in every method, before the key is read or any request body is built.
        checkViewAttached()
        // This one key both encrypts the request here and decrypts the reply in the callback. It
        // is captured by the lambda, so the reply is decoded with the key this request was sent
        // with.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val input = GsonUtils.toJson(AddRoomCategoryJson(uid, room_category_id, name, parent_id))
        // The !! throws a NullPointerException on a null key before the model is called. After it,
        // desKey is smart-cast to non-null, which is why the decode call in the callback needs no
        // assertion.
        val params = DesCbcUtil.encode(desKey!!, input)
        // The uid goes to the model both as its own argument and inside the encrypted params.
        val disposable = model.addRoomCategory(uid, params)
                .subscribe({
                    // If mRootVIew is null when the reply arrives, the whole block is skipped and
                    // no callback fires. apply lets the view's methods be called unqualified.
                    mRootVIew?.apply {
                        // The model emits the reply as a hex string. It must become bytes before
                        // decryption, and the same captured key that encrypted the request is
                        // used.
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        // An empty decrypted reply is handled like an expired session and goes to
                        // lastLogin, not to showError.
                        if (!Util.isEmpty(result)) {
                            // This is a plain substring test, not a parse. Any reply text lacking
                            // the word statusCode goes to lastLogin, for example an HTML error
                            // page. The return@apply also skips the log line at the end of this
                            // block.
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            // A TypeToken is needed because the generic BaseBean<String> type
                            // would otherwise be erased. The data field is not used by this call.
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            // Success takes two levels: statusCode must be 200 before errno is
                            // looked at. A reply with statusCode 500 therefore shows the fixed
                            // server-error text whatever its errno and errmsg hold.
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // addSuccess is shared with bindCategory, addRoom and
                                    // roomBindLock, so the callback alone does not tell the view
                                    // which of them finished.
                                    addSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        // Runs after every branch except the early return above, so most replies
                        // have their decrypted text logged twice.
                        LogUtil.i("api", result)
                    }
                }, {
                    mRootVIew?.apply {
                        // Transport or stream errors land here. The wrapped cause is preferred
                        // when present, and throwException turns it into the message passed to
                        // showError.
                        showError(throwException(it.cause ?: it))
                    }
                })
        // Hands the Disposable to addSubscription so this pending call is kept with the
        // presenter's other subscriptions.
        addSubscription(disposable)
    }

    /**
     * 上级房间分组列表
     */
    override fun parentCategoryList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Uses the same PageListJson body as categoryList and roomList. page and pageSize are sent
        // as given, with no range check here.
        val input = GsonUtils.toJson(PageListJson(uid, page, pageSize))
        val params = DesCbcUtil.encode(desKey!!, input)
        // Only the model endpoint separates this from categoryList. The request body and the reply
        // handling are the same.
        val disposable = model.parentCategoryList(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            // The reply carries a plain list of Category, without the BaseList
                            // wrapper that roomList expects.
                            var response = GsonUtils.fromJson<BaseBean<List<Category>>>(result, object : TypeToken<BaseBean<List<Category>>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // This method and categoryList both report through
                                    // showCategoryList, so the callback alone does not say which
                                    // list arrived. Gson leaves data null when the field is
                                    // absent, and that null is passed on as is.
                                    showCategoryList(response.data)
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 房间分组列表
     */
    override fun categoryList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Builds the same paging body as parentCategoryList, with the same uid, page and pageSize.
        val input = GsonUtils.toJson(PageListJson(uid, page, pageSize))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.categoryList(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<List<Category>>>(result, object : TypeToken<BaseBean<List<Category>>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // The parsed list goes to the view unchanged: no filtering,
                                    // sorting or merging with earlier pages is done here.
                                    showCategoryList(response.data)
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 删除分组
     */
    override fun delCategory(uid: Int, room_category_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only the user id and the category id are sent. What happens to rooms bound to that
        // category is decided outside this class.
        val input = GsonUtils.toJson(DelCategoryJson(uid, room_category_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.delCategory(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // deleteSuccess is shared with deleteRoom, so the callback
                                    // alone does not tell which delete finished.
                                    deleteSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 房间绑定分组
     */
    override fun bindCategory(uid: Int, room_category_id: Int, room_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Links room_id to room_category_id. Neither id is checked against the other before
        // sending.
        val input = GsonUtils.toJson(BindCategoryJson(uid, room_category_id, room_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.bindCategory(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // Binding reports through the same addSuccess as creating a
                                    // category, because the reply data is ignored.
                                    addSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 添加和修改房间
     */
    override fun addRoom(uid: Int, room_name: String, room_id: Int, room_category_id: Int,
                         start_time: Int, end_time: Int, lock_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // All seven values are serialized exactly as passed. start_time and end_time are not
        // compared with each other here, so any ordering check is left to the server.
        val input = GsonUtils.toJson(AddRoomJson(uid, room_name, room_id, room_category_id, start_time, end_time, lock_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.addRoom(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // The same addSuccess serves both adding and editing a room.
                                    // The view is not told which one happened.
                                    addSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 删除房间
     */
    override fun deleteRoom(uid: Int, room_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only the user id and the room id are sent.
        val input = GsonUtils.toJson(DeleteRoomJson(uid, room_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.deleteRoom(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // A successful delete reports through deleteSuccess, the same
                                    // callback delCategory uses.
                                    deleteSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 房间绑定锁
     */
    override fun roomBindLock(uid: Int, room_id: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Sends lock_id and mac_id together. Neither is validated or checked against the other
        // before encryption.
        val input = GsonUtils.toJson(RoomBindLockJson(uid, room_id, lock_id, mac_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.roomBindLock(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            var response = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // The reply data is ignored. Binding a lock reports through
                                    // addSuccess like the other write calls.
                                    addSuccess()
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * 房间列表
     */
    override fun roomList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Uses the same paging body as the two category lists.
        val input = GsonUtils.toJson(PageListJson(uid, page, pageSize))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.roomList(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                // The two extra log lines only bracket the lastLogin call. Apart
                                // from them, the session-expired path is the same as in the other
                                // methods.
                                LogUtil.i("api", "laste1111")
                                lastLogin()
                                LogUtil.i("api", "laste22222")
                                return@apply
                            }
                            // Unlike the category lists, room data is wrapped in BaseList, so the
                            // TypeToken must name the nested generic BaseBean<BaseList<RoomBean>>
                            // or Gson cannot rebuild the inner RoomBean objects.
                            var response = GsonUtils.fromJson<BaseBean<BaseList<RoomBean>>>(result, object : TypeToken<BaseBean<BaseList<RoomBean>>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // The whole BaseList is handed to the view, which gets any
                                    // paging fields it carries along with the rooms.
                                    showRoomList(response.data)
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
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
     * mac 地址查房间
     */
    override fun getRoomByMac(uid: Int, mac_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The room is looked up by mac_id. The uid is also sent, as in every request this
        // presenter builds.
        val input = GsonUtils.toJson(GetRoomByMacJson(uid, mac_id))
        val params = DesCbcUtil.encode(desKey!!, input)
        val disposable = model.getRoomByMac(uid, params)
                .subscribe({
                    mRootVIew?.apply {
                        var result = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                lastLogin()
                                return@apply
                            }
                            // A single RoomBean is expected here, not a list. A reply holding a
                            // list under data would not fit this type.
                            var response = GsonUtils.fromJson<BaseBean<RoomBean>>(result, object : TypeToken<BaseBean<RoomBean>>() {}.type)
                            if (response.statusCode == 200) {
                                if (response.errno == StatusCode.API_SUCCESS) {
                                    // showRoom receives response.data as parsed. It is null when
                                    // the reply has no data field, even though errno reported
                                    // success.
                                    showRoom(response.data)
                                } else {
                                    showError(response?.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, {
                    mRootVIew?.apply {
                        // Errors follow the same path as in every other method: the cause when
                        // present, otherwise the throwable itself.
                        showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(disposable)
    }

}
