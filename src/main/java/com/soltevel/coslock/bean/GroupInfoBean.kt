/*
 * Pairs a mutable integer room_category_id with a name, compared by value.
 */
package com.soltevel.coslock.bean

data class GroupInfoBean(
    var room_category_id: Int,
    var name: String
)
