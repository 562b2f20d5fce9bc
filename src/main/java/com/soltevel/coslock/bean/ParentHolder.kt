/*
 * Pairs a parentUid number with its UserInfo object, and equality compares both.
 */
package com.soltevel.coslock.bean

data class ParentHolder (var parentUid: Int,
                    var parentInfo: UserInfo
)
