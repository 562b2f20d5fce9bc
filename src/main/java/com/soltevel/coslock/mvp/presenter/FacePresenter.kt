/*
 * Runs the face-record operations for a lock app. Each public method turns a request object into
 * JSON with Gson, encrypts it with the DES key from UserPreference, and sends it through the
 * shared FaceModel together with the uid, then registers the resulting Disposable. Each reply
 * arrives as a hex string. The matching private handler turns it into bytes and decrypts it with
 * the key captured when the request was sent. It then checks the reply in a fixed order: empty or
 * missing "statusCode" goes to lastLogin, a non-200 statusCode shows a fixed message, a
 * non-success errno shows errmsg, and only then does typed data reach a view callback. Stream
 * errors go to small handlers that pass the throwable's cause, or the throwable itself, through
 * throwException to showError.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.json.AddFingerprintJson
import com.soltevel.coslock.bean.json.DecryptFaceStrJson
import com.soltevel.coslock.bean.json.DeleteFaceByBlueJson
import com.soltevel.coslock.bean.json.DeleteFaceByBlueNotifyJson
import com.soltevel.coslock.bean.json.DeleteFaceJson
import com.soltevel.coslock.bean.json.EmFaceJson
import com.soltevel.coslock.bean.json.FaceListJson
import com.soltevel.coslock.bean.json.FacePwdJson
import com.soltevel.coslock.bean.json.LockFaceListJson
import com.soltevel.coslock.bean.json.LockIdJson
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.UpdateFaceNoteJson
import com.soltevel.coslock.bean.json.UpdateLockFaceNoteJson
import com.soltevel.coslock.bean.json.UploadFaceJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.FaceModel
import com.soltevel.coslock.mvp.view.FaceView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

import java.net.HttpURLConnection

/**
 * Implements FaceView.Presenter on top of BasePresenter. The mRootVIew, checkViewAttached,
 * addSubscription and throwException members used below all come from that base class.
 */
class FacePresenter : BasePresenter<FaceView.View>(), FaceView.Presenter {

    /**
     * Created by lazy on first access, so the first request of any kind builds the one FaceModel
     * that every later request in this presenter shares.
     */
    val model: FaceModel by lazy { FaceModel() }

    /**
     * The uid is sent twice: once inside the encrypted UploadFaceJson with the image and note, and
     * once as a separate argument to model.uploadFace.
     */
    override fun uploadFace(uid: Int, faceImg: String, note: String) {

        // Runs before the key is read or anything is encrypted, so whatever checkViewAttached
        // enforces applies before a request body exists.
        checkViewAttached()

        // The key is read on every call rather than held in a field, so a key stored after this
        // presenter was created is used by the next request.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        // If getString yields null, the !! throws before anything is sent. Otherwise the
        // UploadFaceJson is turned into JSON and encrypted into the body string handed to the
        // model.
        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(UploadFaceJson(uid, faceImg, note))
        )

        // The success lambda closes over desKey, so the reply is decrypted with the same key that
        // encrypted this request, even if the stored key changes before the reply arrives.
        val disposable = model.uploadFace(uid, body)
            .subscribe(
                { s -> handleUploadFace(desKey, s) },
                { t ->
                    handleUploadFaceError(t)
                })

