/*
 * Holds three mutable Int fields and, as a data class, compares instances by value.
 */
package com.soltevel.coslock.bean.json

data class BindCategoryJson(var uid: Int, var room_category_id: Int, var room_id: Int)
