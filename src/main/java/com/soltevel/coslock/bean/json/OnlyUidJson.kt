/*
 * Holds only a mutable uid, the same shape as MyInfoJson, with reference equality.
 */
package com.soltevel.coslock.bean.json

class OnlyUidJson (var uid: Int)
