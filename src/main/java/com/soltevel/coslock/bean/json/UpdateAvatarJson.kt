/*
 * Pairs an integer id with an avatar string in a mutable data class.
 */
package com.soltevel.coslock.bean.json

data class UpdateAvatarJson(var uid: Int, var avatar: String)
