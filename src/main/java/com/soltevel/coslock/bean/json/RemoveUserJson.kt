/*
 * Holds four mutable Int values; as a plain class, instances compare by identity.
 */
package com.soltevel.coslock.bean.json

class RemoveUserJson(var uid: Int,
                     var lock_id: Int,
                     var deleteUid: Int,
                     var manage_id: Int
)
