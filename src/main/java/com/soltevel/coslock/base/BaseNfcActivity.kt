/*
 * Base activity that takes NFC tags through foreground dispatch, opens each one as MIFARE Classic,
 * and reads or writes blocks after key B authentication. Results and error codes go to the
 * NfcListener given to setListener, which must be called before initNfc or any tag arrives,
 * because the lateinit field throws if read unset. onNewIntent must connect a tag before readData
 * or the write methods run; while mifareClassic is null they do nothing. When
 * writeDataInUnknownSection cannot authenticate, it stores the key and beans and asks
 * EncryptPresenter for card encryption, and the encrypt callback replays them through
 * writeAndEncryptUnKnowArea.
 */
package com.soltevel.coslock.base

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.util.Log
import android.widget.Toast
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EncryptPresenter
import com.soltevel.coslock.mvp.view.EncryptView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import java.io.IOException

abstract class BaseNfcActivity: BaseActivity(),EncryptView.View {

    private lateinit var listener: NfcListener
    fun setListener(listener: NfcListener) { this.listener = listener }

    /**
     * Created on first use; initNfc attaches this activity to it so the encrypt callbacks reach
     * this class.
     */
    val epresenter by lazy { EncryptPresenter() }

    /**
     * NFC系统
     */
    var mAdapter: NfcAdapter? = null

    /**
     * Connection to the most recent tag; each discovered tag replaces it, and a failed connect
     * clears it to null.
     */
    var mifareClassic: MifareClassic? = null
    var mPendingIntent: PendingIntent? = null
    var bean: NfcBean? = null
    var card_id: String? = ""
    /**
     * Codes passed to NfcListener.onError.
     */
    val NFC_KEY_WRONG = 1
    val NFC_CARD_WRONG = 2
    val NFC_NOT_SUPPORT = 3
    val NFC_CARD_TYPE_WRONG = 4

    /**
     * Makes sure NfcUtil.NfcCheck runs only on the first initNfc call; later calls reuse mAdapter.
     */
    var isFirst = true

    val defaultNumber = "00000000000000000000000000000000"

    /**
     * Key and beans kept from a writeDataInUnknownSection call whose authentication failed, held
     * until writeAndEncryptUnKnowArea replays them.
     */
    var unknownKey = ""
    var unKnownBean: ArrayList<NfcWriteBean>? = ArrayList<NfcWriteBean>()

    interface NfcListener{
        fun nfcOn()
        @Throws(IOException::class)
        fun readNum(number:String)
        fun idGet(id:String)
        fun onError(code:Int)
        fun nfcFinish()
        fun onEncode(isFinish: Boolean)
    }

    interface EncryptListener{
        fun encryptFinish()
    }

    /**
     * 初始化nfc
     */
    protected fun initNfc(){
        epresenter.attachView(this)
        if (isFirst) {
            mAdapter = NfcUtil.NfcCheck(this as Activity)
            isFirst = false
        }
        // SINGLE_TOP sends tag intents to this instance's onNewIntent instead of starting a new
        // activity; FLAG_MUTABLE lets the system add the tag extras to the intent.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        val intentFilter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        try {
            intentFilter.addDataType("*/*")
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            throw RuntimeException("fail", e)
        }

