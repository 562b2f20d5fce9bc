/*
 * Holds six mutable fields; version, mac_id and floor are strings, and manage_id and has_manage
 * are Ints.
 */
package com.soltevel.coslock.bean.json

class NewOpenLockJson (var uid: Int,var mac_id: String,var manage_id: Int,var has_manage: Int,var version: String,var floor: String)
