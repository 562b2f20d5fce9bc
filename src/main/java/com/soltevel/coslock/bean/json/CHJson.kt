/*
 * Carries uid, page and pageSize as mutable Ints, compared by value as a data class.
 */
package com.soltevel.coslock.bean.json

data class CHJson(var uid: Int, var page: Int, var pageSize: Int)
