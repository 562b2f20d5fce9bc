/*
 * Plain holder of five mutable fields; mobile, adminPassWord and mac_id are strings, uid and
 * is_all are Ints.
 */
package com.soltevel.coslock.bean.json

class MoveAdminJson (var uid: Int,var mobile: String,var adminPassWord: String, var mac_id: String, var is_all: Int)
