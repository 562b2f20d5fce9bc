/*
 * Keeps an id, an email and a code together, and data-class equality compares all three fields.
 */
package com.soltevel.coslock.bean.json

data class UpdateEmailJson(var uid: Int, var email: String, var code: String)
