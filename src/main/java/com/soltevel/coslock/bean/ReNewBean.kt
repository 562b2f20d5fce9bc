/*
 * Holds integer renew_id and type, with unit_price kept as a String.
 */
package com.soltevel.coslock.bean

data class ReNewBean(var renew_id:Int,var type:Int,var unit_price:String)
