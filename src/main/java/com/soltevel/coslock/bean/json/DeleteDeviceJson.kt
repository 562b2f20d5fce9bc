/*
 * Holds uid, lock_id and manage_id; as a plain class, equality is by reference.
 */
package com.soltevel.coslock.bean.json

class DeleteDeviceJson(
    var uid:Int,
    var lock_id: Int,
    var manage_id:Int
)
