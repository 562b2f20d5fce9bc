/*
 * Pairs a name with two integers, icon and act_type; all fields stay mutable.
 */
package com.soltevel.coslock.bean

data class ItemBean(
    var name:String,
    var icon:Int,
    var act_type:Int
)
