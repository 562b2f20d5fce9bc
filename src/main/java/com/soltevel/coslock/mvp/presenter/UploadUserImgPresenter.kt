/*
 * Sends face image and face comparison requests through UploadFaceImgModel and reports the results
 * to the attached UploadFaceImgView.View. Each method checks for the view and DES-CBC encodes a
 * JSON request bean with the stored DES key. It then hands uid plus the ciphertext to the model.
 * Replies are hex strings that are converted to bytes, decoded with the same key and parsed as
 * BaseBean<String>. All three success paths call showSuccess with the reply's data string, so the
 * callback itself does not say which request succeeded.
 */
package com.soltevel.coslock.mvp.presenter

import android.util.Log

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.FaceContrast2Json
import com.soltevel.coslock.bean.json.FaceContrastJson
import com.soltevel.coslock.bean.json.UploadUserImg
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UploadFaceImgModel
import com.soltevel.coslock.mvp.view.UploadFaceImgView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class UploadUserImgPresenter : BasePresenter<UploadFaceImgView.View>(), UploadFaceImgView.Presenter {
    /**
     * Created on first access and reused for every later request from this presenter.
     */
    val model: UploadFaceImgModel by lazy {
        UploadFaceImgModel()
    }

    /**
     * Wraps uid and bestImage in UploadUserImg and sends them encoded.
     */
    override fun uploadUserImg(uid: Int, bestImage: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(UploadUserImg(uid, bestImage))
        val encode = DesCbcUtil.encode(key!!, json)
        // Logs the request JSON before encryption; the bean is serialized a second time here
        // rather than reusing json.
        LogUtil.i("api", "json ====== ${GsonUtils.toJson(UploadUserImg(uid, bestImage))}")
        // If mRootVIew is null when the reply or error arrives, mRootVIew?.let drops it without
        // any view call.
        val disposable: Disposable = model.uploadUserImg(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(key, bytes)
                        if (!Util.isEmpty(data)) {
                            // Decoded text without the substring statusCode goes to lastLogin, and
                            // return@let skips both the parsing and the Log.i at the end of the
                            // lambda.
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken carries the full BaseBean<String> type past
                            // erasure so that Gson can fill data as a String.
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            // statusCode must be 200 before errno matters: 200 with API_SUCCESS
                            // calls showSuccess, 200 with any other errno shows errmsg, and any
                            // other statusCode shows the fixed server-error text.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showSuccess(baseBean.data)
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        // Runs after every branch above except the early return@let, so the
                        // decoded text is logged for success, error and empty replies.
                        Log.i("api", data)
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        // Errors are shown through throwException applied to the cause if present, otherwise to
        // the error itself; the Disposable is handed to BasePresenter through addSubscription.
        addSubscription(disposable)
    }

    /**
     * Sends phoneNumber and faceImg with uid in FaceContrastJson; reply handling matches
     * uploadUserImg, including the final log of the decoded text.
     */
    override fun faceContrast(uid: Int, phoneNumber: String, faceImg: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(FaceContrastJson(uid, phoneNumber, faceImg))
        val encode = DesCbcUtil.encode(key!!, json)
        LogUtil.i("api", "json ====== ${GsonUtils.toJson(FaceContrastJson(uid, phoneNumber, faceImg))}")
        val disposable: Disposable = model.faceContrast(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(key, bytes)
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showSuccess(baseBean.data)
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        Log.i("api", data)
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Packs uid and the nine string fields into FaceContrast2Json in the same order as the
     * parameters. Unlike the other two methods, it does not log the request JSON.
     */
    override fun faceContrast2(uid: Int, faceImg: String, idCardImg: String, mobile: String, userName: String, nation: String, idNo: String, sex: String, birthday: String, address: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(FaceContrast2Json(uid, faceImg, idCardImg, mobile,
                userName, nation, idNo, sex, birthday, address))
        val encode = DesCbcUtil.encode(key!!, json)
        val disposable: Disposable = model.faceContrast2(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(key, bytes)
                        if (!Util.isEmpty(data)) {
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showSuccess(baseBean.data)
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器出错！")
                            }
                        } else {
                            view.lastLogin()
                        }
                        // Logged on every path that reaches the end of the lambda, just as in the
                        // other two methods.
                        Log.i("api", data)
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        addSubscription(disposable)
    }
}
