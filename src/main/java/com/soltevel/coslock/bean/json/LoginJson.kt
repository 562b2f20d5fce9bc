package com.soltevel.coslock.bean.json

/**
 * 发送登录json
 */

class LoginJson (
    /**
     * mobile
     */
    var mobile : String,
    /**
     * password
     */
    var password : String)
