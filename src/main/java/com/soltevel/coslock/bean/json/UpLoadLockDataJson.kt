/*
 * Carries two integer ids and two strings, with generated equals, hashCode and copy.
 */
package com.soltevel.coslock.bean.json

data class UpLoadLockDataJson(var uid: Int, var mac_id: String, var lock_id: Int, var syncData: String)
