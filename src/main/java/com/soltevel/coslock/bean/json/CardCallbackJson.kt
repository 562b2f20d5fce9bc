/*
 * A plain class rather than a data class, so two instances with equal fields still compare
 * unequal.
 */
package com.soltevel.coslock.bean.json

class CardCallbackJson(var uid: Int, var card_id: Int, var action: String)
