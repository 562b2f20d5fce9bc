package com.soltevel.coslock.jobs.cards

import android.app.Activity
import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.soltevel.coslock.app.Screens
import com.soltevel.coslock.utils.ByteTool
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.lang.reflect.Proxy
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * A CPU card (ISO 14443-4, FMCOS) as the phone reaches it through IsoDep: SELECT of the MF, GET
 * CHALLENGE and EXTERNAL AUTHENTICATE with key 00 (3DES, 16-byte key), ERASE DF, CREATE FILE of
 * the key file and of binary files, WRITE KEY, UPDATE/READ BINARY by short file id (writes only
 * after authentication). A new card is blank: no key file, no files. Needs [Shadow] in the test's
 * @Config, which hands IsoDep.transceive of a tag to the card of that tag id.
 */
class FakeCpuCard(val id: String = "0A1B2C3D") {

    /** External-authentication key 00 (hex), null while the card has no key file. */
    var key: String? = null
    /** Binary files by short id (1..9), each as hex. */
    val files = HashMap<Int, String>()
    private var challenge = ByteArray(0)
    private var authenticated = false

    init {
        cards[id] = this
    }

    fun apdu(cmd: ByteArray): ByteArray {
        val hex = ByteTool.bytesToHex(cmd).uppercase()
        return ByteTool.hexStringToBytes(answer(hex))
    }

    private fun answer(hex: String): String = when {
        hex == "00A40000023F00" -> "9000"
        hex == "0084000008" -> {
            challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
            ByteTool.bytesToHex(challenge) + "9000"
        }
        hex.startsWith("0082000008") -> when {
            key == null -> "6A88"
            hex.substring(10).equals(ByteTool.bytesToHex(des(challenge)), true) -> "9000".also { authenticated = true }
            else -> "63CE"
        }
        hex == "800E000000" -> if (key == null || authenticated) {
            key = null
            files.clear()
            authenticated = false
            "9000"
        } else "6982"
        hex.startsWith("80E00000") -> "9000"
        hex.startsWith("80D4010015") -> "9000".also { key = hex.substring(20) }
        hex.startsWith("80E0") -> "9000".also { files[hex.substring(4, 8).toInt(16)] = "00".repeat(128) }
        hex.startsWith("00D6") -> {
            val sfi = hex.substring(4, 6).toInt(16) - 0x80
            if (!authenticated) "6982" else if (!files.containsKey(sfi)) "6A82" else "9000".also { files[sfi] = hex.substring(10) }
        }
        hex.startsWith("00B0") -> files[hex.substring(4, 6).toInt(16) - 0x80]?.let { it + "9000" } ?: "6A82"
        else -> "6D00"
    }

    private fun des(data: ByteArray): ByteArray {
        val k = ByteTool.hexStringToBytes(key!!)
        val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k + k.copyOf(8), "DESede"))
        return cipher.doFinal(data)
    }

    /** The tag the NFC service hands out for this card: NfcA + IsoDep. */
    fun tag(): Tag {
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, _ ->
            when (method.name) {
                "connect", "reconnect", "getTimeout", "setTimeout" -> 0
                "isPresent", "isTagUpToDate" -> true
                "getMaxTransceiveLength" -> 253
                "isNdef", "ndefIsWritable", "canMakeReadOnly", "getExtendedLengthApdusSupported" -> false
                else -> null
            }
        } as INfcTag
        val nfcA = Bundle()
        nfcA.putShort(NfcA.EXTRA_SAK, 0x20)
        nfcA.putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x04, 0x00))
        return Tag(ByteTool.hexStringToBytes(id), intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP),
            arrayOf(nfcA, Bundle()), 2, 0L, service)
    }

    /** Holds the card to the phone while [screen] has the foreground dispatch (as FakeCard.tapOn). */
    fun tapOn(screen: ActivityController<out Activity>) {
        val dispatch = shadowOf(NfcAdapter.getDefaultAdapter(Screens.app))
        check(dispatch.enabledActivity === screen.get()) { "the screen has no foreground dispatch" }
        val intent = Intent(shadowOf(dispatch.intent).savedIntent)
            .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag())
            .putExtra(NfcAdapter.EXTRA_ID, ByteTool.hexStringToBytes(id))
        screen.newIntent(intent)
        Screens.idle()
    }

    /** IsoDep of a test-made tag: its commands go to the FakeCpuCard of that tag id. */
    @Implements(IsoDep::class)
    class Shadow : ShadowIsoDep() {
        private var tagId = ""

        @Implementation
        override fun __constructor__(tag: Tag) {
            tagId = ByteTool.bytesToHex(tag.id).uppercase()
        }

        @Implementation
        override fun transceive(data: ByteArray): ByteArray = cards.getValue(tagId).apdu(data)
    }

    companion object {
        val cards = HashMap<String, FakeCpuCard>()
    }
}
