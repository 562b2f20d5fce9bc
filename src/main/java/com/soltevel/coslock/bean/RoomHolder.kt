/*
 * Pairs a value of unconstrained type T with a non-null List of Category.
 */
package com.soltevel.coslock.bean

data class RoomHolder<T>(var list:T,var category_list:List<Category>)
