package com.soltevel.coslock.base

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.NfcUtil
import java.io.IOException

/**
 * Base screen for work on either card kind: M1 cards through the MifareClassic methods of
 * BaseNfcActivity, CPU cards through the IsoDep methods of BaseCpuActivity. Every tag reports
 * nfcOn and idGet, then its kind through onReadCardType; a card that also speaks MIFARE Classic
 * counts as an M1 card. Subclasses assign the listener before calling initNfc.
 */
abstract class BaseMixActivity : BaseCpuActivity() {

    val M1_CARD = 1
    val CPU_CARD = 2

    interface NfcListener {
        fun nfcOn()
        @Throws(IOException::class)
        fun readNum(number: String)
        fun idGet(id: String)
        fun onError(code: Int)
        fun nfcFinish()
        fun onEncode(isFinish: Boolean)
        fun onReadCardType(type: Int)
        fun encryptFinish()
        fun decodeFinish()
        fun onCardDecoded()
    }

    private var mixListener: NfcListener? = null

    /**
     * Kind of the last tapped card: M1_CARD, CPU_CARD, or 0 for neither.
     */
    var cardType = 0

    fun setListener(listener: NfcListener) {
        mixListener = listener
        setListener(object : BaseNfcActivity.NfcListener {
            override fun nfcOn() {
                listener.nfcOn()
            }

            override fun readNum(number: String) {
                listener.readNum(number)
            }

            override fun idGet(id: String) {
                listener.idGet(id)
            }

            override fun onError(code: Int) {
                // A CPU card has no MifareClassic technology, which is no error here.
                if (code == NFC_CARD_TYPE_WRONG && cardType == CPU_CARD) return
                listener.onError(code)
            }

            override fun nfcFinish() {
                listener.nfcFinish()
            }

            override fun onEncode(isFinish: Boolean) {
                listener.onEncode(isFinish)
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        val techs = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.techList ?: arrayOf()
        cardType = when {
            techs.contains(MifareClassic::class.java.name) -> M1_CARD
            techs.contains(IsoDep::class.java.name) -> CPU_CARD
            else -> 0
        }
        super.onNewIntent(intent)
        if (cardType != 0) {
            mixListener?.onReadCardType(cardType)
        }
    }

    /**
     * Encrypts the chosen sectors of an M1 card (0 marks an unused slot). Each must open with the
     * current key B bean.key; in each the owner block (mobile_syncdata at the block offset of
     * mobile_section) is written, then the sector trailer bean.syncdata that holds the new keys.
     * onEncode(true) when all are written; NFC_KEY_WRONG, and no write, when one does not open.
     */
    @Throws(IOException::class)
    fun writeAndEncryptThreeSection(bean: EncryptBean, section1: Int, section2: Int, section3: Int) {
        val listener = mixListener ?: return
        val card = mifareClassic
        if (card == null) {
            listener.onEncode(false)
            return
        }
        val key = ByteTool.hexStringToBytes(bean.key)
        val sections = listOf(section1, section2, section3).filter { it != 0 }
        for (s in sections) {
            if (!card.authenticateSectorWithKeyB(s, key)) {
                listener.onError(NFC_KEY_WRONG)
                listener.onEncode(false)
                return
            }
        }
        for (s in sections) {
            card.authenticateSectorWithKeyB(s, key)
            val firstBlock = card.sectorToBlock(s)
            card.writeBlock(firstBlock + bean.mobile_section % 4, ByteTool.hexStringToBytes(NfcUtil.dataRepair(bean.mobile_syncdata)))
            card.writeBlock(firstBlock + bean.section % 4, ByteTool.hexStringToBytes(NfcUtil.dataRepair(bean.syncdata)))
        }
        listener.onEncode(true)
    }

    /**
     * Cancels the encryption of an M1 card: every sector from 1 on that opens with key B `key` gets
     * its data blocks zeroed and its trailer set back to `syncdata`. decodeFinish when at least one
     * sector was cleared, NFC_KEY_WRONG when none opens.
     */
    @Throws(IOException::class)
    fun clearAllM1Section(key: String, syncdata: String) {
        val listener = mixListener ?: return
        val card = mifareClassic ?: return
        val keyB = ByteTool.hexStringToBytes(key)
        var cleared = 0
        for (i in 1 until card.sectorCount) {
            if (!card.authenticateSectorWithKeyB(i, keyB)) continue
            val firstBlock = card.sectorToBlock(i)
            val trailer = firstBlock + card.getBlockCountInSector(i) - 1
            for (block in firstBlock until trailer) {
                card.writeBlock(block, ByteTool.hexStringToBytes(defaultNumber))
            }
            card.writeBlock(trailer, ByteTool.hexStringToBytes(NfcUtil.dataRepair(syncdata)))
            cleared++
        }
        if (cleared > 0) {
            listener.decodeFinish()
        } else {
            listener.onError(NFC_KEY_WRONG)
        }
    }

    /**
     * Encrypts a blank CPU card: erases it and installs this user's key and the card files.
     * encryptFinish when done; NFC_KEY_WRONG when the card is encrypted already; NFC_CARD_WRONG
     * when it has no file system to work on.
     */
    fun encryptAndCreateFileToCupCard() {
        val listener = mixListener ?: return
        try {
            if (!connectCpu() || !selectMf()) {
                listener.onError(NFC_CARD_WRONG)
                return
            }
            if (authenticate(card_id!!) != AUTH_BLANK) {
                listener.onError(NFC_KEY_WRONG)
                return
            }
            if (!erase() || !createCardFiles(card_id!!)) {
                listener.onEncode(false)
                return
            }
            listener.encryptFinish()
        } catch (e: IOException) {
            listener.onEncode(false)
        }
    }

    /**
     * Cancels the encryption of a CPU card: after authenticating with this user's key, erases its
     * files and key. decodeFinish when done; onCardDecoded when the card holds no key, so is not
     * encrypted; NFC_CARD_WRONG when another key protects it.
     */
    fun clearCpuCard() {
        val listener = mixListener ?: return
        try {
            if (!connectCpu() || !selectMf()) {
                listener.onError(NFC_CARD_WRONG)
                return
            }
            when (authenticate(card_id!!)) {
                AUTH_BLANK -> listener.onCardDecoded()
                AUTH_OK -> if (erase()) listener.decodeFinish() else listener.onEncode(false)
                else -> listener.onError(NFC_CARD_WRONG)
            }
        } catch (e: IOException) {
            listener.onEncode(false)
        }
    }

    /**
     * Clears the lock data of CPU card card_num (files 1 to 9 zeroed) and leaves it encrypted. The
     * tapped card must be that card and open with this user's key. decodeFinish when done,
     * NFC_CARD_WRONG otherwise.
     */
    fun connectAndClearCpuFile(card_num: String) {
        val listener = mixListener ?: return
        try {
            if (!card_num.equals(card_id, true) || !connectCpu() || !selectMf()
                || authenticate(card_num) != AUTH_OK || !clearCardFiles()) {
                listener.onError(NFC_CARD_WRONG)
                return
            }
            listener.decodeFinish()
        } catch (e: IOException) {
            listener.onError(NFC_CARD_WRONG)
        }
    }
}
