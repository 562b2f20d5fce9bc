/*
 * Data class that pairs two integer ids with a version kept as a String.
 */
package com.soltevel.coslock.bean.json

data class UpdateGatewayJson(var uid: Int, var gateway_id: Int, var lastVersion: String)
