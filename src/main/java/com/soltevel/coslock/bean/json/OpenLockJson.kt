/*
 * Holds a uid and a mac_id string, both mutable, with reference equality.
 */
package com.soltevel.coslock.bean.json

class OpenLockJson(var uid: Int, var mac_id: String)
