/*
 * Pairs mutable key and value strings with an integer lenght; all three are required.
 */
package com.soltevel.coslock.bean

data class Item(
    var key:String,
    var value:String,
    var lenght:Int
)
