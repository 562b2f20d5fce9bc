/*
 * Read-only plain class whose vals cannot change after construction; equality is by reference.
 */
package com.soltevel.coslock.bean.json

class UpdateFingerpritNoteJson(val uid: Int, val fingerprint_id: Int, val note: String)
