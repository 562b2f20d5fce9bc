package com.soltevel.coslock.bean.json

/**
 * has_manage is a String flag, not an Int like is_check.
 */
class SetPassWordJson (
    var uid:Int,        //用户uid
    var mac_id: String,        //mac_id
    var version:String,       //版本号
    var has_manage: String,  //是否有绑定
    var password: String       //密码
)
