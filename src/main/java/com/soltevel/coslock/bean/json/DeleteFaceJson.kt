/*
 * Pairs uid with a numeric id; equals and hashCode use both.
 */
package com.soltevel.coslock.bean.json

data class DeleteFaceJson(
    var uid:Int,
    var id:Int
)
