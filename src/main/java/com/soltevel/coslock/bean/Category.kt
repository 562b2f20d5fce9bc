/*
 * Room category record; parent_id is nullable and defaults to 0 when omitted.
 */
package com.soltevel.coslock.bean

data class Category(
    var room_category_id: Int, var name: String,
     var parent_id: Int? = 0,var roomNum:Int
)
