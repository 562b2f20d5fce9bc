/*
 * Handles real-name verification and the user's own profile for UploadIdCardView.View. Each method
 * builds a request bean, serialises it, encodes it with the DES key from UserPreference.DES_KEY
 * and passes it with the uid to UploadIdCardModel. The hex reply is decoded with the same key,
 * parsed into a BaseBean of the method's type and routed to one view callback, lastLogin or
 * showError. uploadAvatar is the only request that also sends a file, and it returns the fields
 * read from the card image. getIdCardInfo and getMyInfo read back stored data, while addIdCard and
 * addUserIdInfo both report through showSuccess, so the view cannot tell them apart by callback.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Base64

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.IdCardInfo
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.UserInfo1
import com.soltevel.coslock.bean.json.IdCardJson
import com.soltevel.coslock.bean.json.MyInfoJson
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.UploadAvatar
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UploadIdCardModel
import com.soltevel.coslock.mvp.view.UploadIdCardView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import java.io.File

/**
 * 实名认证Presenter：认证信息、个人信息、识别身份证、提交和删除认证
 */
class UploadIdCardPresnter : BasePresenter<UploadIdCardView.View>(), UploadIdCardView.Presenter {

    /**
     * Built lazily on the first request; the same UploadIdCardModel then serves every method here.
     */
    val model: UploadIdCardModel by lazy { UploadIdCardModel() }

    /**
     * 已保存的认证信息（姓名、证件号、人脸照片等）
     */
    override fun getIdCardInfo(uid: Int) {
        // Guards every request: nothing is encoded or sent unless BasePresenter reports an
        // attached view.
        checkViewAttached()
        // This key encodes the request and, captured by the reply lambda, decodes the answer. The
        // !! on the next line throws NullPointerException if getString gives null.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // OnlyUidJson carries the uid alone; deleteCard reuses the same bean.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val subscription = model.getIdCardInfo(uid, json)
            .subscribe({
                mRootVIew?.run {
                    // The reply is hex text, so it is turned into bytes before being decoded with
                    // the same desKey.
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    // An empty decoded reply is taken as a lost session and goes to lastLogin, not
                    // showError.
                    if (!Util.isEmpty(data)) {
                        // Text without the word statusCode is also treated as a lost session;
                        // return@run leaves the run block before any parse is attempted.
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The stored verification is parsed as UserInfo1, a different type from
                        // the UserInfo that getMyInfo parses.
                        val bean = GsonUtils.fromJson<BaseBean<UserInfo1>>(data, object : TypeToken<BaseBean<UserInfo1>>() {}.type)
                        // statusCode is checked before errno. For example, 200 with a failing
                        // errno shows the server's errmsg, while any other statusCode shows the
                        // fixed text below.
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                showIdCardInfo(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            // A fixed message meaning "server error" for any statusCode other than
                            // 200.
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    // A wrapped error is reported by its cause when one exists; throwException
                    // turns it into display text.
                    showError(throwException(it.cause ?: it))
                }
            })
        // Hands the subscription to BasePresenter so it is tracked after this method returns.
        addSubscription(subscription)
    }

    /**
     * 保存身份证信息；证件照以 Base64 文本提交
     */
    override fun addIdCard(uid: Int, phoneNumber: String, idCardImg: ByteArray, name: String, sex: String, nation: String, birthday: String, address: String, idNo: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // NO_WRAP keeps the output on one line inside the JSON string. Every 3 image bytes become
        // 4 characters, so a 30000-byte photo becomes 40000 characters before encryption.
        val img = Base64.encodeToString(idCardImg, Base64.NO_WRAP)
        // Here the phone number comes from the caller, unlike addUserIdInfo, which reads it from
        // UserPreference.MOBILE.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(IdCardJson(uid, phoneNumber, img, name, sex, nation, birthday, address, idNo)))
        val subscription = model.addIdCard(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // A String payload is enough because the server's only data on success is
                        // text for showSuccess.
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // The server's String is passed straight to showSuccess, the same
                                // callback addUserIdInfo uses.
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
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 个人信息，is_auth 表示是否已实名
     */
    override fun getMyInfo(uid: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // MyInfoJson is its own request bean, even though it is built from the uid alone like
        // OnlyUidJson.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(MyInfoJson(uid)))
        val subscription = model.getMyInfo(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // Parsed as UserInfo, not the UserInfo1 that getIdCardInfo uses.
                        val bean = GsonUtils.fromJson<BaseBean<UserInfo>>(data, object : TypeToken<BaseBean<UserInfo>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // showMyInfo receives the whole UserInfo; reading the verification
                                // flag from it is left to the view.
                                showMyInfo(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 实名认证：提交识别出的证件信息，手机号取当前登录的账号
     */
    override fun addUserIdInfo(uid: Int, name: String, sex: String, nation: String, birthday: String, address: String, idNo: String, idCardImg: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The !! throws NullPointerException if getString gives null, and an empty stored number
        // is sent as it is.
        val mobile = UserPreference.getString(UserPreference.MOBILE, "")!!
        // idCardImg is already text here, so it goes into IdCardJson without Base64 encoding, in
        // the same position where addIdCard puts its encoded image.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(IdCardJson(uid, mobile, idCardImg, name, sex, nation, birthday, address, idNo)))
        val subscription = model.addUserIdInfo(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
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
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 上传证件照，服务器识别后返回证件信息
     */
    override fun uploadAvatar(uid: Int, file: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only the uid is encoded into the JSON. The photo is passed as a File built from the
        // path, and the path is not checked before it is handed over.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(UploadAvatar(uid)))
        // The only request in this presenter that passes the model a File alongside the encoded
        // JSON.
        val subscription = model.uploadIdCard(uid, json, File(file))
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        // The reply is parsed as IdCardInfo, the fields the server read from the
                        // uploaded image.
                        val bean = GsonUtils.fromJson<BaseBean<IdCardInfo>>(data, object : TypeToken<BaseBean<IdCardInfo>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // uploadSuccess receives the parsed IdCardInfo; the presenter
                                // keeps no copy.
                                uploadSuccess(bean.data)
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }

    /**
     * 删除实名认证
     */
    override fun deleteCard(uid: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Deletion needs only the uid, sent in the same OnlyUidJson used by getIdCardInfo.
        val json = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val subscription = model.deleteCard(uid, json)
            .subscribe({
                mRootVIew?.run {
                    val data = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "data = $data")
                    if (!Util.isEmpty(data)) {
                        if (!data.contains("statusCode")) {
                            lastLogin()
                            return@run
                        }
                        val bean = GsonUtils.fromJson<BaseBean<String>>(data, object : TypeToken<BaseBean<String>>() {}.type)
                        if (bean.statusCode == 200) {
                            if (bean.errno == StatusCode.API_SUCCESS) {
                                // deleteSuccess takes no data, so the String in bean.data is
                                // dropped.
                                deleteSuccess()
                            } else {
                                showError(bean.errmsg)
                            }
                        } else {
                            showError("服务器出错！")
                        }
                    } else {
                        lastLogin()
                    }
                }
            }, {
                mRootVIew?.run {
                    showError(throwException(it.cause ?: it))
                }
            })
        addSubscription(subscription)
    }
}
