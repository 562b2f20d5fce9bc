/*
 * Plain class holding a uid, a mac_id, a password_id and an integer is_lora value.
 */
package com.soltevel.coslock.bean.json

class ReAddPasswordJson(var uid: Int, var mac_id: String, var password_id: Int, var is_lora: Int)
