/*
 * Plain class holding a uid, a mac_id, an integer password_id and a string callback_type.
 */
package com.soltevel.coslock.bean.json

class PasswordCallbackJson(var uid: Int, var mac_id: String, var password_id: Int, var callback_type: String)
