package com.soltevel.coslock.bean.json

class UpdateFingerpritNoteJson(uid: Int, fingerprint_id: Int, note: String)
