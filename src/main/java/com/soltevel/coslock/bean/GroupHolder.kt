/*
 * Holds a mutable name plus three integer ids, and is compared by the values of all four fields.
 */
package com.soltevel.coslock.bean

data class GroupHolder(var name: String, var room_category_id: Int, var parent_id: Int, var room_id: Int)
