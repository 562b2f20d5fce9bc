/*
 * Holds uid and manage_id, compared by value because it is a data class.
 */
package com.soltevel.coslock.bean.json

data class HotelCheckInfoJson(
    var uid: Int,
    var manage_id: Int
)
