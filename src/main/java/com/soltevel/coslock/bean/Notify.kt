package com.soltevel.coslock.bean

import com.clj.fastble.data.BleDevice

/**
 * EventBus event carrying a Bluetooth (or setting) result. type is the Constants code of the
 * event; className, when not empty, names the screen the event is meant for. Depending on the
 * event it carries the progress of a split write (currentPro of totalPro), a found device, a
 * found lock with its mac, or the bytes the lock sent back.
 */
class Notify {
    var type: Int = 0
    var className: String = ""
    var currentPro: Int = 0
    var totalPro: Int = 0
    var device: BleDevice? = null
    var ble: ScanAllBleDeviceBean? = null
    var byteData: ByteArray? = null
    var data: String = ""

    /**
     * The same code as type, read by screens that wait for a setting result.
     */
    val status: Int
        get() = type

    constructor(type: Int) {
        this.type = type
    }

    constructor(className: String, type: Int) {
        this.className = className
        this.type = type
    }

    constructor(type: Int, currentPro: Int, totalPro: Int) {
        this.type = type
        this.currentPro = currentPro
        this.totalPro = totalPro
    }

    constructor(type: Int, device: BleDevice) {
        this.type = type
        this.device = device
    }

    constructor(type: Int, ble: ScanAllBleDeviceBean) {
        this.type = type
        this.ble = ble
    }

    constructor(type: Int, byteData: ByteArray) {
        this.type = type
        this.byteData = byteData
    }
}
