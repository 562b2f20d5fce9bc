package com.soltevel.coslock.bean

/**
 * Posted on the EventBus when the login token has expired; msg is the text to show.
 */
data class TokenEvent(var msg: String)
