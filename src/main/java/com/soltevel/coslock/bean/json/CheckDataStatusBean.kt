/*
 * Wraps a single mutable Int status, and no allowed values are defined or enforced here.
 */
package com.soltevel.coslock.bean.json

data class CheckDataStatusBean(var status: Int)
