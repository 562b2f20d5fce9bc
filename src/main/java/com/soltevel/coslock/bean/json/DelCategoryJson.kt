/*
 * Pairs a uid with a room_category_id; data class equality compares both.
 */
package com.soltevel.coslock.bean.json

data class DelCategoryJson(
    var uid:Int,
    var room_category_id:Int
)
