/*
 * Groups three mutable Int values, and nothing here checks the range of price or member.
 */
package com.soltevel.coslock.bean.json

data class BuyMemberJson(var uid: Int, var price: Int, var member: Int)
