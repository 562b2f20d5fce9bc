/*
 * Holds five mutable fields; mac_id and quantity are strings, and the rest are Ints.
 */
package com.soltevel.coslock.bean.json

class OpenNotifyJson(var uid: Int, var mac_id: String, var historyId: Int, var result: Int, var quantity: String)
