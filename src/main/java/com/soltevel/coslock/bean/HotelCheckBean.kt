/*
 * Groups start and end time strings with a HotelInfoBean and a BreakfastInfo, all reassignable.
 */
package com.soltevel.coslock.bean

data class HotelCheckBean (
    var startTime: String,
    var endTime: String,
    var userHotel: HotelInfoBean,
    var breakfastInfo: BreakfastInfo
)
