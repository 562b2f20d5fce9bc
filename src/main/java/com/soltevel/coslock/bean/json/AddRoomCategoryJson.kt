/*
 * Four mutable fields; being a data class, equals, hashCode and copy() are generated.
 */
package com.soltevel.coslock.bean.json

data class AddRoomCategoryJson(
    var uid: Int,
    var room_category_id: Int,
    var name: String,
    var parent_id: Int
)
