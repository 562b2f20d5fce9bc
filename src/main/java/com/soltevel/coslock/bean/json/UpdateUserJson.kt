/*
 * Holds uid, mobile, is_face, lock_id and manage_id, with start_time and end_time typed as String
 * rather than Int.
 */
package com.soltevel.coslock.bean.json

class UpdateUserJson (
        var uid: Int,
        var mobile: String,
        var start_time: String,
        var end_time: String,
        var is_face: Int,
        var lock_id: Int,
        var manage_id: Int
){

}
