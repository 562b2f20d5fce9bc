/*
 * Three Int properties; startTime and endTime are plain Ints.
 */
package com.soltevel.coslock.bean.json

class RoomListJson (
    var uid: Int,
    var startTime: Int,
    var endTime: Int
)
