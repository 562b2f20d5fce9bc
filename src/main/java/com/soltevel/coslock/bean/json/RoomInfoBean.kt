/*
 * Plain class of nineteen mutable, non-null properties, all required by the constructor; quantity
 * and create_time are Strings, while price is an Int.
 */
package com.soltevel.coslock.bean.json

class RoomInfoBean (
    var manage_id: Int,
    var roomCategoryName: String,
    var room_category_id: Int,
    var is_admin: Int,
    var note: String,
    var image: String,
    var create_time: String,
    var lock_type: String,
    var lock_id: Int,
    var mac_id: String,
    var bluetooth: String,
    var quantity: String,
    var tag: String,
    var img: String,
    var room_status: Int,
    var manage_uid: Int,
    var price: Int,
    var price_template_id: Int,
    var templateName: String
)
