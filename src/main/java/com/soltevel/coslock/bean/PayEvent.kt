/*
 * Wraps one mutable, non-null order_id string; equality compares only that id.
 */
package com.soltevel.coslock.bean

data class PayEvent(var order_id:String)
