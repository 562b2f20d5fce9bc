/*
 * Has the same fields as CardCallbackJson but is a separate type, and also uses reference
 * equality.
 */
package com.soltevel.coslock.bean.json

class CardNotifyJson(var uid: Int, var card_id: Int, var action: String)
