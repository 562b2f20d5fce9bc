package com.soltevel.coslock.bean

/**
 * Every property is non-null with no default, so each value must be passed when constructing.
 * Since all are var, equals and hashCode follow current field values, so an instance changed after
 * being used as a map key or set element will not be found.
 */
data class DeviceInfo(

    var lock_id: Int,//锁id
    var mac_id: String,//mac地址
    var passageway: Int,//通道
    var bluetooth: String,//蓝牙名字
    var double_auth: Int,//几次验证
    var prevent_open: Int,//是否防撬
    var card_encryption: Int,//卡加密
    var volume: Int,
    var manage_uid: Int,
    var quantity: Float,
    var version: String,//版本号
    var lock_type: String,
    var notice: String,
    var big_lock_type: String,
    var cover: String,//图片地址
    var room_desc: String,//房源详情
    var manage_id: Int,
    var uid: Int,
    var nickname: String,
    var avatar: String,//头像
    var mobile: String,//电话
    var start_time: String,//开始时间
    var end_time: String,//结束时间
    var is_face: Int,//是否启动人脸识别
    var note: String,//锁的描述，状态
    var img: String,//锁图片
    var is_admin: Int,//是否是管理员
    var create_time: String,//创建时间
    var password: String,//密码
    var power_password: Int,//是否打开开门密码权限
    var local_manage: Int,//当前管理状态
    var face_power: Int,//是否打开人脸识别权限
    var bigLockType: String,
    var is_renew: Int,//是否可以续期
    var isShowRenew: Int,//是否可以显示续期
    var rest_time: String,//到期时间
    var card_power: Int,//是否打开IC卡权限
    var fingerprint_power: Int,//是否打开指纹识别权限
    var room_category_name: String,//房源类型
    var firmware_version: String,//固件版本
    var is_update: Int,//是否需要升级
    var feature_version: Int,
    var lora_id:String,
    var isWifiType: Int,
    var isGatewayType : Int,
    var isLoraType : Int,
    var model: String,

)
