package com.soltevel.coslock.base

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.widget.Toast
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Base screen for CPU cards (ISO 14443-4, FMCOS file system) reached through IsoDep APDUs, on top
 * of the NFC foreground dispatch of BaseNfcActivity.
 *
 * Card layout written here: in the MF (3F00) a key file 0000 holding external-authentication key
 * 00, and nine binary files 0001 to 0009 (short file ids 1 to 9, 128 bytes each) that the locks
 * read freely and that are written only after external authentication. Files 1 to 8 carry the
 * lock keys and file 9 the card data, as the "00D6 8x 00 80" UPDATE BINARY commands of the screens
 * address them. The 16-byte 3DES key is derived from the signed-in user and the card id, so only
 * the app of the user who issued a card can rewrite or clear it.
 *
 * A tag is handled as: onConnect, onReadId, then onIsopReady once the MF answers. optCard then
 * authenticates and erases the card (onClear) and, unless the listener closed the card with
 * finishWrite, creates the files again (onReadStart) so that writeHexStr can write them.
 */
abstract class BaseCpuActivity : BaseNfcActivity() {

    interface CpuCardListener {
        fun onConnect()
        fun onReadId(card_num: String)
        fun onIsopReady()
        fun onReadStart()
        fun onWriteSuccess()
        fun onWriteFail()
        fun onCardWrong()
        fun onClear()
        fun onFinish()
    }

    private var cpuListener: CpuCardListener? = null

    var isoDep: IsoDep? = null

    /**
     * Results of authenticate: the card opened with this user's key, the card holds no key yet
     * (blank), or another key protects it.
     */
    protected val AUTH_OK = 0
    protected val AUTH_BLANK = 1
    protected val AUTH_WRONG = 2

    /**
     * One binary file is 128 bytes, the Lc 0x80 of the write commands: 256 hex digits.
     */
    private val FILE_HEX_LENGTH = 256
    private val FILE_COUNT = 9

