/*
 * Holds a uid, fingerprint id, action and step as mutable fields; instances compare by reference.
 */
package com.soltevel.coslock.bean.json

class FingerCallbackJson(
    var uid : Int,
    var fingerprint_id : String,
    var action : String,
    var step : Int,
)
