/*
 * A plain class holding three Ints, where is_lora is an Int rather than a Boolean and has no range
 * check.
 */
package com.soltevel.coslock.bean.json

class CardJson(var uid: Int, var card_id: Int, var is_lora: Int)
