/*
 * Names a lock by mac_id rather than lock_id, alongside uid and adminPassWord.
 */
package com.soltevel.coslock.bean.json

class AbandonLockJson (
    var uid: Int,
    var mac_id: String,
    var adminPassWord: String
)
