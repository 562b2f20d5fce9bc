/*
 * Defines the Retrofit contract for the lock and hotel backend. Each abstract method maps to one
 * HTTP endpoint, and Retrofit builds the implementation at runtime from the annotations. Most
 * calls send a numeric uid plus a single data string, either as URL query parameters or as form
 * fields. The response body comes back as a raw String inside an RxJava Observable, and parsing is
 * left to the caller; login is the only method typed as BaseBean<UserInfo>. No request is sent
 * until the Observable is subscribed. Some actions have a matching notify or callback path, but
 * the interface imposes no order between them, so sequencing is up to the caller.
 */
package com.soltevel.coslock.api

import com.soltevel.coslock.base.BaseBean
import com.soltevel.coslock.bean.UserInfo

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path; for example,
 * a base ending in api/ plus v4/lock/reset gives api/v4/lock/reset. Int parameters go out through
 * toString, so uid 42 becomes uid=42. Query values are percent-encoded by default, so a plus sign
 * in data is sent as %2B. The String return types need a converter on the Retrofit instance that
 * yields String, and login's BaseBean<UserInfo> needs one that can build that type.
 */
interface ApiService {

    /**
     * 手机号和验证码登录
     */
    @FormUrlEncoded
    @POST("loginByMobile")
    fun login(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
    ): Observable<BaseBean<UserInfo>>

    /**
     * 获取验证码
     */
    @FormUrlEncoded
    @POST("sendCode")
    fun sendCode(@Field("data") data: String): Observable<String>

    /**
     * 邮箱获取验证码
     */
    @FormUrlEncoded
    @POST("sendEmailCode")
    fun sendEmailCode(@Field("data") data: String): Observable<String>

