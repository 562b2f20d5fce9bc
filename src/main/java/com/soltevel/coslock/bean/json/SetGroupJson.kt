/*
 * Holds uid, manage_id and room_category_id, where the group ID is a String rather than an Int.
 */
package com.soltevel.coslock.bean.json

class SetGroupJson (
    var uid: Int,                       //用户uid
    var manage_id: Int,                 //锁关联ID
    var room_category_id: String        //房间groupID
)
