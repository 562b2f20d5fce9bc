/*
 * Pairs a user uid with an email string; being a data class, it compares by value.
 */
package com.soltevel.coslock.bean.json

data class SendEmailJson(
    var uid: Int,
    var email: String
)
