/*
 * Plain data holder pairing a hotel id and name with breakfast details.
 */
package com.soltevel.coslock.bean

data class BreakfastInfo(
    var breakfast_info: String,
    var hotel_id: Int,
    var is_breakfast: Int,
    var name: String
)
