package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.ByteTool
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy

/**
 * A MIFARE Classic 1K card (16 sectors of 4 blocks) as the phone's NFC service plays it to
 * android.nfc.tech.MifareClassic: key A/B authentication of a sector against its trailer block,
 * then block reads and writes inside the authenticated sector. A new card has the transport keys
 * (FFFFFFFFFFFF) in every sector.
 */
class FakeCard(val id: String = "A1B2C3D4") {

    val blocks = Array(64) { if (it % 4 == 3) ByteTool.hexStringToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF") else ByteArray(16) }
    private var authenticated = -1

    fun block(n: Int): String = ByteTool.bytesToHex(blocks[n]).uppercase()

    fun setBlock(n: Int, hex: String) {
        blocks[n] = ByteTool.hexStringToBytes(hex)
    }

    /** Gives [sector] the key B [hex] (12 hex digits), as a card issued before has. */
    fun keyB(sector: Int, hex: String) {
        System.arraycopy(ByteTool.hexStringToBytes(hex), 0, blocks[sector * 4 + 3], 10, 6)
    }

    private fun transceive(data: ByteArray): TransceiveResult {
        val block = data[1].toInt() and 0xFF
        return when (data[0].toInt() and 0xFF) {
            0x60, 0x61 -> {
                val trailer = blocks[block / 4 * 4 + 3]
                val key = trailer.copyOfRange(if (data[0].toInt() == 0x60) 0 else 10, if (data[0].toInt() == 0x60) 6 else 16)
                authenticated = if (key.contentEquals(data.copyOfRange(6, 12))) block / 4 else -1
                if (authenticated >= 0) ok(ByteArray(0)) else fail()
            }
            0x30 -> if (block / 4 == authenticated) ok(blocks[block].copyOf()) else fail()
            0xA0 -> if (block / 4 == authenticated) {
                blocks[block] = data.copyOfRange(2, 18)
                ok(ByteArray(0))
            } else fail()
            else -> fail()
        }
    }

    private fun ok(data: ByteArray) = TransceiveResult(TransceiveResult.RESULT_SUCCESS, data)

    private fun fail() = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)

    /** The tag the NFC service hands out for this card: NfcA (SAK 08, a 1K Classic) + MifareClassic. */
    fun tag(): Tag {
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
            when (method.name) {
                "connect", "reconnect" -> {
                    authenticated = -1
                    0
                }
                "transceive" -> transceive(args[1] as ByteArray)
                "isPresent", "isTagUpToDate" -> true
                "getMaxTransceiveLength" -> 253
                "getTimeout", "setTimeout", "ndefWrite", "ndefMakeReadOnly", "formatNdef" -> 0
                "isNdef", "ndefIsWritable", "canMakeReadOnly", "getExtendedLengthApdusSupported" -> false
                else -> null
            }
        } as INfcTag
        val nfcA = Bundle()
        nfcA.putShort(NfcA.EXTRA_SAK, 0x08)
        nfcA.putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x04, 0x00))
        val tag = Tag(ByteTool.hexStringToBytes(id), intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC),
            arrayOf(nfcA, Bundle()), 1, 0L, service)
        // Robolectric's MifareClassic.connect() (ShadowBasicTagTechnology) only marks itself
        // connected and never reaches the service, so the tag is marked as the service's connect
        // leaves it: connected through MifareClassic.
        tag.setConnectedTechnology(TagTechnology.MIFARE_CLASSIC)
        return tag
    }

    /**
     * Holds the card to the phone while [screen] is in front: the NFC service fills the intent of
     * the screen's foreground dispatch with the tag and delivers it (ACTION_TAG_DISCOVERED, as
     * for dispatch without filters), which Android hands to the resumed single-top activity.
     */
    fun tapOn(screen: ActivityController<out Activity>) {
        val adapter = NfcAdapter.getDefaultAdapter(Screens.app)
        val dispatch = shadowOf(adapter)
        check(dispatch.enabledActivity === screen.get()) { "the screen has no foreground dispatch" }
        val intent = Intent(shadowOf(dispatch.intent).savedIntent)
            .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag())
            .putExtra(NfcAdapter.EXTRA_ID, ByteTool.hexStringToBytes(id))
        screen.newIntent(intent)
        Screens.idle()
    }

    companion object {
        /** A phone with NFC switched on. */
        fun nfcOn() {
            shadowOf(Screens.app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(Screens.app)).setEnabled(true)
        }
    }
}
