/*
 * Drives the CPU-card screens. Each public method builds a JSON request object, encodes it with
 * DesCbcUtil under the DES_KEY read from UserPreference, and passes the uid and encoded text to
 * CpuModel. The hex-string reply is turned back into bytes and decoded with the same key, then
 * checked in a fixed order: empty text or text without "statusCode" sends the view to lastLogin, a
 * statusCode other than 200 shows a fixed message, an errno other than StatusCode.API_SUCCESS
 * shows errmsg, and only then is the data handed to the view.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.CodeHolder
import com.soltevel.coslock.bean.CpuCardBean
import com.soltevel.coslock.bean.json.AddCupCardJson
import com.soltevel.coslock.bean.json.DeleteCardJson
import com.soltevel.coslock.bean.json.GetCodeJosn
import com.soltevel.coslock.bean.json.GetCpuCardList
import com.soltevel.coslock.bean.json.GetCupDataJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.CpuModel
import com.soltevel.coslock.mvp.view.CpuView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class CpuPresenter: BasePresenter<CpuView.View>(), CpuView.Presenter {
    /**
     * Created on first access, so whichever request method runs first builds the CpuModel and
     * later calls reuse that instance.
     */
    val model : CpuModel by lazy {
        CpuModel()
    }

    override fun getCpuData(uid: Int, macIds: String) {
        // Called before the key is read or any request is built, as in every request method here.
        checkViewAttached()
        // The same key both encodes the request and decodes the reply; key!! throws if getString
        // returns null, before any request is sent.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(GetCupDataJson(uid, macIds)))
        // The first lambda receives the reply as a hex string; the second receives any error from
        // the request.
        val subscribe  = model.getCpuData(uid, json)
                .subscribe({ s ->
                        mRootVIew?.let {
                            // Hex text becomes bytes before decoding; for example "0aff" becomes
                            // the two bytes 0x0a and 0xff.
                            var j = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                            // The response carries lock keys, so its content is not logged
                            if (!Util.isEmpty(j)){
                                // A decoded reply without the literal substring "statusCode" is
                                // handled like an expired login; return@let leaves only the let
                                // block, so nothing below it in the block runs.
                                if (!j.contains("statusCode")){
                                    it.lastLogin()
                                    return@let
                                }
                                // The anonymous TypeToken keeps the generic List<String> type at
                                // runtime so Gson can build the nested data list.
                                val bean = GsonUtils.fromJson<BaseBean<List<String>>>(j, object : TypeToken<BaseBean<List<String>>>() {}.type)
                                // statusCode is checked before errno, so a reply with statusCode
                                // 500 shows the fixed message even when its errno equals
                                // API_SUCCESS.
                                if (bean.statusCode == 200) {
                                    if (bean.errno == StatusCode.API_SUCCESS) {
                                        it.showLockAesKeys(bean.data)
                                    } else {
                                        it.showError(bean.errmsg)
                                    }
                                } else {
                                    it.showError("服务器出错！")
                                }
                            }else{
                                // An empty decoded reply leads to lastLogin, the same outcome as a
                                // reply without "statusCode".
                                it.lastLogin()
                            }
                        }
                }) { e ->
            mRootVIew?.let {
                // Shows the text throwException builds from the throwable's cause when it has one,
                // otherwise from the throwable itself.
                it.showError(throwException(e.cause ?: e))
            }
        }

        addSubscription(subscribe)
    }

    /**
     * Same round trip as getCpuData with an AddCupCardJson body; the data string of a successful
     * reply goes to showSuccess.
     */
    override fun addCpuCard(uid: Int, card_num: String, lockNum: Int, time: String, is_check: Int, nickname: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddCupCardJson(uid, card_num, lockNum, time, is_check, nickname)))
        val subscribe = model.addCpuCard(uid, json).subscribe({ result ->
            mRootVIew?.let {
                val j = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(result))
                LogUtil.i("api", "+++++++$j")
                if (!Util.isEmpty(j)){
                    if (!j.contains("statusCode")){
                        it.lastLogin()
                        return@let
                    }
                    val bean = GsonUtils.fromJson<BaseBean<String>>(j, object : TypeToken<BaseBean<String>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            it.showSuccess(bean.data)
                        } else {
                            it.showError(bean.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }else{
                    it.lastLogin()
                }
                // Runs only when the let block was not left early, so a reply without "statusCode"
                // is logged only by the earlier log call.
                LogUtil.i("api", j)
            }
        }) { e ->
            mRootVIew?.let {
                it.showError(throwException(e.cause ?: e))
            }
        }

        addSubscription(subscribe)
    }

    /**
     * Requests one page of cards; page and pageSize go into the encoded body unchanged, and the
     * decoded BaseList of CpuCardBean goes to showCardList.
     */
    override fun getCardList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(GetCpuCardList(uid, page, pageSize)))
        val subscribe = model.getCardList(uid, json).subscribe({ result ->
            mRootVIew?.let {
                // This json holds the decoded reply and shadows the outer json, which holds the
                // encoded request.
                val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(result))
                LogUtil.i("api", "+++++++$json")
                if (!Util.isEmpty(json)){
                    if (!json.contains("statusCode")){
                        it.lastLogin()
                        return@let
                    }
                    // The TypeToken spells out both generic levels so Gson can build the
                    // CpuCardBean items inside the BaseList.
                    val bean = GsonUtils.fromJson<BaseBean<BaseList<CpuCardBean>>>(json, object : TypeToken<BaseBean<BaseList<CpuCardBean>>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            it.showCardList(bean.data)
                        } else {
                            it.showError(bean.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }else{
                    it.lastLogin()
                }

                LogUtil.i("api", json)
            }
        }) { e ->
            mRootVIew?.let {
                it.showError(throwException(e.cause ?: e))
            }
        }

        addSubscription(subscribe)
    }

    /**
     * Deletes the card with the given id for uid; as in addCpuCard, the data string of a
     * successful reply is passed to showSuccess.
     */
    override fun deleteCard(uid: Int, id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, id)))
        val subscribe = model.deleteCard(uid, json).subscribe({ result ->
            mRootVIew?.let {
                val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(result))
                LogUtil.i("api", "+++++++$json")
                if (!Util.isEmpty(json)){
                    if (!json.contains("statusCode")){
                        it.lastLogin()
                        return@let
                    }
                    val bean = GsonUtils.fromJson<BaseBean<String>>(json, object : TypeToken<BaseBean<String>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            it.showSuccess(bean.data)
                        } else {
                            it.showError(bean.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }else{
                    it.lastLogin()
                }

                LogUtil.i("api", json)
            }
        }) { e ->
            mRootVIew?.let {
                it.showError(throwException(e.cause ?: e))
            }
        }

        addSubscription(subscribe)
    }

    /**
     * Asks for a code for the given time and is_check flag; the request is encoded and the reply
     * decoded exactly as in the other methods.
     */
    override fun getCode(uid: Int, time: String, is_check: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val json = DesCbcUtil.encode(key!!, GsonUtils.toJson(GetCodeJosn(uid, time, is_check)))
        val subscribe = model.getCode(uid, json).subscribe({ result ->
            mRootVIew?.let {
                val json = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(result))
                LogUtil.i("api", "+++++++$json")
                if (!Util.isEmpty(json)){
                    if (!json.contains("statusCode")){
                        it.lastLogin()
                        return@let
                    }
                    val bean = GsonUtils.fromJson<BaseBean<CodeHolder>>(json, object : TypeToken<BaseBean<CodeHolder>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            // The CodeHolder is not passed whole; its cpu_encryption_num and time
                            // fields go to showCode as two separate arguments.
                            it.showCode(bean.data.cpu_encryption_num, bean.data.time)
                        } else {
                            it.showError(bean.errmsg)
                        }
                    } else {
                        it.showError("服务器出错！")
                    }
                }else{
                    it.lastLogin()
                }

                LogUtil.i("api", json)
            }
        }) { e ->
            mRootVIew?.let {
                it.showError(throwException(e.cause ?: e))
            }
        }

        addSubscription(subscribe)
    }


}
