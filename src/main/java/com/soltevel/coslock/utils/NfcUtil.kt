package com.soltevel.coslock.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.provider.Settings
import android.widget.Toast

object NfcUtil {

    /**
     * Length in hex digits of one M1 card block (16 bytes).
     */
    private const val BLOCK_HEX_LENGTH = 32

    /**
     * True when the phone has an NFC reader, switched on or not.
     */
    fun hasNfc(context: Context): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * The phone's NFC adapter, or null when it has none. When NFC is switched off the user is
     * asked to switch it on and the NFC settings are opened.
     */
    fun NfcCheck(activity: Activity): NfcAdapter? {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return null
        if (!adapter.isEnabled) {
            Toast.makeText(activity, "请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }
        return adapter
    }

    /**
     * The id of the tag in a tag-discovered intent as upper-case hex, "" when the intent has none.
     */
    fun readNFCId(intent: Intent?): String {
        if (intent == null) {
            return ""
        }
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
            ?: intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.id
            ?: return ""
        return ByteTool.bytesToHex(id).uppercase()
    }

    /**
     * Makes hex data one full block for writeBlock: shorter data (a counter that lost its leading
     * zeros) is padded with "0" on the left, longer data keeps its last 32 digits.
     * e.g. "1F" -> "0000000000000000000000000000001F".
     */
    fun dataRepair(data: String?): String {
        val hex = data ?: ""
        return if (hex.length >= BLOCK_HEX_LENGTH) {
            hex.substring(hex.length - BLOCK_HEX_LENGTH)
        } else {
            hex.padStart(BLOCK_HEX_LENGTH, '0')
        }
    }
}