        // Registers the Disposable with the base presenter's addSubscription. Every request method
        // in this class ends with this step.
        addSubscription(disposable)
    }

    /**
     * Every handler below follows this reply pattern, with small changes: hex to bytes, DES
     * decrypt, then gate on emptiness, the "statusCode" marker, the HTTP status and errno, in that
     * order. Only the TypeToken and the view callback differ.
     */
    private fun handleUploadFace(desKey: String, s: String) {
        // A null view means the whole reply is skipped, including both log calls.
        if (mRootVIew != null) {
            // hexStringToBytes turns the server's hex text into the cipher bytes that
            // DesCbcUtil.decode expects. The request was made with DesCbcUtil.encode under the
            // same key, so the two calls must stay paired.
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            // A reply that decrypts to nothing is treated as a lost session and routed to
            // lastLogin, not showError.
            if (!Util.isEmpty(json)) {
                // This is a plain substring test, not a parse. Any decrypted text without the
                // literal "statusCode" goes to lastLogin, and the early return also skips the
                // closing log call.
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                // The anonymous TypeToken subclass keeps the String type argument available at
                // runtime, so Gson can fill BaseBean.data with the right type.
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                // The status is checked at two levels. statusCode must equal HTTP_OK (200) before
                // errno is read. For example, statusCode 500 shows the fixed message whatever
                // errno holds, while statusCode 200 with a non-success errno shows errmsg.
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    // A non-200 statusCode ignores the server's errmsg and shows this fixed text
                    // instead.
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                // An empty decrypt ends the same way as a missing marker: the view is sent to
                // lastLogin.
                mRootVIew?.lastLogin()
            }
            // Logs the decrypted text a second time. It is reached only when the "statusCode"
            // check did not return early.
            LogUtil.i("api", json)
        }
    }

    /**
     * Unwraps one level of cause. If t has a cause, that cause goes to throwException, otherwise t
     * itself does. For example, a RuntimeException wrapping an IOException passes on the
     * IOException.
     */
    private fun handleUploadFaceError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Changes the note of face record face_id for uid. The reply's String data goes to
     * showSuccess.
     */
    override fun updateFaceNote(uid: Int, face_id: Int, note: String) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(UpdateFaceNoteJson(uid, face_id, note))
        )

        // The reply lambda captures the same desKey value that encrypted this body.
        val disposable = model.updateFaceNote(uid, body)
            .subscribe(
                { s -> handleUpdateFaceNote(desKey, s) },
                { t ->
                    handleUpdateFaceNoteError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Same decrypt-and-gate sequence as handleUploadFace, ending in showSuccess with the String
     * data.
     */
    private fun handleUpdateFaceNote(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            // Logs with a prefix before any check, so replies rejected below still show up in the
            // log.
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    /**
     * Stream errors from updateFaceNote reach showError through the same one-level cause
     * unwrapping.
     */
    private fun handleUpdateFaceNoteError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Requests one page of the user's face records. page and pageSize exist only inside the
     * encrypted FaceListJson; the model call itself receives just uid and the body.
     */
    override fun faceList(uid: Int, page: Int, pageSize: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(FaceListJson(uid, page, pageSize))
        )

        val disposable = model.faceList(uid, body)
            .subscribe(
                { s -> handleFaceList(desKey, s) },
                { t ->
                    handleFaceListError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Parses data as BaseList<FaceBean> and hands it to showFaceList. handleLockFaceList uses the
     * same callback, so the view gets no sign of which request produced a list.
     */
    private fun handleFaceList(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                // The nested TypeToken lets Gson build FaceBean elements inside BaseList instead
                // of generic maps.
                val head = GsonUtils.fromJson<BaseBean<BaseList<FaceBean>>>(
                    json,
                    object : TypeToken<BaseBean<BaseList<FaceBean>>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showFaceList(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleFaceListError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * The seven-argument form goes through the eight-argument form with is_lora_send set to 0,
     * which then adds isGateWay 0. For example, emFace(1, 2, 0, 3, note, s, e) ends as the
     * nine-argument call with 0, 0 at the end.
     */
    fun emFace(uid: Int, lock_id: Int, isLocal: Int, face_id: Int, note: String, start_time: String, end_time: String) {
        emFace(uid, lock_id, isLocal, face_id, note, start_time, end_time, 0, 0)
    }

    /**
     * The eight-argument form passes is_lora_send through unchanged and fixes isGateWay at 0.
     */
    fun emFace(
        uid: Int,
        lock_id: Int,
        isLocal: Int,
        face_id: Int,
        note: String,
        start_time: String,
        end_time: String,
        is_lora_send: Int
    ) {
        emFace(
            uid,
            lock_id,
            isLocal,
            face_id,
            note,
            start_time,
            end_time,
            is_lora_send,
            0
        )
    }

    /**
     * The only emFace overload that builds a request. All nine values go into EmFaceJson in
     * parameter order.
     */
    override fun emFace(
        uid: Int,
        lock_id: Int,
        isLocal: Int,
        face_id: Int,
        note: String,
        start_time: String,
        end_time: String,
        is_lora_send: Int,
        isGateWay: Int
    ) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(EmFaceJson(uid, lock_id, isLocal, face_id, note, start_time, end_time, is_lora_send, isGateWay))
        )

        // The handler chosen here fixes how the reply is parsed. Pointing this request at another
        // handler would read its reply with a different TypeToken.
        val disposable = model.emFace(uid, body)
            .subscribe(
                { s -> handleEmFace(desKey, s) },
                { t ->
                    handleEmFaceError(t)
                })

        addSubscription(disposable)
    }

    /**
     * On success, this handler reads head.data.id from the FacePwdJson payload and passes only
     * that id to showAddFaceId.
     */
    private fun handleEmFace(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                // The TypeToken names FacePwdJson as the data type, the same class used as a
                // request body elsewhere in this presenter.
                val head = GsonUtils.fromJson<BaseBean<FacePwdJson>>(
                    json,
                    object : TypeToken<BaseBean<FacePwdJson>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showAddFaceId(head.data.id)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleEmFaceError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * isFirst is sent inside LockIdJson and is also handed to the reply handler, where it decides
     * how the data field is parsed.
     */
    override fun syncAllFace(uid: Int, lock_id: Int, isFirst: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LockIdJson(uid, lock_id, isFirst))
        )

        // The lambda captures isFirst, so the reply is parsed according to the value sent with
        // this same request.
        val disposable = model.syncAllFace(uid, body)
            .subscribe(
                { s -> handleSyncAllFace(desKey, isFirst, s) },
                { t ->
                    handleSyncAllFaceError(t)
                })

        addSubscription(disposable)
    }

    /**
     * With isFirst == 1, data is expected as a String for showFaceBleBean. Any other value, for
     * example 0, expects a List<FaceBleBean> for showBleInfoList. The choice comes from the
     * request argument, not from the reply content.
     */
    private fun handleSyncAllFace(desKey: String, isFirst: Int, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                // The test compares against exactly 1. Values such as 2 or -1 take the list
                // branch.
                if (isFirst == 1) {
                    var head = GsonUtils.fromJson<BaseBean<String>>(
                        json,
                        object : TypeToken<BaseBean<String>>() {}.type
                    )
                    if (head.statusCode == HttpURLConnection.HTTP_OK) {
                        if (head.errno == StatusCode.API_SUCCESS) {
                            // The String data goes straight to showFaceBleBean without further
                            // parsing here.
                            mRootVIew?.showFaceBleBean(head.data)
                        } else {
                            mRootVIew?.showError(head.errmsg)
                        }
                    } else {
                        mRootVIew?.showError("服务器出错！")
                    }
                } else {
                    // The second branch runs the same status checks, but Gson builds a list of
                    // FaceBleBean and the whole list goes to showBleInfoList.
                    var head = GsonUtils.fromJson<BaseBean<List<FaceBleBean>>>(
                        json,
                        object : TypeToken<BaseBean<List<FaceBleBean>>>() {}.type
                    )
                    if (head.statusCode == HttpURLConnection.HTTP_OK) {
                        if (head.errno == StatusCode.API_SUCCESS) {
                            mRootVIew?.showBleInfoList(head.data)
                        } else {
                            mRootVIew?.showError(head.errmsg)
                        }
                    } else {
                        mRootVIew?.showError("服务器出错！")
                    }
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleSyncAllFaceError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Sends LockIdJson with its third value fixed at 0. The reply's String data goes to
     * showSuccess.
     */
    override fun syncAllNotify(uid: Int, lock_id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LockIdJson(uid, lock_id, 0))
        )

        val disposable = model.syncAllNotify(uid, body)
            .subscribe(
                { s -> handleSyncAllNotify(desKey, s) },
                { t ->
                    handleSyncAllNotifyError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Same gating as the other String-typed handlers. Nothing here depends on isFirst.
     */
    private fun handleSyncAllNotify(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                var head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleSyncAllNotifyError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Builds the same EmFaceJson as emFace with is_lora_send and isGateWay set to 0. It sends it
     * through model.emFaceByBle and uses its own reply handler.
     */
    override fun emFaceByBle(
        uid: Int,
        lock_id: Int,
        isLocal: Int,
        face_id: Int,
        note: String,
        start_time: String,
        end_time: String
    ) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(EmFaceJson(uid, lock_id, isLocal, face_id, note, start_time, end_time, 0, 0))
        )

        val disposable = model.emFaceByBle(uid, body)
            .subscribe(
                { s -> handleEmFaceByBle(desKey, s) },
                { t ->
                    handleEmFaceByBleError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Only failures reach the view here. With statusCode 200 and a success errno, no view method
     * is called, and the parsed FaceBleBean is used only through the logs.
     */
    private fun handleEmFaceByBle(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<FaceBleBean>>(
                    json,
                    object : TypeToken<BaseBean<FaceBleBean>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    // The test is inverted compared with the other handlers: only a non-success
                    // errno produces a view call.
                    if (head.errno != StatusCode.API_SUCCESS) {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    /**
     * Stream errors still reach showError, even though successful replies from handleEmFaceByBle
     * reach no view method.
     */
    private fun handleEmFaceByBleError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Same request shape as syncAllNotify (LockIdJson with 0), sent to a different model call.
     */
    override fun emFaceByBleNotify(uid: Int, lock_id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LockIdJson(uid, lock_id, 0))
        )

        val disposable = model.emFaceByBleNotify(uid, body)
            .subscribe(
                { s -> handleEmFaceByBleNotify(desKey, s) },
                { t ->
                    handleEmFaceByBleNotifyError(t)
                })

        addSubscription(disposable)
    }

    /**
     * On success, the String data goes to showSuccess. As elsewhere, the early lastLogin return
     * skips the trailing log.
     */
    private fun handleEmFaceByBleNotify(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                var head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleEmFaceByBleNotifyError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Works like faceList, but manage_id is added inside LockFaceListJson.
     */
    override fun lockFaceList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(LockFaceListJson(uid, manage_id, page, pageSize))
        )

        val disposable = model.lockFaceList(uid, body)
            .subscribe(
                { s -> handleLockFaceList(desKey, s) },
                { t ->
                    handleLockFaceListError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Fills the same showFaceList callback as handleFaceList, from the same
     * BaseBean<BaseList<FaceBean>> shape.
     */
    private fun handleLockFaceList(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<BaseList<FaceBean>>>(
                    json,
                    object : TypeToken<BaseBean<BaseList<FaceBean>>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showFaceList(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleLockFaceListError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * UpdateLockFaceNoteJson carries uid, face_id and note. The reply's String data goes to
     * showSuccess.
     */
    override fun updateLockFaceNote(uid: Int, face_id: Int, note: String) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(UpdateLockFaceNoteJson(uid, face_id, note))
        )

        val disposable = model.updateLockFaceNote(uid, body)
            .subscribe(
                { s -> handleUpdateLockFaceNote(desKey, s) },
                { t ->
                    handleUpdateLockFaceNoteError(t)
                })

        addSubscription(disposable)
    }

    private fun handleUpdateLockFaceNote(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleUpdateLockFaceNoteError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Sends DeleteFaceJson(uid, id), the same body deleteFace builds, but through
     * model.deleteEmFace.
     */
    override fun deleteEmFace(uid: Int, id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeleteFaceJson(uid, id))
        )

        val disposable = model.deleteEmFace(uid, body)
            .subscribe(
                { s -> handleDeleteEmFace(desKey, s) },
                { t ->
                    handleDeleteEmFaceError(t)
                })

        addSubscription(disposable)
    }

    /**
     * On success, showSuccess receives the reply's data string.
     */
    private fun handleDeleteEmFace(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteEmFaceError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Reuses UpdateLockFaceNoteJson with a blank note to carry face_id. The body has the same
     * shape as a note update and differs only in the model call.
     */
    override fun deleteEmFaceByGateway(uid: Int, face_id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(UpdateLockFaceNoteJson(uid, face_id, ""))
        )

        val disposable = model.deleteEmFaceByGateway(uid, body)
            .subscribe(
                { s -> handleDeleteEmFaceByGateway(desKey, s) },
                { t ->
                    handleDeleteEmFaceByGatewayError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Same String-typed gating; success goes to showSuccess.
     */
    private fun handleDeleteEmFaceByGateway(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteEmFaceByGatewayError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Same DeleteFaceJson body as deleteEmFace, sent through model.deleteFace.
     */
    override fun deleteFace(uid: Int, id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeleteFaceJson(uid, id))
        )

        val disposable = model.deleteFace(uid, body)
            .subscribe(
                { s -> handleDeleteFace(desKey, s) },
                { t ->
                    handleDeleteFaceError(t)
                })

        addSubscription(disposable)
    }

    private fun handleDeleteFace(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteFaceError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * The parameter order differs from the AddFingerprintJson constructor call, which passes uid,
     * mac_id, start_time, end_time, manage_id, note. Reordering either side changes which field
     * each Int lands in.
     */
    override fun addFaceByBlue(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int, note: String) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(AddFingerprintJson(uid, mac_id, start_time, end_time, manage_id, note))
        )

        val disposable = model.addFaceByBlue(uid, body)
            .subscribe(
                { s -> handleAddFaceByBlue(desKey, s) },
                { t ->
                    handleAddFaceByBlueError(t)
                })

        addSubscription(disposable)
    }

    /**
     * On success, passes head.data.sendLockData from the BaseData<LockInfo> wrapper to addFace.
     * The rest of the wrapper is not used.
     */
    private fun handleAddFaceByBlue(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(
                    json,
                    object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.addFace(head.data.sendLockData)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleAddFaceByBlueError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * str is sent inside DecryptFaceStrJson together with mac_id. The server's String result goes
     * to showDecryptResult.
     */
    override fun decryptFaceStr(uid: Int, mac_id: String, str: String) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DecryptFaceStrJson(uid, mac_id, str))
        )

        val disposable = model.decryptFaceStr(uid, body)
            .subscribe(
                { s -> handleDecryptFaceStr(desKey, s) },
                { t ->
                    handleDecryptFaceStrError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Same gating; on success the String data goes to showDecryptResult.
     */
    private fun handleDecryptFaceStr(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showDecryptResult(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDecryptFaceStrError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * The delete is sent as DeleteFaceByBlueJson, which carries mac_id and face_id.
     */
    override fun deleteFaceByBlue(uid: Int, mac_id: String, face_id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeleteFaceByBlueJson(uid, mac_id, face_id))
        )

        val disposable = model.deleteFaceByBlue(uid, body)
            .subscribe(
                { s -> handleDeleteFaceByBlue(desKey, s) },
                { t ->
                    handleDeleteFaceByBlueError(t)
                })

        addSubscription(disposable)
    }

    /**
     * The success path matches handleAddFaceByBlue: sendLockData goes to addFace. The view's
     * addFace therefore receives data for deletions as well as additions.
     */
    private fun handleDeleteFaceByBlue(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(
                    json,
                    object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.addFace(head.data.sendLockData)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteFaceByBlueError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * action is passed unchanged inside DeleteFaceByBlueNotifyJson. This method does not check its
     * value.
     */
    override fun deleteFaceByBlueNotify(uid: Int, face_id: Int, action: String) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(DeleteFaceByBlueNotifyJson(uid, face_id, action))
        )

        val disposable = model.deleteFaceByBlueNotify(uid, body)
            .subscribe(
                { s -> handleDeleteFaceByBlueNotify(desKey, s) },
                { t ->
                    handleDeleteFaceByBlueNotifyError(t)
                })

        addSubscription(disposable)
    }

    /**
     * On success only notifySuccess is called. The String data is parsed but not passed on.
     */
    private fun handleDeleteFaceByBlueNotify(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        // notifySuccess takes no argument, so head.data is dropped here.
                        mRootVIew?.notifySuccess()
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteFaceByBlueNotifyError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * The body is FacePwdJson(uid, id), the same shape that addFacePwd and deleteFacePwd send.
     */
    override fun deleteFaceByGateWay(uid: Int, id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(FacePwdJson(uid, id))
        )

        val disposable = model.deleteFaceByGateWay(uid, body)
            .subscribe(
                { s -> handleDeleteFaceByGateWay(desKey, s) },
                { t ->
                    handleDeleteFaceByGateWayError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Same String-typed gating, with showSuccess on success.
     */
    private fun handleDeleteFaceByGateWay(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<String>>(
                    json,
                    object : TypeToken<BaseBean<String>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.showSuccess(head.data)
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleDeleteFaceByGateWayError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Sends FacePwdJson(uid, id) through model.addFacePwd. Its reply carries a single LockInfo.
     */
    override fun addFacePwd(uid: Int, id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(FacePwdJson(uid, id))
        )

        val disposable = model.addFacePwd(uid, body)
            .subscribe(
                { s -> handleAddFacePwd(desKey, s) },
                { t ->
                    handleAddFacePwdError(t)
                })

        addSubscription(disposable)
    }

    /**
     * The single LockInfo in data is wrapped with listOf, so addOrDeletePwd always receives a
     * one-element list from this path.
     */
    private fun handleAddFacePwd(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<LockInfo>>(
                    json,
                    object : TypeToken<BaseBean<LockInfo>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.addOrDeletePwd(listOf(head.data))
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    private fun handleAddFacePwdError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }

    /**
     * Same body as addFacePwd; only the model call and the handler differ.
     */
    override fun deleteFacePwd(uid: Int, id: Int) {

        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")

        val body = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(FacePwdJson(uid, id))
        )

        val disposable = model.deleteFacePwd(uid, body)
            .subscribe(
                { s -> handleDeleteFacePwd(desKey, s) },
                { t ->
                    handleDeleteFacePwdError(t)
                })

        addSubscription(disposable)
    }

    /**
     * Shares the addOrDeletePwd callback with handleAddFacePwd, again as a one-element list, so
     * the view handles adding and deleting the same way.
     */
    private fun handleDeleteFacePwd(desKey: String, s: String) {
        if (mRootVIew != null) {
            val json =
                DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(s))
            LogUtil.i("api", "+++++++$json")
            if (!Util.isEmpty(json)) {
                if (!json.contains("statusCode")) {
                    mRootVIew?.lastLogin()
                    return
                }
                val head = GsonUtils.fromJson<BaseBean<LockInfo>>(
                    json,
                    object : TypeToken<BaseBean<LockInfo>>() {}.type
                )
                if (head.statusCode == HttpURLConnection.HTTP_OK) {
                    if (head.errno == StatusCode.API_SUCCESS) {
                        mRootVIew?.addOrDeletePwd(listOf(head.data))
                    } else {
                        mRootVIew?.showError(head.errmsg)
                    }
                } else {
                    mRootVIew?.showError("服务器出错！")
                }
            } else {
                mRootVIew?.lastLogin()
            }
            LogUtil.i("api", json)
        }
    }

    /**
     * Like the other error handlers, this passes t.cause if present, otherwise t, through
     * throwException to showError.
     */
    private fun handleDeleteFacePwdError(t: Throwable) {
        mRootVIew?.showError(throwException(t.cause ?: t))
    }
}
