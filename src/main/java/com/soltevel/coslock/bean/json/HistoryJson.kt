/*
 * Carries uid with startTime and endTime as unparsed strings; their order isn't checked here.
 */
package com.soltevel.coslock.bean.json

data class HistoryJson(
    var uid: Int,
    var startTime: String,
    var endTime: String
)
