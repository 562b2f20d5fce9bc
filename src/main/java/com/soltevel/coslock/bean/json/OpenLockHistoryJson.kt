/*
 * Holds uid, lock_id, page and pageSize; as a plain class, it has no generated value equality.
 */
package com.soltevel.coslock.bean.json

class OpenLockHistoryJson (var uid: Int,var lock_id: Int,var page: Int,var pageSize: Int)
