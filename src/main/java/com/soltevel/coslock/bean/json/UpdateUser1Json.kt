/*
 * Holds nine mutable Int properties, from uid through manage_id. Here start_time and end_time are
 * Int, not String as in UpdateUserJson.
 */
package com.soltevel.coslock.bean.json

class UpdateUser1Json (
        var uid: Int,
        var start_time: Int,
        var end_time: Int,
        var is_face: Int,
        var lock_id: Int,
        var card_power: Int,
        var fingerprint_power: Int,
        var power_password: Int,
        var manage_id: Int
){

}
