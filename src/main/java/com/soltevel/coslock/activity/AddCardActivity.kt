package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.fragment.NfcCardFragment
import com.soltevel.coslock.fragment.NormalCardFragment
import com.soltevel.coslock.fragment.NormalCardFragment2

import java.io.IOException

import kotlinx.android.synthetic.main.activity_add_card.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.toast

class AddCardActivity : BaseNfcActivity() {

    override fun showSuccess(msg: String) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_card
    }

    var manage_id: Int? = 0
    var manage_uid = 0
    var lock_id = 0
    var mac_id: String? = ""
    var bluetooth: String? = ""
    var isGate = 0
    var isAccessControl = 0
    var isLadder: Int? = 0
    var isWifi = 0
    var is_admin: Int? = 0
    var lora_id: String? = ""
    val id: String?
        get() = lora_id

    /**
     * A missing int extra falls back to 0. The LoRa id is read from the key "lora".
     */
    override fun initIntentData(intent: Intent) {
        manage_id = intent.getIntExtra("manage_id", 0)
        mac_id = intent.getStringExtra("mac_id")
        bluetooth = intent.getStringExtra("bluetooth")
        is_admin = intent.getIntExtra("is_admin", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        manage_uid = intent.getIntExtra("manage_uid", 0)
        lora_id = intent.getStringExtra("lora")
        isWifi = intent.getIntExtra("isWifi", 0)
        isGate = intent.getIntExtra("isGate", 0)
        isLadder = intent.getIntExtra("isLadder", 0)
        isAccessControl = intent.getIntExtra("isAccessControl", 0)
    }

    fun init() {
        initNfc()
    }

    /**
     * The listener is registered before the dialog is shown so that a choice always finds it.
     * aFragment must already exist, meaning switchFragment has run; otherwise the !! throws.
     */
    fun dealSync() {
        setSyncListener(
            object : BaseActivity.SyncListener {
                override fun onChoose() {
                    aFragment!!.addCard(isGate)
                }
            }
        )
        showSyncDialog(SYNC_ADD, isGate, isAccessControl, isWifi)
    }

    fun hideTab() {
        ll_tab.visibility = View.GONE
    }

    /**
     * The listener is set again and NFC is re-initialised on every resume, not only the first one.
     */
    override fun onResume() {
        super.onResume()
        setListener(
            object : NfcListener {
                override fun onEncode(isFinish: Boolean) {

                }

                override fun onError(code: Int) {
                    when (code) {
                        NFC_NOT_SUPPORT -> Toast.makeText(
                            this@AddCardActivity,
                            getString(R.string.nfc_not_support),
                            Toast.LENGTH_SHORT
                        ).show()
                        NFC_KEY_WRONG -> Toast.makeText(
                            this@AddCardActivity,
                            getString(R.string.nfc_card_read_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                        NFC_CARD_WRONG -> Toast.makeText(
                            this@AddCardActivity,
                            getString(R.string.not_your_card),
                            Toast.LENGTH_SHORT
                        ).show()
                        NFC_CARD_TYPE_WRONG -> Toast.makeText(
                            this@AddCardActivity,
                            "非m1卡",
                            Toast.LENGTH_SHORT
                        ).show()
                        else -> Toast.makeText(this@AddCardActivity, "未知错误", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                override fun readNum(number: String) {

                }

                override fun idGet(id: String) {

                }

                override fun nfcFinish() {

                }

                override fun nfcOn() {

                }
            }
        )
        init()
    }

    override fun initView() {
        extendView(naviView)
        // Alpha 00 makes the root fully transparent.
        root!!.backgroundColor = Color.parseColor("#00000000")
        iv_back.setOnClickListener { finish() }
        tv_tittle!!.text = getString(R.string.card_add)
        ll_normal.setOnClickListener {
            switchFragment(0)
            tv_normal.textSize = 16f
            tv_admin.textSize = 14f
            tv_blue.textSize = 14f
            tv_normal.setTypeface(Typeface.DEFAULT_BOLD)
            tv_admin.setTypeface(Typeface.DEFAULT)
            tv_blue.setTypeface(Typeface.DEFAULT)
            v_normal.visibility = View.VISIBLE
            v_admin.visibility = View.INVISIBLE
            v_blue.visibility = View.INVISIBLE
        }

        ll_admin.setOnClickListener {
            switchFragment(2)
            tv_normal.textSize = 14f
            tv_admin.textSize = 16f
            tv_blue.textSize = 14f
            tv_normal.setTypeface(Typeface.DEFAULT)
            tv_blue.setTypeface(Typeface.DEFAULT)
            tv_admin.setTypeface(Typeface.DEFAULT_BOLD)
            v_normal.visibility = View.INVISIBLE
            v_blue.visibility = View.INVISIBLE
            v_admin.visibility = View.VISIBLE
        }

        ll_blue.setOnClickListener {
            switchFragment(1)
            tv_blue.textSize = 16f
            tv_admin.textSize = 14f
            tv_normal.textSize = 14f
            tv_blue.setTypeface(Typeface.DEFAULT_BOLD)
            tv_admin.setTypeface(Typeface.DEFAULT)
            tv_normal.setTypeface(Typeface.DEFAULT)
            v_blue.visibility = View.VISIBLE
            v_admin.visibility = View.INVISIBLE
            v_normal.visibility = View.INVISIBLE
        }
        if (is_admin == 0) {
            ll_normal.visibility = View.GONE
            tv_admin.textSize = 16f
            tv_blue.textSize = 14f
            tv_blue.setTypeface(Typeface.DEFAULT)
            tv_admin.setTypeface(Typeface.DEFAULT_BOLD)
            v_blue.visibility = View.INVISIBLE
            v_admin.visibility = View.VISIBLE
            switchFragment(2)
            return
        }
        switchFragment(1)
        tv_blue.textSize = 16f
        tv_admin.textSize = 14f
        tv_normal.textSize = 14f
        tv_blue.setTypeface(Typeface.DEFAULT_BOLD)
        tv_admin.setTypeface(Typeface.DEFAULT)
        tv_normal.setTypeface(Typeface.DEFAULT)
        v_blue.visibility = View.VISIBLE
        v_admin.visibility = View.INVISIBLE
        v_normal.visibility = View.INVISIBLE
    }

    var nFragment: NfcCardFragment? = null
    var nFragment2: NormalCardFragment2? = null
    var aFragment: NormalCardFragment? = null

    /**
     * Every call builds three new fragment instances, so the fields always point at the latest
     * ones and earlier instances are dropped. Position 0 is the ll_normal tab, 1 is ll_blue and 2
     * is ll_admin; any other value commits an empty transaction.
     */
    private fun switchFragment(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        nFragment = NfcCardFragment()
        nFragment2 = NormalCardFragment2()
        aFragment = NormalCardFragment()
        when (position) {
            0 -> {
                transaction.replace(R.id.fragment, nFragment!!)
                // getStringExtra returns null for a missing extra, so the !! here and below throws
                // if the intent lacked "mac_id" or "bluetooth".
                nFragment!!.setData(lock_id, mac_id!!, manage_id!!.toString(), manage_uid)
            }
            1 -> {
                transaction.replace(R.id.fragment, nFragment2!!)
                nFragment2!!.setId(mac_id!!, manage_id!!, bluetooth!!, is_admin!!)
            }
            2 -> {
                transaction.replace(R.id.fragment, aFragment!!)
                aFragment!!.setId(mac_id!!, manage_id!!, bluetooth!!, is_admin!!)
            }
        }
        // Unlike commit(), this does not throw when called after the activity state is saved; the
        // change can then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    fun dealData(key: String, section: Int) {
        readData(key, section)
    }

    // Every fourth block (index 3 of a sector) is rejected and never written.
    @Throws(IOException::class)
    fun writeData(bean: NfcBean) {
        // Example: section 7 gives 7 % 4 == 3 and is refused, while 6 is written. In the MIFARE
        // Classic layout of four blocks per sector, index 3 is the sector trailer that holds the
        // keys and access bits.
        if (bean.section % 4 == 3) {
            toast("数据错误，写卡中断")
            return
        }
        val list = ArrayList<NfcWriteBean>()
        list.add(NfcWriteBean(bean.section, bean.syncdata))
        // The skip is fixed at 2 here; writeUnKnowData lets the caller choose it.
        writeDataInSameSectionAndSetSkip(bean.key, list, 2)
    }

    @Throws(IOException::class)
    fun writeUnKnowData(bean: NfcBean, skip: Int) {
        if (bean.section % 4 == 3) {
            toast("数据错误，写卡中断")
            return
        }
        val list = ArrayList<NfcWriteBean>()
        list.add(NfcWriteBean(bean.section, bean.syncdata))
        writeDataInSameSectionAndSetSkip(bean.key, list, skip)
    }

    @Throws(IOException::class)
    fun writeDatas(bean: NfcBean, bean2: NfcBean, bean3: NfcBean, skip: Int) {
        // One bad block aborts the whole batch, so nothing is written.
        if (bean.section % 4 == 3 || bean2.section % 4 == 3 || bean3.section % 4 == 3) {
            toast("数据错误，写卡中断")
            return
        }
        val list = ArrayList<NfcWriteBean>()
        list.add(NfcWriteBean(bean.section, bean.syncdata))
        list.add(NfcWriteBean(bean2.section, bean2.syncdata))
        list.add(NfcWriteBean(bean3.section, bean3.syncdata))
        // Only bean's key is used for all three blocks, so all three must be readable with that
        // key.
        writeDataInSameSectionAndSetSkip(bean.key, list, skip)
    }
}
