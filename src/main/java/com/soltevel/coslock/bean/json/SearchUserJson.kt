/*
 * Five Int properties; as a plain class, instances compare by identity.
 */
package com.soltevel.coslock.bean.json

class SearchUserJson (
    var uid: Int,
    var lock_id: Int,
    var is_admin: Int,
    var page: Int,
    var pageSize: Int
)
