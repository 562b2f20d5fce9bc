/*
 * Runs the store profile screen's two server calls: loading the store's details and saving edits
 * to them. Each method turns a request object into JSON, encodes it with the DES key read from
 * UserPreference when the presenter is built, and passes it to StoreInformationModel. The reply
 * string is hex-parsed, decoded with the same key and routed to a StoreInformationView.View
 * callback. A decoded reply that is empty or lacks the text statusCode goes to lastLogin, and
 * stream errors are unwrapped to their cause before throwException formats them.
 */
package com.soltevel.coslock.mvp.presenter

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.base.rxjava.BasePresenter
import com.soltevel.coslock.base.rxjava.exception.StatusCode
import com.soltevel.coslock.bean.HotelInfoBean
import com.soltevel.coslock.bean.json.OnlyUidJson
import com.soltevel.coslock.bean.json.SetStoreInfoJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.model.StoreInformationModel
import com.soltevel.coslock.mvp.view.StoreInformationView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.DesCbcUtil
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.google.gson.reflect.TypeToken

class StoreInformationPresenter : BasePresenter<StoreInformationView.View>(), StoreInformationView.Presenter{
    /**
     * Created on first use, so a presenter that never makes a call never builds a model.
     */
    val model: StoreInformationModel by lazy { StoreInformationModel() }
    /**
     * Read once per presenter instance, so a key changed in preferences later is not seen here;
     * the !! at each call site throws if the stored value is null.
     */
    val key: String? = UserPreference.getString(UserPreference.DES_KEY,"")

    /**
     * Sends only the uid and chooses the callback from the decoded text: without the substring uid
     * it is read as BaseBean<String> and reported through showNotMember, with it as
     * BaseBean<HotelInfoBean?> through showHotelInfo; in both branches only statusCode 200
     * together with errno API_SUCCESS counts as success.
     */
    override fun getInfo(uid: Int) {
        checkViewAttached()
        addSubscription(model.getInfo(uid, DesCbcUtil.encode(key!!,GsonUtils.toJson(OnlyUidJson(uid)))).subscribe(
            {
                // The view may have detached while the request was in flight, in which case the
                // reply is dropped without any callback.
                mRootVIew?.let { mRootVIew ->
                    val da = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(da)) {
                        //判断是否是最后登录的用户
                        if(!da.contains("statusCode")){
                            mRootVIew.lastLogin()
                            return@let
                        }
                    } else {
                        mRootVIew.lastLogin()
                        return@let
                    }
                    LogUtil.i("api", da)
                    // This is a plain substring test on the whole decoded text rather than a field
                    // lookup, so a reply like {"statusCode":200,"uid":5,...} takes the hotel
                    // branch.
                    if(!da.contains("uid")){
                        //不是会员
                        val obj = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>?>() {}.type)
                        if (obj.statusCode == 200) {
                            if (obj.errno == StatusCode.API_SUCCESS) {
                                mRootVIew.showNotMember(obj.data)
                            } else {
                                mRootVIew.showError(obj.errmsg)
                            }
                        } else {
                            mRootVIew.showError("服务器出错！")
                        }
                    }else{
                        val obj = GsonUtils.fromJson<BaseBean<HotelInfoBean?>>(da, object : TypeToken<BaseBean<HotelInfoBean?>?>() {}.type)
                        if (obj.statusCode == 200) {
                            if (obj.errno == StatusCode.API_SUCCESS) {
                                mRootVIew.showHotelInfo(obj.data!!)
                            } else {
                                mRootVIew.showError(obj.errmsg)
                            }
                        } else {
                            mRootVIew.showError("服务器出错！")
                        }
                    }
                }
            },{
                // it.cause ?: it reports the wrapped exception when there is one, otherwise the
                // throwable itself.
                mRootVIew?.let { mRootVIew ->
                    mRootVIew.showError(throwException(it.cause ?: it))
                }
            }))
    }

    /**
     * Packs every edited field into one SetStoreInfoJson, so each save sends all fields together;
     * in_time and out_time pass through as Ints with no range checking here.
     */
    override fun setInfo(
        uid: Int,
        image: String,
        name: String,
        address: String,
        tel: String,
        desc: String,
        in_time: Int,
        out_time: Int,
        trapeze: String,
        images: String,
        unlock_type: String,
        breakfast_info:String
    ) {
        checkViewAttached()
        addSubscription(model.setInfo(
            uid,
            DesCbcUtil.encode(key!!,GsonUtils.toJson(SetStoreInfoJson(uid, image, name, address, tel, desc, in_time, out_time, trapeze, images, unlock_type,breakfast_info)))
        ).subscribe(
            {
                mRootVIew?.let { mRootVIew ->
                    val da = DesCbcUtil.decode(key,ByteTool.hexStringToBytes(it))
                    if (!Util.isEmpty(da)) {
                        //判断是否是最后登录的用户
                        if(!da.contains("statusCode")){
                            mRootVIew.lastLogin()
                            return@let
                        }
                        val obj = GsonUtils.fromJson<BaseBean<String>>(da, object : TypeToken<BaseBean<String>?>() {}.type)
                        if (obj.statusCode == 200) {
                            if (obj.errno == StatusCode.API_SUCCESS) {
                                mRootVIew.showSuccess(obj.data)
                            } else {
                                mRootVIew.showError(obj.errmsg)
                            }
                        } else {
                            mRootVIew.showError("服务器出错！")
                        }
                    } else {
                        mRootVIew.lastLogin()
                    }
                    // Reached after the branch above, including for an empty reply, but skipped by
                    // the early return when the reply lacks statusCode.
                    LogUtil.i("api", da)
                }
            },{
                mRootVIew?.let { mRootVIew ->
                    mRootVIew.showError(throwException(it.cause ?: it))
                }
            }))
    }

}
