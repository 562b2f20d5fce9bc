/*
 * Holds one device record as a data class, so equals, hashCode and copy() cover every constructor
 * property, while Serializable lets instances pass through Java object serialization.
 */
package com.soltevel.coslock.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills each property from the JSON key spelled exactly like it, except accessControlOnline,
 * which its annotation maps to the capitalized key AccessControlOnline.
 */
data class Device(
    var manage_id: Int,
    var manage_uid: Int,
    var start_time: String,
    var end_time: String,
    var is_admin: Int,
    var is_face: Int,
    var note: String,
    var image: String,
    var create_time: String,
    var lock_type: String,
    var lock_id: Int,
    var mac_id: String,
    var bluetooth: String,
    var quantity: Double,
    var userCount: Int,
    var manageStatus: Int,
    var adminName: String,
    var password: String,
    var isChecked: String,
    var staff_id: Int,
    var room_category_id: Int,
    var passageway: Int,
    var double_auth: Int,
    var prevent_open: Int,
    @SerializedName("AccessControlOnline") var accessControlOnline: Int,
    var big_lock_type: String,
    var card_encryption: Int,
    var volume: Int,
    var direction_opendoor: Int,
    var firmware_model: String
) : Serializable
