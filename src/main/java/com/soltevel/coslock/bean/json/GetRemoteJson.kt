/*
 * Bundles an integer uid and lock_id; as a data class it gets value equality and copy.
 */
package com.soltevel.coslock.bean.json

data class GetRemoteJson(
    var uid: Int,
    var lock_id: Int
)
