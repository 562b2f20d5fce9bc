/*
 * Holds one hotel record as a Kotlin data class with mutable properties, so equality, hashing,
 * toString and copy all come from the language and compare every field.
 */
package com.soltevel.coslock.bean

/**
 * Every property is non-null with no default, so all 29 values must be supplied on construction;
 * lng and lat are Strings and must be parsed before any numeric use.
 */
data class HotelInfoBean(
        var hotel_id: Int,
        var uid: Int,
        var image: String,
        var name: String,
        var address: String,
        var unmanned_front: Int,
        var tel: String,
        var desc: String,
        var in_time: Int,
        var out_time: Int,
        var status: Int,
        var create_by: String,
        var update_by: String,
        var update_time: String,
        var create_time: String,
        var city: String,
        var lng: String,
        var lat: String,
        var images: String,
        var mchid: String,
        var appid: String,
        var member: Int,
        var member_starttime: String,
        var member_endtime: String,
        var unlock_type: Int,
        var appsecret: String,
        var wxkey: String,
        var breakfast_info: String,
        var breakfast_id: Int
)
