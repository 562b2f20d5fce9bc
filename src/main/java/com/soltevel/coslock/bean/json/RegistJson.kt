package com.soltevel.coslock.bean.json

//注册
class RegistJson(var mobile: String, var code: String,var password: String,var confirmPassword: String)
