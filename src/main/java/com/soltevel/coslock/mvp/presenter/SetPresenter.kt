/*
 * Drives a lock settings screen: each public method builds a request, sends it through SetModel
 * and passes the reply to the attached view. Every method except uploadLockData serializes its
 * arguments to JSON and encrypts them with DesCbcUtil under the DES key from UserPreference. The
 * hex-encoded reply is decrypted with that same key before Gson parses it into a BaseBean. A
 * decrypted reply that is empty or lacks "statusCode" makes the view call lastLogin; status 200
 * with errno equal to StatusCode.API_SUCCESS delivers the data, and anything else shows an error.
 * Every subscription goes to addSubscription from BasePresenter.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.bean.json.LockInfoJson
import com.soltevel.coslock.bean.json.PassagewayJson
import com.soltevel.coslock.bean.json.SetCallBackJson
import com.soltevel.coslock.bean.json.SetLoraJson
import com.soltevel.coslock.bean.json.SetVolumeJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.SetModel
import com.soltevel.coslock.mvp.view.SetView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

/**
 * Implements SetView.Presenter on top of BasePresenter, which supplies mRootVIew,
 * checkViewAttached, throwException and addSubscription used by every method below.
 */
class SetPresenter : BasePresenter<SetView.View>(), SetView.Presenter {
    /**
     * Created on first access and then reused by every request this presenter sends.
     */
    val model: SetModel by lazy {
        SetModel()
    }

