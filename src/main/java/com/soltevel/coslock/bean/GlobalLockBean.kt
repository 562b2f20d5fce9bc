/*
 * Pairs a mac_id string with a fastble BleDevice in one mutable record.
 */
package com.soltevel.coslock.bean

import com.clj.fastble.data.BleDevice

data class GlobalLockBean(var  mac_id:String,var bledevice:BleDevice)
