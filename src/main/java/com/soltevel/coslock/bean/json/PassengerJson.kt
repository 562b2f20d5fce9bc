/*
 * Plain class without data-class equality, holding a uid, a mac_id, and start and end times as
 * integers.
 */
package com.soltevel.coslock.bean.json

class PassengerJson(var uid: Int,var mac_id: String, var startTime: Int, var endTime: Int)
