/*
 * Holds uid and lock_id as mutable fields, with data-class value equality and copy.
 */
package com.soltevel.coslock.bean.json

data class GetUserInfoByLockIdJson(
    var uid: Int,
    var lock_id: Int
)
