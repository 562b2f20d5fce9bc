/*
 * Plain holder of device details, all kept as strings; not a data class, so equality is by
 * reference.
 */
package com.soltevel.coslock.bean

class DeviceData(
    var deviceName: String,
    var deviceMac: String,
    var devicePower: String,
    var ifHasManager: String,
    var deviceType: String,
    var deviceBigType: String,
    var deviceVersion: String,
    var status: String,
    var model: String
)
