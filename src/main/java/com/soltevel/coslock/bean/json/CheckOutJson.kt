/*
 * A plain class, and nothing here requires startTime to be at or before endTime.
 */
package com.soltevel.coslock.bean.json

class CheckOutJson(var uid: Int, var mac_id: String, var manage_id: String, var startTime: Int, var endTime: Int)
