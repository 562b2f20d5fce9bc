/*
 * Holds uid and manage_id; as a plain class it has no generated equals, toString or copy.
 */
package com.soltevel.coslock.bean.json

class GetUserInfoIson(
    var uid: Int,
    var manage_id: Int
)
