/*
 * Holds uid, gateway_id, page and pageSize; the data class gives value equality and copy.
 */
package com.soltevel.coslock.bean.json

data class NearbyLocksJson(var uid: Int,var gateway_id:Int,var page: Int,var pageSize: Int)
