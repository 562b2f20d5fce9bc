/*
 * Sends photo-related requests to the server through UploadPhotoModel and reports the outcome to
 * the attached UploadPhotoView.View. The three methods follow the same path. Each checks that a
 * view is attached, reads the stored DES key, serializes a request bean to JSON, DES-CBC encodes
 * it and passes uid plus the ciphertext to the model. The reply arrives as a hex string; it is
 * turned into bytes, decoded with the same key, parsed as BaseBean<String> and routed to a view
 * callback. The key is a local captured by the lambdas, so a reply is decoded with the key that
 * was read when its request was sent.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.json.AuthJson
import com.soltevel.coslock.bean.json.PhotoJson
import com.soltevel.coslock.bean.json.UploadPhotoJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.UploadPhotoModel
import com.soltevel.coslock.mvp.view.UploadPhotoView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.FileUtils
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.Disposable

class UploadPhotoPresenter : BasePresenter<UploadPhotoView.View>(), UploadPhotoView.Presenter {
    /**
     * Built on first access, which is the first request made through this presenter; later calls
     * reuse the same model instance.
     */
    val model: UploadPhotoModel by lazy {
        UploadPhotoModel()
    }

    /**
     * Sends the user's image URL in PhotoJson; a reply with statusCode 200 and errno equal to
     * API_SUCCESS calls upSuccess, and the reply's data is not used.
     */
    override fun uploadPhoto(uid: Int, imgUr: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(PhotoJson(uid, imgUr))
        val encode = DesCbcUtil.encode(key!!, json)
        // Replies are handled only while a view is attached: mRootVIew?.let skips all handling if
        // the view is null when the result or error arrives.
        val flowable: Disposable = model.uploadPhoto(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(key, bytes)
                        // Empty decoded text is treated like a reply without a status field, and
                        // the view is sent to lastLogin.
                        if (!Util.isEmpty(data)) {
                            LogUtil.i("api", "data = $data")
                            // The raw text is scanned for the substring statusCode before any JSON
                            // parsing; if it is missing, lastLogin is called and return@let leaves
                            // only the lambda, so nothing below runs.
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            // The anonymous TypeToken subclass keeps the generic argument String,
                            // which erasure would otherwise drop, so Gson can build
                            // BaseBean<String>.
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            // There are two levels of status, and errno is checked only when
                            // statusCode is 200. For example, statusCode 200 with an errno other
                            // than API_SUCCESS shows errmsg, while statusCode 500 shows the fixed
                            // server-error text whatever errno holds.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.upSuccess()
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器错误")
                            }
                        } else {
                            view.lastLogin()
                        }
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        // Errors go to showError through throwException, which gets the cause when there is one
        // and the error itself otherwise; the Disposable is then handed to BasePresenter through
        // addSubscription.
        addSubscription(flowable)
    }

    /**
     * Same flow as uploadPhoto with an AuthJson body of uid and face_img_url; success calls
     * authSuccess.
     */
    override fun getAuthInfo(uid: Int, face_img_url: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(AuthJson(uid, face_img_url))
        val encode = DesCbcUtil.encode(key!!, json)
        val flowable: Disposable = model.getAuthInfo(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(key, bytes)
                        if (!Util.isEmpty(data)) {
                            LogUtil.i("api", "data = $data")
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.authSuccess()
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器错误")
                            }
                        } else {
                            view.lastLogin()
                        }
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        addSubscription(flowable)
    }

    /**
     * Same flow for a face image string wrapped in UploadPhotoJson; on success the reply's data
     * string is passed to showPhotoPath.
     */
    override fun uploadBase64(uid: Int, faceImg: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = GsonUtils.toJson(UploadPhotoJson(uid, faceImg))
        val encode = DesCbcUtil.encode(desKey!!, json)
        // Writes the encoded request text to json.txt through FileUtils before the request is
        // sent.
        FileUtils.writeTxtToFile(encode, "json.txt")
        val flowable: Disposable = model.uploadBase64(uid, encode)
                .subscribe({ result ->
                    mRootVIew?.let { view ->
                        val bytes = ByteTool.hexStringToBytes(result)
                        val data = DesCbcUtil.decode(desKey, bytes)
                        if (!Util.isEmpty(data)) {
                            LogUtil.i("api", "data = $data")
                            if (!data.contains("statusCode")) {
                                view.lastLogin()
                                return@let
                            }
                            val baseBean: BaseBean<String> = GsonUtils.fromJson(data,
                                    object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    view.showPhotoPath(baseBean.data)
                                } else {
                                    view.showError(baseBean.errmsg)
                                }
                            } else {
                                view.showError("服务器错误")
                            }
                        } else {
                            view.lastLogin()
                        }
                    }
                }, { error ->
                    mRootVIew?.let { view ->
                        view.showError(throwException(error.cause ?: error))
                    }
                })
        addSubscription(flowable)
    }
}
