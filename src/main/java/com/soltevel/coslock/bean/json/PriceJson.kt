/*
 * Data class holding a lock_id and a uid, with start and end times kept as strings rather than
 * integers.
 */
package com.soltevel.coslock.bean.json

data class PriceJson(var lock_id: Int, var uid: Int, var startTime: String, var endTime: String)