    fun setListener(listener: CpuCardListener) {
        cpuListener = listener
        // BaseNfcActivity reads its own listener in initNfc and for every tag.
        setListener(object : NfcListener {
            override fun nfcOn() {
            }

            override fun readNum(number: String) {
            }

            override fun idGet(id: String) {
            }

            override fun onError(code: Int) {
                if (code == NFC_NOT_SUPPORT) {
                    Toast.makeText(this@BaseCpuActivity, "设备不支持nfc", Toast.LENGTH_SHORT).show()
                }
            }

            override fun nfcFinish() {
            }

            override fun onEncode(isFinish: Boolean) {
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        // The connection to the previous card ends when a new one is tapped.
        finishWrite()
        super.onNewIntent(intent)
        val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        isoDep = IsoDep.get(tag)
        val listener = cpuListener ?: return
        if (isoDep == null || !connectCpu()) {
            listener.onCardWrong()
            return
        }
        listener.onConnect()
        listener.onReadId(card_id!!)
        try {
            if (selectMf()) {
                listener.onIsopReady()
            } else {
                listener.onCardWrong()
            }
        } catch (e: IOException) {
            listener.onCardWrong()
        }
    }

    /**
     * Connects the IsoDep of the last tapped card if it is not connected yet.
     */
    protected fun connectCpu(): Boolean {
        val dep = isoDep ?: return false
        return try {
            if (!dep.isConnected) {
                // Only one technology of a tag can be connected at a time.
                if (mifareClassic?.isConnected == true) {
                    mifareClassic!!.close()
                }
                dep.connect()
                dep.timeout = 5000
            }
            true
        } catch (e: IOException) {
            LogUtil.i("api", "cpu connect fail ${e.message}")
            false
        }
    }

    /**
     * Sends one APDU given in hex and returns the reply in upper-case hex, status word last.
     */
    @Throws(IOException::class)
    protected fun sendApdu(hex: String): String {
        val reply = ByteTool.bytesToHex(isoDep!!.transceive(ByteTool.hexStringToBytes(hex))).uppercase()
        LogUtil.i("api", "apdu ${hex.take(10)} -> ${reply.takeLast(4)}")
        return reply
    }

    private fun isOk(reply: String) = reply.endsWith("9000")

    @Throws(IOException::class)
    protected fun selectMf(): Boolean = isOk(sendApdu("00A40000023F00"))

    /**
     * ERASE DF on the MF: removes its files and its key file.
     */
    @Throws(IOException::class)
    protected fun erase(): Boolean = isOk(sendApdu("800E000000"))

    /**
     * The card's 3DES key, from the signed-in user and the card id.
     */
    private fun cardKey(cardNum: String): ByteArray {
        val uid = UserPreference.getInt(UserPreference.USERID, 0)
        return MessageDigest.getInstance("MD5").digest("$uid:${cardNum.uppercase()}".toByteArray())
    }

    /**
     * External authentication with key 00: the card's challenge encrypted with the card key.
     */
    @Throws(IOException::class)
    protected fun authenticate(cardNum: String): Int {
        val challenge = sendApdu("0084000008")
        if (!isOk(challenge)) {
            return AUTH_WRONG
        }
        val key = cardKey(cardNum)
        val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key + key.copyOf(8), "DESede"))
        val answer = cipher.doFinal(ByteTool.hexStringToBytes(challenge.substring(0, 16)))
        val reply = sendApdu("0082000008" + ByteTool.bytesToHex(answer))
        return when {
            isOk(reply) -> AUTH_OK
            // No key file or no key 00: the card was never encrypted.
            reply.endsWith("6A82") || reply.endsWith("6A83") || reply.endsWith("6A88") -> AUTH_BLANK
            else -> AUTH_WRONG
        }
    }

    /**
     * Creates the key file with this user's key and the nine binary files, after erase. A file or
     * key that is there already ("6A89") was kept by the card and is used as it is.
     */
    @Throws(IOException::class)
    protected fun createCardFiles(cardNum: String): Boolean {
        val created = { reply: String -> isOk(reply) || reply.endsWith("6A89") }
        // Key file 0000: type 3F, 0x50 bytes, MF short id 01, keys may be added freely.
        if (!created(sendApdu("80E00000073F005001F0FFFF"))) return false
        // External-authentication key 00: type 39, usable always (F0), changeable after
        // authentication (F1), sets security state 1 (11), 15 tries (FF).
        if (!created(sendApdu("80D4010015" + "39F0F111FF" + ByteTool.bytesToHex(cardKey(cardNum))))) return false
        for (i in 1..FILE_COUNT) {
            // Binary file (28) of 0x80 bytes: read free (F0), write after authentication (F1).
            if (!created(sendApdu("80E0" + String.format(Locale.ROOT, "%04X", i) + "07280080F0F1FFFF"))) return false
        }
        return true
    }

    /**
     * UPDATE BINARY of zeros to files 1 to 9.
     */
    @Throws(IOException::class)
    protected fun clearCardFiles(): Boolean {
        for (i in 1..FILE_COUNT) {
            if (!isOk(sendApdu(String.format(Locale.ROOT, "00D6%02X0080", 0x80 + i) + dealTemp("")))) return false
        }
        return true
    }

    /**
     * Prepares the connected card for writing: authenticates (a blank card needs none), erases it
     * (onClear), then creates the files again and authenticates with the new key (onReadStart).
     * A card protected by another key gives onCardWrong.
     */
    fun optCard() {
        val listener = cpuListener ?: return
        try {
            if (!connectCpu() || !selectMf() || authenticate(card_id!!) == AUTH_WRONG) {
                listener.onCardWrong()
                return
            }
            if (!erase()) {
                listener.onWriteFail()
                return
            }
            listener.onClear()
            // A listener whose work ends with the clear has closed the card with finishWrite.
            if (isoDep?.isConnected != true) return
            if (!createCardFiles(card_id!!) || authenticate(card_id!!) != AUTH_OK) {
                listener.onWriteFail()
                return
            }
            listener.onReadStart()
        } catch (e: IOException) {
            listener.onWriteFail()
        }
    }

    /**
     * Sends the commands in order: onWriteSuccess for each accepted one, onWriteFail at the first
     * refused one, onFinish after the last. isClose ends the card connection before onFinish.
     */
    fun writeHexStr(hexs: MutableList<String>, isClose: Boolean) {
        val listener = cpuListener ?: return
        if (!connectCpu()) {
            listener.onWriteFail()
            return
        }
        try {
            for (hex in hexs) {
                if (!isOk(sendApdu(hex))) {
                    listener.onWriteFail()
                    return
                }
                listener.onWriteSuccess()
            }
        } catch (e: IOException) {
            listener.onWriteFail()
            return
        }
        if (isClose) {
            finishWrite()
        }
        listener.onFinish()
    }

    /**
     * Right-pads hex data with zeros to one whole file, cutting what does not fit.
     */
    fun dealTemp(hex: String): String {
        return if (hex.length >= FILE_HEX_LENGTH) hex.substring(0, FILE_HEX_LENGTH)
        else hex + "0".repeat(FILE_HEX_LENGTH - hex.length)
    }

    /**
     * Ends the connection to the card.
     */
    fun finishWrite() {
        try {
            if (isoDep?.isConnected == true) {
                isoDep!!.close()
            }
        } catch (e: IOException) {
            LogUtil.i("api", "cpu close fail ${e.message}")
        }
    }
}
