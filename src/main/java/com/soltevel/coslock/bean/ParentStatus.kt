/*
 * Pairs an integer status with a parentMobile string, both mutable and non-null.
 */
package com.soltevel.coslock.bean

data class ParentStatus (var status: Int,
                    var parentMobile: String
)