    //设备信息
    override fun lockInfo(uid: Int, manage_id: Int) {
        // Called first in every method, before the key is read or a request is built; what it does
        // when no view is attached is defined in BasePresenter.
        checkViewAttached()
        // The key is read once per call and captured by the subscribe lambda, so the reply is
        // decrypted with the same key that encrypted the request even if the preference changes in
        // between. If getString returns null, the !! below throws before any request is sent.
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The request body is LockInfoJson(uid, manage_id) as JSON, encrypted; the model receives
        // uid separately alongside this ciphertext.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(LockInfoJson(uid, manage_id)))

        // The success lambda handles the decrypted protocol, and the error lambda handles
        // transport or stream failures.
        val sub = model.lockInfo(uid, encode)
            .subscribe({
                // The reply can arrive after the view is gone; this check then drops it without
                // decrypting or logging anything.
                if (mRootVIew != null) {
                    // The reply body is a hex string; it is turned into bytes and decrypted, and
                    // the resulting plaintext is what every check below tests.
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        // The branch is empty on purpose. Only text that contains the substring
                        // "statusCode" goes on to parsing. It is a plain substring test, so it
                        // matches anywhere in the text, not only as a JSON key.
                        if (resule.contains("statusCode")) {
                        } else {
                            // A non-empty reply without that marker is treated like an empty one:
                            // lastLogin is called, and the return skips parsing and the closing
                            // log line.
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        // The anonymous TypeToken subclass keeps the generic argument Device at
                        // runtime; without it, Gson would see only the erased BaseBean type.
                        val result = GsonUtils.fromJson<BaseBean<Device>>(
                            resule,
                            object : TypeToken<BaseBean<Device>>() {}.type
                        )
                        // Both fields must agree. Status 200 with API_SUCCESS reaches showSet;
                        // status 200 with any other errno shows the server's errmsg.
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                mRootVIew?.showSet(result.data)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            // A status other than 200 ignores errmsg and shows this fixed "server
                            // error" text instead.
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        // An empty decryption result takes the same lastLogin path as a reply
                        // without the marker.
                        mRootVIew?.lastLogin()
                    }
                    // Runs after every branch except the early return above, so a parsed reply is
                    // logged twice.
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    // Passes the wrapped cause when there is one, so throwException sees the
                    // underlying failure; with no cause, the error itself is used. It is shown
                    // only while a view is attached.
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        // Registers the subscription with the base presenter; nothing in this class disposes of it
        // directly.
        addSubscription(sub)
    }

    //锁设置
    override fun lockSet(uid: Int, mac_id: String) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Reuses PassagewayJson with the value fixed at 0, so only uid and mac_id vary in this
        // request.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, 0)))

        val sub = model.lockSet(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {
                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        // Setting replies decode to a list of LockInfo; this type is shared by
                        // lockSet and the six setting methods that call showDta.
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // The tag 6 and the value 0 match the fixed request. The other
                                // setting methods pass 1, 2, 3, 4, 5 and 7 with their own value,
                                // so each call that reaches showDta carries a different tag.
                                mRootVIew?.showDta(result.data, 6, 0)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //   上传所有的数据
    override fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String) {
        checkViewAttached()
        // This call skips encryption entirely: syncData and the IDs go to the model as given, and
        // the reply is checked as plain text.
        val sub = model.uploadLockData(uid, mac_id, lock_id, syncData)
            .subscribe({
                // Success requires the raw reply to equal this exact string, character for
                // character. Equivalent JSON with different spacing or key order, or any other
                // body, calls no view method, and no error is shown.
                if (mRootVIew != null && it == "{\"code\":0,\"msg\":\"ok!\"}") {
                    // Passes an empty message, because this reply carries no data for the view.
                    mRootVIew?.showSuccess("")
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }


    //通道
    override fun passageway(uid: Int, mac_id: String, value: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // The requested value goes into the encrypted body and is also captured for the view
        // callback below.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, value)))

        val sub = model.passageway(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {
                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // The view gets the requested value, not one read from the reply,
                                // together with the returned LockInfo list and tag 1.
                                mRootVIew?.showDta(result.data, 1, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //多重认证
    override fun doubleAuth(uid: Int, mac_id: String, value: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Same request shape as passageway; only the model call and the tag given to showDta
        // differ.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, value)))

        val sub = model.doubleAuth(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {

                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Tag 2 plus the value sent in the request. If the server rejects
                                // the request, the view sees errmsg and no showDta call happens.
                                mRootVIew?.showDta(result.data, 2, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //防吓门
    override fun preventOpen(uid: Int, mac_id: String, value: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Same PassagewayJson body; the model's preventOpen endpoint receives it.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, value)))

        val sub = model.preventOpen(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {

                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Tag 3 with the requested value lets the view apply this reply to
                                // the right control.
                                mRootVIew?.showDta(result.data, 3, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //模块卡加密
    override fun cardEncryption(uid: Int, mac_id: String, value: Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Uses the same uid, mac_id and value shape as the other switch settings.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, value)))


        val sub = model.cardEncryption(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {

                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Tag 4 with the requested value; the LockInfo list comes straight
                                // from result.data.
                                mRootVIew?.showDta(result.data, 4, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //感应音量
    override fun setVolume(uid: Int, mac_id: String, i: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Uses SetVolumeJson instead of PassagewayJson, with the level passed in as i.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(SetVolumeJson(uid, mac_id, i)))

        val sub = model.setVolume(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {

                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Tag 5 paired with i, the level that was sent, not a level read
                                // from the reply.
                                mRootVIew?.showDta(result.data, 5, i)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }
    //修改方向
    override fun setDirection(uid: Int, mac_id: String, value: Int) {
        checkViewAttached()

        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // Same PassagewayJson body as the switch settings, sent through the model's setDirection
        // call.
        val encode = DesCbcUtil.encode(desKey!!, GsonUtils.toJson(PassagewayJson(uid, mac_id, value)))

        val sub = model.setDirection(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {

                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        val result = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(
                            resule,
                            object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Tag 7 with the requested value; a lockSet reply is the only
                                // other one that reaches showDta with a tag above 5.
                                mRootVIew?.showDta(result.data, 7, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    //设置回调
    override fun setCallBack(
        uid: Int,
        mac_id: String,
        setType: Int,
        i: Int,
        value: Int
    ) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        // SetCallBackJson carries all five arguments, so the encrypted body includes setType, i
        // and value along with the IDs.
        val encode = DesCbcUtil.encode(
            desKey!!,
            GsonUtils.toJson(SetCallBackJson(uid, mac_id, setType, i, value))
        )

        val sub = model.setCallBack(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {
                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        // The reply's data is parsed as a String but is not used later; success is
                        // decided only by statusCode and errno.
                        val result = GsonUtils.fromJson<BaseBean<String>>(
                            resule,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Echoes the three request arguments back to the view, so the
                                // callback reflects what was asked for, not what the server
                                // returned.
                                mRootVIew?.callback(setType, i, value)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }

    /**
     * Sends lock_id and lora_id in SetLoraJson through the same encrypt, decrypt and check path as
     * the other methods, with a different success outcome below.
     */
    override fun setLora(uid: Int, lock_id: Int, lora_id: String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY, "")
        val encode =
            DesCbcUtil.encode(desKey!!, GsonUtils.toJson(SetLoraJson(uid, lock_id, lora_id)))

        val sub = model.setLora(uid, encode)
            .subscribe({
                if (mRootVIew != null) {
                    val resule = DesCbcUtil.decode(desKey, ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++" + resule)
                    if (!Util.isEmpty(resule)) {
                        if (resule.contains("statusCode")) {
                        } else {
                            mRootVIew?.lastLogin()
                            return@subscribe
                        }
                        // Parsed as BaseBean<String> because the success branch forwards the data
                        // string itself.
                        val result = GsonUtils.fromJson<BaseBean<String>>(
                            resule,
                            object : TypeToken<BaseBean<String>>() {}.type
                        )
                        if (result.statusCode == 200) {
                            if (result.errno == StatusCode.API_SUCCESS) {
                                // Unlike uploadLockData, which passes an empty message, this
                                // passes the server's data string to showSuccess; that string may
                                // be null if the reply omits the field.
                                mRootVIew?.showSuccess(result.data)
                            } else {
                                mRootVIew?.showError(result.errmsg)
                            }
                        } else {
                            mRootVIew?.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew?.lastLogin()
                    }
                    LogUtil.i("api", resule)
                }
            }, {
                if (mRootVIew != null) {
                    mRootVIew?.showError(this@SetPresenter.throwException(it.cause ?: it))
                }
            })
        addSubscription(sub)
    }
}
