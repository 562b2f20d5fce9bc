/*
 * Holds two integer ids, uid and checkUid, compared by value.
 */
package com.soltevel.coslock.bean.json

data class GetManagerJson(
    var uid : Int,
    var checkUid : Int
)
