/*
 * Holds a name with two mutable integers, value and dealFlag; equality compares all three.
 */
package com.soltevel.coslock.bean

data class ItemHolder(
    var name:String,
    var value:Int,
    var dealFlag:Int
)
