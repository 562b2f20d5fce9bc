/*
 * Data class pairing an SSID with an is24GHz Int, compared by value.
 */
package com.soltevel.coslock.bean

data class SsidBean(var ssid:String,var is24GHz: Int) {

}
