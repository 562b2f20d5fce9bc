package com.soltevel.coslock.bean

/**
 * A lock reply parsed by ProtocalUtils.parse16ToObject: type and id are hex bytes, and mapStr
 * holds each attribute's value (hex) under its attribute key, e.g. "02" -> "00". When the reply
 * has no attributes, result holds the rest of it. bleEnd is true once the whole frame is in.
 */
class BleData {
    var type: String = ""
    var id: String = ""
    var attrNumber: Int = 0
    var result: String = ""
    var bleEnd: Boolean = false
    var mapStr: HashMap<String, String>? = HashMap()

    val isBleEnd: Boolean
        get() = bleEnd
}
