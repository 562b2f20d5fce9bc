/*
 * Sends group operations (add, list, assign, delete, reorder) to the server through MakeGroupModel
 * and routes each reply to the attached MakeGroupView. Every method takes the same path: read the
 * DES key from UserPreference, serialize a request object with Gson, encrypt it with DesCbcUtil,
 * pass uid and ciphertext to the model, then in the success callback hex-decode and decrypt the
 * reply, parse it as a BaseBean and branch on statusCode and errno. The key read before the
 * request is also the one used to decrypt its reply. Each subscription is handed to the base
 * presenter's addSubscription.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.json.AddGroupJson
import com.soltevel.coslock.bean.json.DeleteGroupJson
import com.soltevel.coslock.bean.json.MyInfoJson
import com.soltevel.coslock.bean.json.OrderGroupJson
import com.soltevel.coslock.bean.json.SetGroupJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.MakeGroupModel
import com.soltevel.coslock.mvp.view.MakeGroupView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class MakeGroupPresenter : BasePresenter<MakeGroupView.View>(), MakeGroupView.Presenter {
    /**
     * Built on first use by any of the five calls, then shared by all of them.
     */
    val model: MakeGroupModel by lazy { MakeGroupModel() }

    override fun addGroup(uid: Int, room_category_id: Int, name: String) {
        // The base class's view check runs before the key is read or any request is built.
        checkViewAttached()
        // The !! uses below throw a NullPointerException if getString returns null, so a null key
        // stops the call before the model is reached.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(AddGroupJson(uid, room_category_id, name))
        // The same key is captured by the callback below, so the reply is decrypted with the key
        // used for this request.
        val data = DesCbcUtil.encode(key!!, json)
        // uid goes to the model on its own as well as inside the encrypted JSON.
        val rxSubscription = model.addGroup(uid, data)
                .subscribe({
                    // The response can arrive after the view is gone; with no view the reply is
                    // dropped without being decoded or logged.
                    if (mRootVIew != null) {
                        // The server answers with a hex string, which is turned into bytes before
                        // DES-CBC decryption.
                        val decode = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        // An empty decryption result, or a reply without a statusCode field, is
                        // treated as an expired login; for example a reply that decrypts to an
                        // empty string ends in lastLogin().
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew!!.lastLogin()
                                // Returning here skips the log call, so replies without statusCode
                                // are never logged.
                                return@subscribe
                            }
                            // The anonymous TypeToken subclass keeps the generic argument, so Gson
                            // builds a BaseBean<String> rather than an untyped map.
                            val addGroupData = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            // Two levels must pass: the HTTP-like statusCode must be 200 and errno
                            // must equal API_SUCCESS; a non-200 code shows a fixed server-error
                            // message instead.
                            if (addGroupData.statusCode == 200) {
                                when (addGroupData.errno) {
                                    // For addGroup the success branch sends nothing to the view;
                                    // only the log line below runs.
                                    StatusCode.API_SUCCESS -> {
                                    }
                                    else -> {
                                        mRootVIew!!.showError(addGroupData.errmsg)
                                    }
                                }
                            } else mRootVIew!!.showError("服务器出错！")
                        } else mRootVIew!!.lastLogin()
                        // Reached after every branch that did not return early, including the
                        // empty-reply case.
                        LogUtil.i("api", decode)
                    }
                }, {
                    if (mRootVIew != null) {
                        // Reports the underlying cause when the throwable wraps one, otherwise the
                        // throwable itself, as text from throwException.
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(rxSubscription)
    }

    /**
     * Same encrypt, call, decrypt and parse steps as addGroup, with a payload holding only uid.
     */
    override fun getGroupList(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(MyInfoJson(uid))
        val data = DesCbcUtil.encode(key!!, json)
        val rxSubscription = model.getGroupList(uid, data)
                .subscribe({
                    if (mRootVIew != null) {
                        val decode = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew!!.lastLogin()
                                return@subscribe
                            }
                            // Parsed as a list of Category so the view receives typed objects.
                            val groupsData = GsonUtils.fromJson<BaseBean<List<Category>>>(decode, object : TypeToken<BaseBean<List<Category>>>() {}.type)
                            if (groupsData.statusCode == 200) {
                                when (groupsData.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // The parsed list goes to showGroup as it stands, with no
                                        // filtering or sorting here.
                                        mRootVIew!!.showGroup(groupsData.data)
                                    }
                                    else -> {
                                        mRootVIew!!.showError(groupsData.errmsg)
                                    }
                                }
                            } else mRootVIew!!.showError("服务器出错！")
                        } else mRootVIew!!.lastLogin()
                        LogUtil.i("api", decode)
                    }
                }, {
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(rxSubscription)
    }

    /**
     * position is not sent to the server; it is kept in the closure and handed back to the view on
     * success.
     */
    override fun setGroup(uid: Int, manage_id: Int, room_category_id: Int, position: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The category id is sent as a string, so 7 becomes "7" in the JSON.
        val json = GsonUtils.toJson(SetGroupJson(uid, manage_id, "$room_category_id"))
        val data = DesCbcUtil.encode(key!!, json)
        val rxSubscription = model.setGroup(uid, data)
                .subscribe({
                    if (mRootVIew != null) {
                        val decode = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew!!.lastLogin()
                                return@subscribe
                            }
                            val addGroupData = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (addGroupData.statusCode == 200) {
                                when (addGroupData.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // Tells the view which row to update, using the position
                                        // captured when the call was made.
                                        mRootVIew!!.callbackGroupName(position)
                                    }
                                    else -> {
                                        mRootVIew!!.showError(addGroupData.errmsg)
                                    }
                                }
                            } else mRootVIew!!.showError("服务器出错！")
                        } else mRootVIew!!.lastLogin()
                        LogUtil.i("api", decode)
                    }
                }, {
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(rxSubscription)
    }

    /**
     * The request carries only uid and the category id; position is not part of the payload.
     */
    override fun deleteGroup(uid: Int, room_category_id: Int, position: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(DeleteGroupJson(uid, room_category_id))
        val data = DesCbcUtil.encode(key!!, json)
        val rxSubscription = model.deleteGroup(uid, data)
                .subscribe({
                    if (mRootVIew != null) {
                        val decode = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew!!.lastLogin()
                                return@subscribe
                            }
                            val deleteGroupData = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (deleteGroupData.statusCode == 200) {
                                when (deleteGroupData.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // The server's data string is shown first, then
                                        // deleteSuccess() is called, so the view sees the message
                                        // before it reacts to the removal.
                                        mRootVIew!!.showSuccess(deleteGroupData.data)
                                        mRootVIew!!.deleteSuccess()
                                    }
                                    else -> {
                                        mRootVIew!!.showError(deleteGroupData.errmsg)
                                    }
                                }
                            } else mRootVIew!!.showError("服务器出错！")
                        } else mRootVIew!!.lastLogin()
                        LogUtil.i("api", decode)
                    }
                }, {
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        addSubscription(rxSubscription)
    }

    /**
     * CategoryInfo is passed through as an already formed string; no ordering is computed here.
     */
    override fun setOrder(uid: Int, manage_id: Int, CategoryInfo: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(OrderGroupJson(uid, manage_id, CategoryInfo))
        val data = DesCbcUtil.encode(key!!, json)
        // Goes to model.orderGroup, whose name differs from this method's.
        val rxSubscription = model.orderGroup(uid, data)
                .subscribe({
                    if (mRootVIew != null) {
                        val decode = DesCbcUtil.decode(key!!, ByteTool.hexStringToBytes(it))
                        if (!Util.isEmpty(decode)) {
                            if (!decode.contains("statusCode")) {
                                mRootVIew!!.lastLogin()
                                return@subscribe
                            }
                            val addGroupData = GsonUtils.fromJson<BaseBean<String>>(decode, object : TypeToken<BaseBean<String>>() {}.type)
                            if (addGroupData.statusCode == 200) {
                                when (addGroupData.errno) {
                                    StatusCode.API_SUCCESS -> {
                                        // On success only the server's data string is shown; the
                                        // view gets no separate order callback.
                                        mRootVIew!!.showSuccess(addGroupData.data)
                                    }
                                    else -> {
                                        mRootVIew!!.showError(addGroupData.errmsg)
                                    }
                                }
                            } else mRootVIew!!.showError("服务器出错！")
                        } else mRootVIew!!.lastLogin()
                        LogUtil.i("api", decode)
                    }
                }, {
                    if (mRootVIew != null) {
                        mRootVIew!!.showError(throwException(it.cause ?: it))
                    }
                })
        // Registered like the other four calls, so every request made by this presenter passes
        // through addSubscription.
        addSubscription(rxSubscription)
    }

}
