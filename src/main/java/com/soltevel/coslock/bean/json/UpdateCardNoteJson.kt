/*
 * Plain class, not a data class, so two instances compare by reference rather than by field
 * values.
 */
package com.soltevel.coslock.bean.json

class UpdateCardNoteJson(var uid: Int, var card_id: Int, var note: String)
