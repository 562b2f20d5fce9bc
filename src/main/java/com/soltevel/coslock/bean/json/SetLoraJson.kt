/*
 * Pairs uid and lock_id with a lora_id kept as a String; being a data class, it gets equals and
 * copy.
 */
package com.soltevel.coslock.bean.json

data class SetLoraJson(
    var uid: Int,
    var lock_id: Int,
    var lora_id: String
)