    /**
     * 校验人脸
     *
     * @param data 加密信息
     */
    @FormUrlEncoded
    @POST("v4/user/faceContrast")
    fun faceContrast(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    //二次人脸校验
    @FormUrlEncoded
    @POST("v4/user/faceContrast3")
    fun faceContrast2(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    /**
     * 获取用户基本信息
     */
    @GET("v1/user/userInfo")
    fun getUserInfo1(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 新版获取用户基本信息
     */
    @GET("v2/manage/userInfo")
    fun getUserInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 修改自己的信息
     */
    @POST("v4/lock/updateUserInfo")
    fun updateUser2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 返回uid个人在锁内的数据
     */
    @POST("v2/lock/getUserInfoByLockId")
    fun getUserInfoByLockId(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 有效限时密码
     */
    @GET("v2/lock/limited/password")
    fun getLimitePswd(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取用户信息
     */
    @GET("v4/lock/getUserInfo")
    fun getUserInfo2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 修改自己的信息，邮箱
     */
    @POST("v4/lock/updateUserInfo")
    fun updateMail(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 搜索用户
     */
    @POST("v2/search/user")
    fun searchUser(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 管理列表搜索
     */
    @POST("v4/lock/manageList")
    fun searchUserData(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 保存配置好的数据到服务端
     */
    @POST("v1/set/lockData")
    fun setLockData(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 保存授权人信息
     */
    @POST("v4/lock/updateUser")
    fun updateUserAu(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the v2 updateUser path. updateUserAu posts to v4/lock/updateUser, so changing one
     * path does not change the other. Both values go in the query string and the POST body is
     * empty.
     */
    @POST("v2/lock/updateUser")
    fun updateUser(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 用户列表
     */
    @GET("v1/lock/userList")
    fun getUserList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 管理员添加授权人
     */
    @FormUrlEncoded
    @POST("v1/lock/addUser")
    fun addUser(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    /**
     * 新版，管理员添加授权人
     */
    @POST("v4/lock/addUser")
    fun newAddUser(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 通讯录列表
     */
    @POST("v4/user/contactsList")
    fun getContactList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 获取锁信息
     */
    @POST("v2/lock/info")
    fun getDeviceInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取锁管理员
     */
    @POST("v3/lock/lockAdminNew")
    fun getAdmin(
        @Query("uid") uid: Int,
        @Query("mac_id") mac_id: String,
        @Query("bluetooth") bluetooth: String
    ): Observable<String>

    /**
     * 创建管理员
     */
    @POST("v3/lock/addManage")
    fun addSecondaryAdmin(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 删除管理员
     */
    @POST("v3/lock/deleteManage")
    fun deleteManager(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 认证信息
     */
    @GET("v1/user/authInfo")
    fun authInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 修改密码备注
     */
    @POST("v3/lock/lockPasswordNoteUpdate")
    fun updatePasswordNote(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 微信登录
     */
    @FormUrlEncoded
    @POST("wx/appLogin")
    fun wxLogin(@Field("data") data: String): Observable<String>

    /**
     * 绑定手机
     */
    @FormUrlEncoded
    @POST("wx/bindMobile")
    fun bind(@Field("data") data: String): Observable<String>


    /**
     * Unlike bind, which form-posts only data, this variant also sends uid. Both values go in the
     * URL query rather than a form body, under the v4/user prefix.
     */
    @POST("v4/user/bindWx")
    fun bind2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 当前管理员信息
     */
    @POST("v2/manage/userInfo")
    fun mGetInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 重置密码
     */
    @FormUrlEncoded
    @POST("resetPassword")
    fun findPswd(@Field("data") data: String?): Observable<String>

    /**
     * 新版重置密码
     */
    @FormUrlEncoded
    @POST("resetPasswordNew")
    fun findPswdNew(@Field("data") data: String?): Observable<String>

    /**
     * 锁信息
     */
    @POST("v2/lock/info")
    fun lockInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 添加锁
     */
    @POST("v1/addLock")
    fun addLock(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 开锁通知
     */
    @POST("v4/open/notify")
    fun openNotify(
        @Query("uid") mac_id: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 开门日志
     */
    @GET("v4/lock/openHistory")
    fun openLockHistory(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 上传人脸图片
     */
    @POST("v2/user/addFaceImg")
    fun uploadPhoto(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 续费
     */
    @POST("v3/lock/renew")
    fun getPay(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 续费列表
     */
    @POST("v3/lock/renewList")
    fun getList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 检查app更新
     */
    @POST("app/version?platform=1")
    fun update(): Observable<String>

    /**
     * 开锁   老版v2
     */
    @POST("v2/openLock")
    fun getOpenLock(
        @Query("uid") mac_id: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 开锁   新版v4
     */
    @POST("v4/openLock")
    fun openLock(
        @Query("uid") mac_id: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 开锁   新版v4, 带图
     */
    @Multipart
    @POST("v4/openLock")
    fun getOpenLockAndFace(
        @Query("uid") uid: Int, @Query("data") data: String,
        @Part file: MultipartBody.Part?
    ): Observable<String>

    /**
     * 上传人脸
     */
    @POST("v4/user/uploadTFaceImg")
    fun uploadFace(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 上传文件
     */
    @Multipart
    @POST("v1/tools/upload")
    fun uploadFile(
        @Query("uid") uid: Int, @Query("data") data: String,
        @Part file: MultipartBody.Part
    ): Observable<String>

    /**
     * 实名认证
     */
    @POST("v1/user/addUserIdInfo")
    fun addUserIdInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 上传证件照，然后返回解析数据
     */
    @Multipart
    @POST("v1/user/ocr")
    fun uploadIdCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?,
        @Part file: MultipartBody.Part?
    ): Observable<String>

    /**
     * 保存身份证信息，实名认证
     */
    @FormUrlEncoded
    @POST("v4/user/addIdCard")
    fun addIdCard(
        @Query("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    /**
     * 通用添加
     */
    @FormUrlEncoded
    @POST("v4/generalAdd")
    fun addManageRoomCard(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>


    /**
     * 绑定推送regId
     */
    @POST("v4/user/bindRegId")
    fun bindJg(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 锁设置信息
     */
    @POST("v4/lock/lockSetInfo")
    fun lockSet(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 修改管理员密码
     */
    @POST("v4/lock/updateAdminPassword")
    fun updateAdmin(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 修改指纹备注
     */
    @POST("v4/lock/fingerprint/setNote")
    fun updateFingerprintNote(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 恢复出厂设置
     */
    @POST("v2/lock/checkOut")
    fun deleteDevice(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取锁在线版本
     */
    @POST("v4/lock/version")
    fun updateVersion(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 上传错误日志
     */
    @POST("v4/record/errLog")
    fun uploadError(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 设置音量
     */
    @POST("v4/lock/volume")
    fun setVolume(
        @Query("uid") uid: Int, @Query("data") data: String
    ): Observable<String>

    /**
     * 获取历史wifi列表
     */
    @POST("v1/lock/getHistoryWifi")
    fun getWifiList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取wifi配置信息
     */
    @POST("v1/lock/getWifi")
    fun getWifi(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 设置wifi
     */
    @POST("v1/lock/setWifi")
    fun setWifi(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取服务器时间
     */
    @GET("v2/lock/sync/time")
    fun getServerTime(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 校准时间
     */
    @POST("v4/lock/sync/time")
    fun syncTime(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 同步管理员
     */
    @POST("v4/lock/syncManager")
    fun syncManager(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 同步管理员通知
     */
    @POST("v4/lock/syncManagernotify")
    fun syncNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 人脸批量录入通知
     */
    @POST("v4/lock/syncAllFaceNotify")
    fun syncAllNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 同步卡数据
     */
    @POST("v4/lock/cardSyncData")
    fun syncCardData(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 上传用户图片
     */
    @FormUrlEncoded
    @POST("v2/user/addUserImg2")
    fun uploadUserImg(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    /**
     * 上传人脸图片（base64）
     */
    @FormUrlEncoded
    @POST("v4/user/uploadFaceImg")
    fun uploadBase64(
        @Field("uid") uid: Int,
        @Field("data") data: String?
    ): Observable<String>

    /**
     * 批量同步人脸
     */
    @POST("v4/lock/syncAllFaceNew")
    fun syncAllFace(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 获取人脸列表
     */
    @POST("v4/lock/faceListNew")
    fun lockFaceList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 酒店信息
     */
    @POST("v4/lock/hotelInfo")
    fun getInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 购买会员
     */
    @POST("v4/lock/buyMember")
    fun buyMember(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 上传锁设置数据
     */
    @POST("v4/lock/lockSet")
    fun uploadLockData(
        @Query("uid") uid: Int,
        @Query("mac_id") mac_id: String,
        @Query("lock_id") lock_id: Int,
        @Query("syncData") syncData: String
    ): Observable<String>

    /**
     * 房型列表
     */
    @POST("v4/hotel/categoryList")
    fun categoryList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 添加房型
     */
    @POST("v4/hotel/addRoomCategory")
    fun addRoomCategory(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除房型
     */
    @POST("v4/hotel/delCategory")
    fun delCategory(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置状态
     */
    @POST("v4/lock/setGroup")
    fun setGroup(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * 绑定房型
     */
    @POST("v4/hotel/bindCategory")
    fun bindCategory(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * 增加指纹 第一步
     */
    @POST("v4/lock/addFingerprintStepOne")
    fun addFingerprint(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 指纹列表
     */
    @POST("v4/lock/fingerprint/getList")
    fun getFingerprintList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 指纹回调
     */
    @POST("v4//lock/fingerprint/notify")
    fun fingerprintCallback(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 增加、修改分组
     */
    @POST("v4/category/store")
    fun addOrUpdateGroup(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 分组列表
     */
    @POST("v4/category/list")
    fun getGroupList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 分组排序
     */
    @POST("v4/category/categoryOrder")
    fun orderGroup(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 删除分组
     */
    @POST("v4/category/deleteCategory")
    fun deleteGroup(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 密码下发
     */
    @POST("v4/lock/addPassword")
    fun addPwd(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 密码接口回调
     */
    @POST("v4/lock/callbackPassword")
    fun passwordCallback(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取aes密钥
     */
    @POST("v4/lock/getAesKey")
    fun addAdmin(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 绑定成功
     */
    @POST("v3/lock/bindSuccess")
    fun addSuccess(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 管理员添加密码
     */
    @POST("v4/lock/managerAddNew")
    fun addPass(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 管理员删除别人的密码
     */
    @POST("v4/lock/managerDelete")
    fun deletePass(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 管理员添加密码列表
     */
    @POST("v4/lock/managerList")
    fun getPass(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 锁管理员列表
     */
    @POST("v4/lock/lockManagerList")
    fun getPassList2(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 密码列表
     */
    @POST("v4/lock/passwordList")
    fun getPwdList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取aes数据
     */
    @POST("v4/app/getAesEight")
    fun getCpuData(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * cpu卡下发
     */
    @POST("v4/lockCardCpu/add")
    fun addCpuCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 卡加密
     */
    @POST("v4/lock/cardEncryption")
    fun cardEncryption(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * cpu卡列表
     */
    @POST("v4/lockCardCpu/lists")
    fun getCpuCardList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * cpu卡删除
     */
    @POST("v4/lockCardCpu/delCard")
    fun deleteCpuCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * cpu卡下发
     */
    @POST("v4/lockCardCpu/sendCard")
    fun getCode(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 卡是否已退
     */
    @POST("v4/lockCard/isOut")
    fun isOut(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 修改卡备注
     */
    @POST("v4/lock/card/setNote")
    fun updateCardNote(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 开锁日志分页
     */
    @POST("v4/lock/openLogPage")
    fun getOpenLog(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 网关远程开锁
     */
    @POST("v4/lock/setRemoteOpenLockByGateWay")
    fun remoteByGateway(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 蓝牙开锁记录上传
     */
    @POST("v4/lock/syncOpenLog")
    fun syncOpenLog(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 订单列表
     */
    @POST("v4/lock/orderList")
    fun orderList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 添加房间
     */
    @POST("v4/Hotel/roomAdd")
    fun addRoom(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 房间绑定锁
     */
    @POST("v4/Hotel/roomBindLock")
    fun roomBindLock(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * 通行时段管理
     */
    @POST("v4/lock/passageway")
    fun passageway(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 房间删除
     */
    @POST("v4/Hotel/roomDel")
    fun deleteRoom(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 房间列表
     */
    @POST("v4/Hotel/roomList")
    fun roomList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 房间租户列表
     */
    @POST("v4/lock/roomTenantList")
    fun getPassengerList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 添加租户
     */
    @POST("v4/lock/addPassenger")
    fun addPassenger1(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 门禁下发密码
     */
    @POST("v4/lock/accessControl/sendPassword")
    fun addPwdInAccessControl(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the card counterpart of addPwdInAccessControl under the same accessControl prefix.
     * data is non-null, so both uid and data always appear in the query string.
     */
    @POST("v4/lock/accessControl/sendCard")
    fun addCardStepTwoAccessControl(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 删除密码
     */
    @POST("v4/lock/deletePassword")
    fun deletePassword(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 门禁删除密码
     */
    @POST("v4/lock/accessControl/removePassword")
    fun deletePasswordInAccessControl(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 再次下发密码
     */
    @POST("v4/lock/againAdd")
    fun reAddPassword(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 发卡
     */
    @POST("v4/lock/sendCard")
    fun sendCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除密码回调
     */
    @POST("v4/lock/callbackAgainPassword")
    fun deleteLimitPasswordCallback(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 再次删除密码
     */
    @POST("v4/lock/deleteAgainPassword")
    fun deleteLimitPassword(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 发卡回调
     */
    @POST("v4/lock/cardNotify")
    fun notifyCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 卡列表
     */
    @POST("v4/lock/cardList")
    fun getCardList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 读卡
     */
    @POST("v4/lock/readCard")
    fun readCard(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 下发梯控卡
     */
    @POST("v4/lock/sendCardFloor")
    fun sendLadderCard(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 梯控楼层列表
     */
    @POST("v4/Lock/getFloorList")
    fun getLadderList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 梯控名称
     */
    @POST("v4/Lock/updateFloorText")
    fun setLadder(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>


    /**
     * 转移管理
     */
    @POST("v4/lock/transferManage")
    fun moveAdmin(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 全部转移管理
     */
    @POST("v4/lock/transferManageAll")
    fun moveAdminLocks(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 梯控楼层状态
     */
    @POST("v4/Lock/updateLockFloorStatus")
    fun updateLadder(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 开梯控
     */
    @POST("v4/openLockFloor")
    fun openLockFloor(
        @Query("uid") mac_id: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 设置酒店信息
     */
    @POST("v4/lock/setHotelInfo")
    fun setInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置胁迫状态
     */
    @POST("v4/lock/setCoercionStatus")
    fun setCoercionStatus(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 添加租户
     */
    @POST("v4/lock/addPassenger1")
    fun addPassenger(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    @POST("v4/lock/managerUpdate")
    fun managerUpdate(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 蓝牙下发人脸
     */
    @POST("v4/lock/launchFaceRecognitionAdd")
    fun addFaceByBlue(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 蓝牙删除人脸
     */
    @POST("v4/lock/removeFace")
    fun deleteFaceByBlue(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * m1卡下发
     */
    @POST("v4/lockCardM1/add")
    fun m1Add(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * m1卡下发回调
     */
    @POST("v4/lockCardM1/notify")
    fun m1Notify(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 管理的房间列表
     */
    @FormUrlEncoded
    @POST("v4/myManageLockList")
    fun getManageRoom(
        @Field("uid") uid: Int,
        @Field("data") data: String?
    ): Observable<String>

    /**
     * 人脸数据解密
     */
    @POST("v4/str/decrypt")
    fun decryptFaceStr(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取小程序二维码
     */
    @POST("v4/lock/getMiniQrCode")
    fun getWechatQrAddress(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 恢复出厂设置回调
     */
    @POST("v2/lock/callbackReset")
    fun callbackReset(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * As a GET, both values travel in the query string and no body is sent. With a null data, only
     * uid reaches the server.
     */
    @GET("v4/lock/accessControlList")
    fun getAccessControlList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This takes the same parameters as getAccessControlList but targets the
     * accessControlListBigNew path. The code shown does not relate the formats of the two raw
     * string responses.
     */
    @GET("v4/lock/accessControlListBigNew")
    fun getAccessControlList2(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This posts to the same v2/lock/callbackReset path as callbackReset with the same parameter
     * types. For equal arguments the two methods produce identical requests.
     */
    @POST("v2/lock/callbackReset")
    fun resetCallback(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This targets v4/lock/reset, a different path from deleteDevice, which posts to
     * v2/lock/checkOut. A null data is left out of the query.
     */
    @POST("v4/lock/reset")
    fun reset(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This starts the lockGateway group: lists, vicinityLock, add, upgrade and delete. Each has a
     * lockGatewayLora twin with the same signature, differing only in the path prefix.
     */
    @POST("v4/lockGateway/lists")
    fun gatewayList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This queries vicinityLock under the lockGateway prefix. Its Lora counterpart is
     * nearbyLoraLocks, which has an identical parameter list.
     */
    @POST("v4/lockGateway/vicinityLock")
    fun nearbyLocks(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This adds under lockGateway; the Lora equivalent is addLora. Any gateway identifier has to
     * travel inside data, because the method has no other parameter for it.
     */
    @POST("v4/lockGateway/add")
    fun addGateway(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * The method name says update but the path segment is upgrade. Match it to server routes by
     * path, not by name.
     */
    @POST("v4/lockGateway/upgrade")
    fun updateGateway(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * Despite its name, this request goes to lockGateway/delete in the gateway group; it is not
     * one of the lock paths.
     */
    @POST("v4/lockGateway/delete")
    fun deleteLock(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the Lora counterpart of updateGateway: the same upgrade segment under
     * lockGatewayLora, with the same nullable data.
     */
    @POST("v4/lockGatewayLora/upgrade")
    fun updateLora(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This mirrors addGateway under the lockGatewayLora prefix. A null data omits the data
     * parameter, leaving only uid in the query.
     */
    @POST("v4/lockGatewayLora/add")
    fun addLora(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the Lora list call, paired with gatewayList. The raw String response is returned
     * unparsed.
     */
    @POST("v4/lockGatewayLora/lists")
    fun loraList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This mirrors nearbyLocks under the lockGatewayLora prefix, so it has the same uid-and-data
     * query shape.
     */
    @POST("v4/lockGatewayLora/vicinityLock")
    fun nearbyLoraLocks(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the Lora counterpart of deleteLock, using the delete segment under lockGatewayLora.
     */
    @POST("v4/lockGatewayLora/delete")
    fun deleteLora(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取管理员信息
     */
    @POST("v4/user/getParentInfo")
    fun getManager(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 校准网关
     */
    @POST("v4/Device/LoraUpdateTime")
    fun syncTimeLora(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取网关时间
     */
    @POST("v4/Device/loraCalibrateTime")
    fun getTimeLora(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 更新同步数量
     */
    @POST("v4/Device/syncQuantity")
    fun updateQuantity(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置锁图片
     */
    @POST("v1/set/lockData")
    fun updateLockInfo_Image(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置锁名称
     */
    @POST("v1/set/lockData")
    fun updateLockInfo_Note(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置锁数量
     */
    @POST("v1/set/lockData")
    fun updateLockInfo_Quantity(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 修改人员名称和备注
     */
    @POST("v4/user/updateFaceNote")
    fun updateFaceNote(
        @Query("uid") uid: Int,
        @Query("data") data: String?,
    ): Observable<String>

    /**
     * 修改锁内人脸备注
     */
    @POST("v4/user/updateLockFaceNote")
    fun updateLockFaceNote(
        @Query("uid") uid: Int,
        @Query("data") data: String?,
    ): Observable<String>

    /**
     * 模板列表
     */
    @POST("v4/priceTemplate/lists")
    fun templateList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 添加模板
     */
    @POST("v4/priceTemplate/add")
    fun addTemplate(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除模板
     */
    @POST("v4/priceTemplate/delete")
    fun templateDelete(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取模板详情
     */
    @POST("v4/priceTemplate/info")
    fun templateInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置房价
     */
    @POST("v4/lock/setRoomPrice")
    fun setLockPrice(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取房价
     */
    @POST("v4/lock/getRoomPrice")
    fun getLockPrice(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 房价列表
     */
    @POST("v4/lock/setroomPriceListNew")
    fun getRoomPriceList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 绑定模板
     */
    @POST("v4/priceTemplate/setPriceTemplate")
    fun attachTemplate(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 酒店信息
     */
    @POST("v4/user/hotelInfo")
    fun getHotelCheckInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 体验
     */
    @POST("v4/lock/experience")
    fun experience(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 是否入住
     */
    @POST("v4/user/isCheckIn")
    fun isCheckIn(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This shares v4/lock/hotelInfo with getInfo. The only difference is that this one accepts a
     * null data, which Retrofit then leaves out of the query.
     */
    @POST("v4/lock/hotelInfo")
    fun hotelInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /*下载卡mac(梯控卡)*/
    @POST("v4/LockCard/sendCardCheck")
    fun checkData(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /*获取卡mac(梯控卡)*/
    @POST("v4/LockCard/getCheckData")
    fun getCheckData(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /*保存备注(梯控卡)*/
    @POST("v4/LockCard/addCardMark")
    fun updateCheckData(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 统计
     */
    @POST("v4/lock/statistics")
    fun statistics(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 早餐列表
     */
    @POST("v4/lock/breakFastList")
    fun getBreakfastList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 设置用户早餐
     */
    @POST("v4/lock/userBreakFast")
    fun userBreakfast(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 人脸列表
     */
    @POST("v4/user/faceImgList")
    fun faceList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除人脸
     */
    @POST("v4/user/deleteTFaceImg")
    fun deleteFace(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>


    /**
     * 防开设置
     */
    @POST("v4/lock/preventOpen")
    fun preventOpen(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除人脸(门禁)
     */
    @POST("v4/lock/accessControl/delFacePassWord")
    fun deleteEmFaceByGateway(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 网关删除人脸密码
     */
    @POST("v4//Lock/delPasswordFaceGateWay")
    fun deleteFaceByGateWay(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the first of four decode calls that form two pairs, quit/send and their Syntony
     * variants. Each sends uid and data as query parameters on a POST with an empty body.
     */
    @POST("v4/lock/quitCardDecode")
    fun quitCardDecode(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the send side of the quitCardDecode pair. sendCardEncryption further down uses the
     * matching encryption path.
     */
    @POST("v4/lock/sendCardDecode")
    fun sendCardDecode(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * The method name is shortened, but the path is quitCardDecodeSyntony, the Syntony variant of
     * quitCardDecode.
     */
    @POST("v4/lock/quitCardDecodeSyntony")
    fun quitSyntony(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the send side of the Syntony pair. Its encryption counterpart is
     * sendCardEncryptionSyntony.
     */
    @POST("v4/lock/sendCardDecodeSyntony")
    fun sendCardDecodeSyntony(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    @FormUrlEncoded
    @POST("v4/generalCardDecode")
    fun getDecodeInfo(
        @Field("uid") uid: Int,
        @Field("data") data: String?
    ): Observable<String>

    /**
     * This has the same form-body shape as getDecodeInfo, with the generalCardEncryption path in
     * place of generalCardDecode.
     */
    @FormUrlEncoded
    @POST("v4/generalCardEncryption")
    fun getEncryptInfo(
        @Field("uid") uid: Int,
        @Field("data") data: String?
    ): Observable<String>

    /**
     * This posts uid and a nullable data to the lockUpdate route. The path is sent exactly as
     * written in the annotation.
     */
    @POST("v4//lock/lockUpdate")
    fun setUpdate(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 增加卡
     */
    @POST("v4/lock/addCardStepOne")
    fun addCardStepOne(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 增加卡
     */
    @POST("v4/lock/addCardStepTwo")
    fun addCardStepTwo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 添加卡步骤2
     */
    @POST("v4/lock/addCardStepTwoNew")
    fun addCardStepTwo2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * m1卡读卡
     */
    @POST("v4/lockCardM1/readCard")
    fun getCardKey(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * m1卡删除
     */
    @POST("v4/lockCardM1/delCard")
    fun m1Delete(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * m1卡下发列表
     */
    @POST("v4/lockCardM1/lists")
    fun m1List(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 固件列表
     */
    @POST("v4/lock/getFirmwaresList")
    fun getVersionList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取版本链接
     */
    @POST("v4/lock/lockVersionGj")
    fun updateVersion2(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除授权人
     */
    @POST("v1/lock/deleteUser")
    fun removeUser(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This posts to inLockList. A null data drops that parameter, so the request then identifies
     * the user only by uid.
     */
    @POST("v4/lock/inLockList")
    fun getUserRooms(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 获取消息列表
     */
    @POST("v4/lock/messageList")
    fun getMessageList(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 发送消息
     */
    @POST("v4/lock/sendMessage")
    fun sendMessage(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 删除消息
     */
    @POST("v4/lock/deleteMessage")
    fun deleteMessage(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 开关消息
     */
    @POST("v4/lock/setCallBack")
    fun setCallBack(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * 升级回调
     */
    @POST("v4/lock/upgradeCallback")
    fun versionCallback(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This posts to exchangeUser under the user prefix. The method name and path word differ.
     */
    @POST("v4/user/exchangeUser")
    fun changeUser(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the read side of the remote-open time pair. Here data may be null, unlike in
     * setRemoteOpenLockTime.
     */
    @POST("v4/lock/getRemoteOpenLockTime")
    fun getRemoteOpenLockTime(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the write side of the remote-open time pair. data is non-null, so the query always
     * carries both parameters.
     */
    @POST("v4/lock/setRemoteOpenLockTime")
    fun setRemoteOpenLockTime(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to setRemoteOpenLockByLoraGateWay, the Lora variant of remoteByGateway.
     */
    @POST("v4/lock/setRemoteOpenLockByLoraGateWay")
    fun remoteByLora(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This has the same path and parameter types as remoteByLora, so equal arguments give
     * identical requests.
     */
    @POST("v4/lock/setRemoteOpenLockByLoraGateWay")
    fun remoteByLora2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is updateTimeOpenLockByLoraGateWay, although the method name says log.
     */
    @POST("v4/lock/updateTimeOpenLockByLoraGateWay")
    fun loraUpdateLog(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to getRemoteOpenRes. It sits beside the remote-open calls, and any request
     * reference must travel inside data.
     */
    @POST("v4/lock/getRemoteOpenRes")
    fun getOpenResult(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts uid and non-null data to v4/lock/doubleAuth. Both values are percent-encoded into
     * the URL.
     */
    @POST("v4/lock/doubleAuth")
    fun doubleAuth(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 获取锁时间
     */
    @POST("v4/lock/calibrate/time")
    fun getLockTime(
        @Query("uid") uid: Int,
        @Query("data") data: String?
    ): Observable<String>

    /**
     * This is the v3 appAbandonLock route; abandonLock2 uses the separate v3 abandonLock route.
     */
    @POST("v3/lock/appAbandonLock")
    fun abandonLock(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the only method here that sends lock_id as an Int query parameter instead of data,
     * so lock_id 3 goes out as lock_id=3 next to uid.
     */
    @POST("v3/lock/abandonLock")
    fun abandonLock2(
        @Query("uid") uid: Int,
        @Query("lock_id") lock_id: Int
    ): Observable<String>

    /**
     * The path segment is Lock with a capital L and is sent as written. deleteFacePwd removes what
     * this adds, via delPasswordFace.
     */
    @POST("v4/Lock/addPasswordFace")
    fun addFacePwd(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This sends a palm record over launchPalmRecognitionAdd. Its removal paths are
     * deleteHandByBlue and deleteHandByGateway.
     */
    @POST("v4/lock/launchPalmRecognitionAdd")
    fun addHand(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This adds a staff member. deleteStaff and staffList use the same v4/lock prefix.
     */
    @POST("v4/lock/addStaff")
    fun addStaff(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is a separate route from addStaff for linking staff to managed locks, with the same
     * uid-and-data query shape.
     */
    @POST("v4/lock/addStaffManageLock")
    fun addStaffManageLock(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 注销
     */
    @POST("v4/lock/logout")
    fun cancel(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This shares v4/lock/cardNotify with notifyCard, but its data is non-null, so the data
     * parameter is never omitted.
     */
    @POST("v4/lock/cardNotify")
    fun cardNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to checkHistory under v4/lock. Paging or filters, if any, must travel inside
     * data.
     */
    @POST("v4/lock/checkHistory")
    fun checkHistory(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This has the same path and parameter types as roomCheckOut, so equal arguments give
     * identical requests.
     */
    @POST("v4/lock/roomCheckOut")
    fun checkOut(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to countRoomPrice. It is distinct from getLockPrice and setLockPrice, which use
     * getRoomPrice and setRoomPrice.
     */
    @POST("v4/lock/countRoomPrice")
    fun countRoomPrice(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This has the same path and parameter types as removeCard, so equal arguments give identical
     * requests.
     */
    @POST("v4/lock/removeCard")
    fun deleteCard(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the accessControl counterpart of deleteCard, under the accessControl/removeCard
     * path.
     */
    @POST("v4/lock/accessControl/removeCard")
    fun deleteCardInAccessControl(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This removes what emFace adds: deleteEmpowerFace pairs with empowerFace.
     */
    @POST("v4/lock/deleteEmpowerFace")
    fun deleteEmFace(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the notify path paired with deleteFaceByBlue: removeFace is followed by
     * removeFaceNotify.
     */
    @POST("v4/lock/removeFaceNotify")
    fun deleteFaceByBlueNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the delete side of addFacePwd, with the same capitalised Lock segment.
     */
    @POST("v4/Lock/delPasswordFace")
    fun deleteFacePwd(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This removes a fingerprint via removeFingerprint. Adding one starts at
     * addFingerprintStepOne.
     */
    @POST("v4/lock/removeFingerprint")
    fun deleteFingerprint(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This removes a palm over the Bluetooth route, removePalm. Its notify partner is
     * deleteHandByBlueNotify.
     */
    @POST("v4//lock/removePalm")
    fun deleteHandByBlue(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the notify step that follows deleteHandByBlue, at removePalmNotify.
     */
    @POST("v4//lock/removePalmNotify")
    fun deleteHandByBlueNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The gateway route for palm removal is delPalm, a different path from the Bluetooth
     * removePalm.
     */
    @POST("v4/lock/delPalm")
    fun deleteHandByGateway(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to deleteOpenHistory. It is separate from getOpenLog and openLockHistory, which
     * only read logs.
     */
    @POST("v4/lock/deleteOpenHistory")
    fun deleteHistory(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is user/deleteData. The name deleteId appears only in the method name.
     */
    @POST("v4/user/deleteData")
    fun deleteId(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the removal counterpart of addStaff under v4/lock.
     */
    @POST("v4/lock/deleteStaff")
    fun deleteStaff(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the empowerFace route; the Bluetooth variant is emFaceByBle.
     */
    @POST("v4/lock/empowerFace")
    fun emFace(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the Bluetooth variant of emFace. Its notify step is emFaceByBleNotify.
     */
    @POST("v4/lock/empowerFaceByBluetooth")
    fun emFaceByBle(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the notify step after emFaceByBle, at empowerFaceByBluetoothNotify.
     */
    @POST("v4/lock/empowerFaceByBluetoothNotify")
    fun emFaceByBleNotify(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is lockGatewayDetail directly under v4, not inside the lockGateway/ group used by
     * gatewayList.
     */
    @POST("v4/lockGatewayDetail")
    fun gatewayInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to the v2 faceAuth3 route. It is distinct from authInfo, which is a v1 GET.
     */
    @POST("v2/user/faceAuth3")
    fun getAuthInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is form-encoded like getDecodeInfo, but data is non-null, so the body always has both
     * uid and data fields.
     */
    @FormUrlEncoded
    @POST("v4/generalList")
    fun getCardList2(
        @Field("uid") uid: Int,
        @Field("data") data: String
    ): Observable<String>

    /**
     * This is a GET with both values in the query string and no body. Because of URL-length
     * limits, data must stay short.
     */
    @GET("v4/lockList")
    fun getDeviceList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to getUserCardNum under v4/lock and returns the raw body string.
     */
    @POST("v4/lock/getUserCardNum")
    fun getEncryptCardNum(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This shares v4/str/decrypt with decryptFaceStr, but takes non-null data.
     */
    @POST("v4/str/decrypt")
    fun getLockCallbackInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This hits the same v1/user/userInfo GET as getUserInfo1 with the same parameter types.
     */
    @GET("v1/user/userInfo")
    fun getMyInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the history counterpart of getLimitePswd, using the same v2 limited prefix with
     * passwordHistory as a GET.
     */
    @GET("v2/lock/limited/passwordHistory")
    fun getPasswordHistory(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to user/followOa. Any result, such as an image address, comes back only in the
     * raw string.
     */
    @POST("v4/user/followOa")
    fun getQr(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The method has no mac parameter of its own, so any mac value must be encoded inside data.
     */
    @POST("v4/hotel/queryRoomByMacId")
    fun getRoomByMac(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to v4/lock/getRoomInfo, separate from the v4/hotel and v4/Hotel room routes.
     */
    @POST("v4/lock/getRoomInfo")
    fun getRoomInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is v4/lock/roomList, which differs from roomList's v4/Hotel/roomList; the two must
     * not be swapped.
     */
    @POST("v4/lock/roomList")
    fun getRoomList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This lists palms via palmList. Deletion uses removePalm or delPalm.
     */
    @POST("v4/lock/palmList")
    fun handList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the Lora counterpart of gatewayInfo, at lockGatewayLoraDetail directly under v4.
     */
    @POST("v4/lockGatewayLoraDetail")
    fun loraInfo(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to parentCategoryList, alongside categoryList, which uses a nullable data.
     */
    @POST("v4/hotel/parentCategoryList")
    fun parentCategoryList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * 密码登录
     */
    @FormUrlEncoded
    @POST("loginByPass")
    fun pswdLogin(@Field("data") data: String): Observable<String>

    /**
     * This posts to v4/lock/recharge. It is separate from getPay, which uses the v3 renew route.
     */
    @POST("v4/lock/recharge")
    fun recharge(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This has the same path and parameter types as deleteCard, so equal arguments give identical
     * requests.
     */
    @POST("v4/lock/removeCard")
    fun removeCard(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This has the same path and parameter types as checkOut, so equal arguments give identical
     * requests.
     */
    @POST("v4/lock/roomCheckOut")
    fun roomCheckOut(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the encryption counterpart of sendCardDecode.
     */
    @POST("v4/lock/sendCardEncryption")
    fun sendCardEncryption(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the Syntony variant of sendCardEncryption, matching sendCardDecodeSyntony.
     */
    @POST("v4/lock/sendCardEncryptionSyntony")
    fun sendCardEncryptionSyntony(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * Unlike sendEmailCode, which form-posts data alone to sendEmailCode, this posts uid and data
     * as query parameters to v4/lock/sendEmail.
     */
    @POST("v4/lock/sendEmail")
    fun sendMail(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This shares v4/lock/card/setNote with updateCardNote, but data here is non-null.
     */
    @POST("v4/lock/card/setNote")
    fun setCardNote(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The method is setDirection, but the path is directionOpenDoor.
     */
    @POST("v4/lock/directionOpenDoor")
    fun setDirection(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is v4/sync/time, with no lock segment. It differs from syncTime at
     * v4/lock/sync/time and from the v2 GET in getServerTime.
     */
    @POST("v4/sync/time")
    fun setLora(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This posts to the v3 password route. addPwd and upPassword use v4 paths.
     */
    @POST("v3/lock/password")
    fun setPassWord(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This lists staff under v4/lock. addStaff and deleteStaff share the prefix.
     */
    @POST("v4/lock/staffList")
    fun staffList(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * staffManageRoomList1 and staffManageRoomList2 are two separate routes with identical
     * signatures.
     */
    @POST("v4/lock/staffManageRoomList1")
    fun staffManageRoomList1(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This is the second staff room-list route. Apart from the path, the request is shaped the
     * same as staffManageRoomList1.
     */
    @POST("v4/lock/staffManageRoomList2")
    fun staffManageRoomList2(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * The path is syncCardAndPassword; the method name reverses the order of the two words.
     */
    @POST("v4/lock/syncCardAndPassword")
    fun syncPwdAndCard(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * This updates through v4/lock/updatePassword.
     */
    @POST("v4/lock/updatePassword")
    fun upPassword(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

    /**
     * Despite its name, this posts to the v1 addPassword route. It is not the updatePassword path
     * that upPassword uses.
     */
    @POST("v1/lock/addPassword")
    fun updatePassword(
        @Query("uid") uid: Int,
        @Query("data") data: String
    ): Observable<String>

}
