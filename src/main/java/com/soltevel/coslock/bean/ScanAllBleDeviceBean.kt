/*
 * Pairs a FastBle scanned device with a MAC id string in mutable nullable properties.
 */
package com.soltevel.coslock.bean

import com.clj.fastble.data.BleDevice

class ScanAllBleDeviceBean(ble: BleDevice, mac_id: String)  {

    var ble: BleDevice? = null
    var mac_id: String? = ""

    init {
        this.ble = ble
        this.mac_id = mac_id
    }

}
