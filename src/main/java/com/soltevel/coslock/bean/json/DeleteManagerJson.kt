/*
 * Plain class holding uid, a String manage_id and an Int lock_id; equality is by reference.
 */
package com.soltevel.coslock.bean.json

class DeleteManagerJson(
    var uid:Int,
    var manage_id:String,
    var lock_id:Int
)
