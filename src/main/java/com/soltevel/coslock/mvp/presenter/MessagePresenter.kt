/*
 * Sends, pages through and deletes a user's messages over an encrypted API, and reports each
 * outcome to the attached MessageView. Each call serializes a request bean with GsonUtils,
 * encrypts it with DesCbcUtil under the key read from UserPreference, and passes the uid with the
 * ciphertext to MessageModel. The reply is hex text; it is turned back into bytes and decrypted
 * with the same key, then checked for emptiness and for a statusCode field before being parsed
 * into a BaseBean. Results go to showSuccess, showMessageList or showError, and empty or
 * statusCode-less bodies go to lastLogin.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.MessageBean
import com.soltevel.coslock.bean.json.FaceListJson
import com.soltevel.coslock.bean.json.MessageDeleteJson
import com.soltevel.coslock.bean.json.MessageJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.MessageModel
import com.soltevel.coslock.mvp.view.MessageView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class MessagePresenter : BasePresenter<MessageView.View>(), MessageView.Presenter {

    /**
     * Built on first access, so the model is created by the first request rather than with the
     * presenter.
     */
    val model: MessageModel by lazy {
        MessageModel()
    }

    override fun sendMessage(uid: Int,lock_id: Int, content: String) {
        checkViewAttached()
        // The key is read fresh on each call and captured in desKey, so the reply below is
        // decrypted with the same key that encrypted this request, even if the stored key changes
        // in between.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MessageJson(
            uid = uid,
            lock_id = lock_id,
            content = content
        )))
        // The uid is sent in the clear next to the encrypted payload, which also carries it inside
        // MessageJson.
        val subscription = model.sendMessage(uid,desData)
            .subscribe(
                {
                    // All handling runs on the view through run; while mRootVIew is null the reply
                    // is dropped without parsing or logging.
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$json")
                        // An empty decrypted body is handled like a missing status code. The
                        // contains test is a plain substring match, so "statusCode" appearing
                        // anywhere in the text lets parsing go ahead.
                        if (Util.isEmpty(json).not()) {
                            // a response without a status code means the session is gone
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                // return@run leaves only the run block, so this path also skips
                                // the trailing log line.
                                return@run
                            }
                            // The anonymous TypeToken keeps the full generic type so Gson fills
                            // data as a String.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(
                                json,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                            // Two levels decide the outcome: statusCode 200 with errno equal to
                            // API_SUCCESS shows success, 200 with any other errno shows the
                            // server's errmsg, and a statusCode of 500 shows the fixed
                            // server-error text whatever errno holds.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        // Reached on every path except the early return above.
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        // A throwable that wraps another is unwrapped one level, so throwException
                        // formats the underlying cause.
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        // The subscription is handed to BasePresenter through addSubscription instead of being
        // kept by this method.
        addSubscription(subscription)
    }

    override fun getMessageList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Paging reuses FaceListJson to carry uid, page and pageSize.
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(FaceListJson(
            uid = uid,
            page = page,
            pageSize = pageSize
        )))
        val subscription = model.getMessageList(uid,desData)
            .subscribe(
                {
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$json")
                        if (Util.isEmpty(json).not()) {
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                return@run
                            }
                            // Unlike the other two calls, data is a BaseList of MessageBean,
                            // passed to showMessageList without unwrapping.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<MessageBean>>>(
                                json,
                                object : TypeToken<BaseBean<BaseList<MessageBean>>>() {}.type
                            )
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showMessageList(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        addSubscription(subscription)
    }

    override fun deleteMessage(uid: Int, message_id: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only uid and message_id go into the request, and success reports bean.data through
        // showSuccess, as sendMessage does.
        val desData = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MessageDeleteJson(
            uid = uid,
            message_id = message_id
        )))
        val subscription = model.deleteMessage(uid,desData)
            .subscribe(
                {
                    mRootVIew?.run {
                        val json = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api","+++++++$json")
                        if (Util.isEmpty(json).not()) {
                            if (json.contains("statusCode").not()) {
                                lastLogin()
                                return@run
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(
                                json,
                                object : TypeToken<BaseBean<String>>() {}.type
                            )
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                        LogUtil.i("api",json)
                    }
                },
                {
                    mRootVIew?.run {
                        showError(throwException(it.cause ?: it))
                    }
                }
            )
        addSubscription(subscription)
    }
}
