/*
 * Mutable data class pairing a uid and mac_id string with an integer type.
 */
package com.soltevel.coslock.bean.json

data class PassagewayJson(var uid: Int, var mac_id: String, var type: Int)