        // Without an adapter the listener receives NFC_NOT_SUPPORT and dispatch is not enabled.
        if (mAdapter == null) {
            listener.onError(NFC_NOT_SUPPORT)
            return
        }
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // the foreground.
        mAdapter!!.enableForegroundDispatch(this, mPendingIntent, null,null)
    }

    @Throws(IOException::class)
    override fun encrypt(bean: EncryptBean) {
        // Presenter callback; the actual write is done by writeAndEncryptUnKnowArea.
        writeAndEncryptUnKnowArea(bean)
    }

    override fun clearAllSection(bean: EncryptBean) {

    }

    override fun handleData(bean: NfcBean) {

    }

    override fun showCardNum(num: Int) {

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (mAdapter == null) {
            mAdapter = NfcAdapter.getDefaultAdapter(this)
            if (mAdapter!!.isEnabled.not()) {
                Toast.makeText(this, "请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show()
                return
            }
        }
        // The listener gets nfcOn, then idGet, only when a non-empty id was read.
        card_id =   NfcUtil.readNFCId(intent)

        if (!Util.isEmpty(card_id)) {
            listener!!.nfcOn()
            listener!!.idGet(card_id!!)
        }

        // Only ACTION_TAG_DISCOVERED intents open a MIFARE connection; the previous connection is
        // closed first, and close errors are ignored.
        if (intent!!.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            try {
                mifareClassic?.close()
            } catch (e: IOException) {
            }
            mifareClassic = MifareClassic.get(tag)
            if (mifareClassic==null){
                listener.onError(NFC_CARD_TYPE_WRONG)
            }
            try {
                mifareClassic!!.connect()
                val nfcLong = mifareClassic!!.sectorCount
                Log.e("onNewIntent:", "扇区数量 ===$nfcLong")

                // Each sector is tried with the default key A; the outcome is only logged and no
                // state is kept.
                for (i in 0 until nfcLong) {
                    val res = mifareClassic!!.authenticateSectorWithKeyA(i, MifareClassic.KEY_DEFAULT)
                    if (res) {//默认秘钥验证成功
                        val bcount = mifareClassic!!.getBlockCountInSector(i)
                        Log.e("onNewIntent:", "扇区里面块的数量 ===$bcount")
                        mifareClassic!!.sectorToBlock(i)
                    } else {
                        Log.e("onNewIntent:", "验证密码失败")
                    }
                }

            } catch (e: Exception) {
                Log.e("onNewIntent:", "connect failed", e)
                // A failed connect or authentication closes the tag, clears the field and reports
                // NFC_CARD_WRONG.
                if (mifareClassic != null) {
                    try {
                        mifareClassic!!.close()
                    } catch (e2: IOException) {
                    }
                    mifareClassic = null
                    listener.onError(NFC_CARD_WRONG)
                }
            }

        }
    }

    /**
     * 读取nfc卡
     */
    fun readData(key: String, section: Int) {
        LogUtil.i("api","key   == ***  ---  section == $section ")
        if (mifareClassic != null) {
            var isFind = false
            // Tries key B on sectors 1 to 13 and reads from the first one it opens. Offset section
            // % 4 selects the block inside that sector, e.g. section 22 with sector 5 opening
            // gives way 2, firstBlock 20, block 22. NFC_KEY_WRONG is reported when no sector
            // opens.
            for (i in 1..13) {

                if (mifareClassic!!.authenticateSectorWithKeyB(i, ByteTool.hexStringToBytes(key)
                        )) {
                    val way = section % 4
                    LogUtil.i("api","new section = $i  ---  section == ${i*4+way} ")
                    val firstBlock = mifareClassic!!.sectorToBlock(i)
                    val finalData = mifareClassic!!.readBlock(firstBlock + way)
                    val number = ByteTool.parseByte2HexStr(finalData)
                    if (number!=null) {
                        listener.readNum(number)
                    }
                    isFind = true
                    break
                }
            }
            if (!isFind) {
                listener.onError(NFC_KEY_WRONG)
            }
        }
    }

    /**
     * 写入nfc卡
     */
    @Throws(IOException::class)
    fun writeData(key: String, beanList: ArrayList<NfcWriteBean>): Boolean {
        var isSuccess = false
        if (mifareClassic != null) {
            LogUtil.i("api","ke == ***" + " se === "+beanList[0].section)
            // Only the sector holding the first bean's block is authenticated, e.g. block 9 gives
            // sector 2; beans are written at their absolute block numbers, so all must lie in that
            // sector. beanList must not be empty.
            if (mifareClassic!!.authenticateSectorWithKeyB(sectionToPlace(beanList[0].section), ByteTool.hexStringToBytes(key))) {

                for (bean in beanList){
                    val syncdata = bean.syncdata
                    // The "false" marker stops the loop with NFC_CARD_WRONG; blocks already
                    // written stay written.
                    if (syncdata=="false") {
                        listener.onError(NFC_CARD_WRONG)
                        return false
                    }
                    bean.syncdata = NfcUtil.dataRepair(bean.syncdata)
                    mifareClassic!!.writeBlock(bean.section, ByteTool.hexStringToBytes
                    (NfcUtil.dataRepair(
                        bean.syncdata
                    )))
                    LogUtil.i("api","success ")
                    isSuccess = true
                }

                listener.nfcFinish()

            } else {
                listener.onError(NFC_KEY_WRONG)
            }
        }
        // True once at least one block was written.
        return isSuccess
    }

    /**
     * 跳过前skipSectionCount个能用该密钥验证的扇区后写入
     */
    @Throws(IOException::class)
    fun writeDataInSameSectionAndSetSkip(key: String, beanList: ArrayList<NfcWriteBean>,skipSectionCount:Int): Boolean {
        var sections = 0
        var isSuccess = false
        if (mifareClassic != null) {
            // Skips the first skipSectionCount sectors in 1 to 15 that key B opens and writes into
            // the next one, at block i*4 + section%4. E.g. skip 1, key opens sectors 3 and 6, bean
            // section 13 gives block 25.
            for (i in 1..15) {
                LogUtil.i("api","ke == ***" + " se === "+beanList[0].section)
                if (mifareClassic!!.authenticateSectorWithKeyB(i, ByteTool.hexStringToBytes(key))) {
                    if (sections<skipSectionCount){
                        sections+=1
                        continue
                    }

                    for (bean in beanList){
                        val syncdata = bean.syncdata
                        if (syncdata=="false") {
                            listener.onError(NFC_CARD_WRONG)
                            return false
                        }
                        bean.syncdata = NfcUtil.dataRepair(bean.syncdata)
                        LogUtil.i("api","section == " + (i*4+bean.section%4) + " data == " +  bean.syncdata)
                        mifareClassic!!.writeBlock(i * 4 + bean.section % 4, ByteTool.hexStringToBytes
                        (NfcUtil.dataRepair(
                            bean.syncdata
                        )))
                        LogUtil.i("api","success ")
                        isSuccess = true
                    }

                    listener.nfcFinish()
                    break
                }

            }
            // NFC_KEY_WRONG only when fewer than skipSectionCount sectors opened; if exactly that
            // many opened, nothing is written and false is returned.
            if (sections<skipSectionCount) {
                listener.onError(NFC_KEY_WRONG)
            }
        }
        return isSuccess
    }

    @Throws(IOException::class)
    fun writeDataInUnknownSection(key: String, beanList: ArrayList<NfcWriteBean>): Boolean {
        var isSuccess = false
        if (mifareClassic != null) {
            LogUtil.i("api","ke == ***" + " se === "+beanList[0].section)
            if (mifareClassic!!.authenticateSectorWithKeyB(sectionToPlace(beanList[0].section), ByteTool.hexStringToBytes(key))) {

                for (bean in beanList){
                    val syncdata = bean.syncdata
                    if (syncdata=="false") {
                        listener.onError(NFC_CARD_WRONG)
                        return false
                    }
                    bean.syncdata = NfcUtil.dataRepair(bean.syncdata)
                    mifareClassic!!.writeBlock(bean.section, ByteTool.hexStringToBytes
                    (NfcUtil.dataRepair(
                        bean.syncdata
                    )))
                    LogUtil.i("api","success ")
                    isSuccess = true
                }

                listener.nfcFinish()
            } else {
                // On authentication failure the key and beans are saved for replay, and the
                // presenter is asked for card encryption. This needs card_id, mobile and user id.
                val mobile = UserPreference.getString(UserPreference.MOBILE,"")
                val userId = UserPreference.getInt(UserPreference.USERID,0) //获取用户Id
                unknownKey = key
                // The copy is taken before clear so the beans survive when beanList is unKnownBean
                // itself.
                val pending = ArrayList(beanList)
                unKnownBean!!.clear()
                unKnownBean!!.addAll(pending)
                epresenter.sendCardEncryption(userId,card_id!!,mobile!!)
            }
        }
        return isSuccess
    }

    /**
     * 写入加密数据
     * @param key
     * @param blocks
     * @param syncData
     * @param listener
     */
    @Throws(IOException::class)
    fun encryptWithBlockAndKey(key: String, blocks: Int, syncData: String, listener:
    EncryptListener
    ) {
        // For each of sectors 1 to blocks that key B opens, syncData overwrites the sector
        // trailer, block section*4+3; blocks 2 gives blocks 7 and 11. Sectors that do not open are
        // skipped silently, and encryptFinish is still called.
        for (section in 1..blocks){
            if (mifareClassic!!.authenticateSectorWithKeyB(section, ByteTool.hexStringToBytes(key))) {
                mifareClassic!!.writeBlock(section*4+3, ByteTool.hexStringToBytes
                (NfcUtil.
                    dataRepair
                    (syncData)
                ))
            }
        }
        listener.encryptFinish()

    }

    @Throws(IOException::class)
    fun writeAndEncrypt(bean: EncryptBean){
        val nfcWriteBeans = ArrayList<NfcWriteBean>()
        nfcWriteBeans.add(NfcWriteBean(bean.mobile_section,bean.mobile_syncdata))
        nfcWriteBeans.add(NfcWriteBean(bean.section,bean.syncdata))
        // Both beans go through one writeData call, so section must lie in the same sector as
        // mobile_section.
        val writeAndEncrypt = writeData(bean.key,nfcWriteBeans)
        listener.onEncode(writeAndEncrypt)
    }

    @Throws(IOException::class)
    fun writeAndEncryptUnKnowArea(bean: EncryptBean){
        val nfcWriteBeans = ArrayList<NfcWriteBean>()
        // Writes to the block four further on, the same offset in the next sector: section 8 goes
        // to block 12 in sector 3.
        nfcWriteBeans.add(NfcWriteBean(bean.section+4,bean.syncdata))
        val writeAndEncrypt = writeData(bean.key,nfcWriteBeans)
        // After a successful write, the beans saved by writeDataInUnknownSection are retried with
        // their stored key; onEncode reports only the first write's result.
        if (writeAndEncrypt) {
            writeDataInUnknownSection(unknownKey, unKnownBean!!)
        }
        listener.onEncode(writeAndEncrypt)
    }

    override fun onResume() {
        super.onResume()
        // Dispatch runs only while resumed; Android requires it to be disabled again in onPause.
        if (mAdapter != null){
            mAdapter!!.enableForegroundDispatch(this, mPendingIntent, null,null)
        }
    }

    override fun onPause() {
        super.onPause()
        if (mAdapter != null){
            mAdapter!!.disableForegroundDispatch(this)
        }
    }

    override fun onDestroy() {
        try {
            // Releases the tag connection before the activity is torn down.
            mifareClassic?.close()
        } catch (e: IOException) {
        }
        super.onDestroy()
    }

    /**
     * Block number to sector index for four-block sectors: block 14 gives sector 3.
     */
    fun sectionToPlace(section: Int): Int {
        return section / 4
    }
}
