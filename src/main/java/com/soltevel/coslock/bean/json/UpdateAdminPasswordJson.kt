/*
 * Pairs an integer uid with a lock id that is held as a String here, not as an Int.
 */
package com.soltevel.coslock.bean.json

data class UpdateAdminPasswordJson(var uid: Int, var lock_id:String)
