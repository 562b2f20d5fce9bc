/*
 * Issues a card over NFC for a check-in. Start and end times and lock identifiers come from the
 * launching intent, and each NFC callback passes them to NfcPresenter: first it asks whether the
 * scanned card is out, then it reads or sends card data, and finally it registers the passenger.
 * Presenter replies come back through the NfcView.View methods, which either start the next step
 * or close the screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import java.io.IOException
import java.util.ArrayList

class CheckInNFC_Activity : BaseNfcActivity(), NfcView.View {
    val presenter: NfcPresenter by lazy { NfcPresenter() }

    var start: String? = ""
    var end: String? = ""
    var uid: Int? = 0
    var mac_id: String? = ""
    var manage_id: Int? = 0
    var isCheck: Int? = 0
    var lock_id: Int? = 0
    var manage_uid: Int? = 0
    var mobile: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_check_in_nfc
    }

    /**
     * Int extras fall back to 0 when absent, and the string extras keep whatever the caller
     * passed.
     */
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
        manage_id = intent.getIntExtra("manage_id", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        isCheck = intent.getIntExtra("isCheck", 0)
        manage_uid = intent.getIntExtra("manage_uid", 0)
        mobile = intent.getStringExtra("mobile")
    }

    override fun initView() {
        setTimeView()
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<TextView>(R.id.tv_tittle)!!.text = getString(R.string.card_add_nfc)
        findViewById<RelativeLayout>(R.id.rl_back)!!.setOnClickListener { finish() }
        // The presenter is attached before the listener is registered, so replies to the first
        // scan can already reach this view.
        presenter.attachView(this)
        // Holds the stored user id, or 0 if none is saved.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        setListener(object : NfcListener {
            override fun onEncode(isFinish: Boolean) {
            }

            override fun nfcOn() {
            }

            // Runs once writing is done. Both times are read again from the text views, so
            // whatever they show at that moment is saved. tv_out holds the end and tv_in the
            // start, so t1 is the end time and t2 the start time.
            override fun nfcFinish() {
                val t1 = Util.String2Integer(findViewById<TextView>(R.id.tv_out)!!.text.toString(), 8)
                val t2 = Util.String2Integer(findViewById<TextView>(R.id.tv_in)!!.text.toString(), 8)
                presenter.addPassenger(uid!!, card_id!!, t1, 0, isCheck!!, lock_id!!, mac_id!!, manage_id!!.toString(), manage_uid!!, mobile!!, t2, 0)
            }

            // First step after a card is seen. The card id is kept for every later presenter call,
            // and the answer to isOut comes back in cardType.
            override fun idGet(id: String) {
                card_id = id
                presenter.isOut(uid!!, card_id!!)
                LogUtil.i("onNewIntent", "card_id = $card_id")
            }

            // Receives the number read from the card and sends it with the stored card id and both
            // times.
            override fun readNum(number: String) {
                LogUtil.i("onNewIntent", "number = $number")
                val t1 = Util.String2Integer(findViewById<TextView>(R.id.tv_out)!!.text.toString(), 8)
                val t2 = Util.String2Integer(findViewById<TextView>(R.id.tv_in)!!.text.toString(), 8)
                presenter.sendCard(uid!!, t1, isCheck!!, lock_id!!, mac_id!!, manage_id!!, number, t2, card_id!!, 0)
            }

            // Only these three codes show a message, and any other code is ignored.
            override fun onError(code: Int) {
                if (code == NFC_NOT_SUPPORT) {
                    val toast = Toast.makeText(this@CheckInNFC_Activity,
                            getString(R.string.nfc_not_support),
                            Toast.LENGTH_SHORT)
                    toast.show()
                } else if (code == NFC_KEY_WRONG) {
                    val toast = Toast.makeText(this@CheckInNFC_Activity,
                            getString(R.string.nfc_card_read_fail),
                            Toast.LENGTH_SHORT)
                    toast.show()
                } else if (code == NFC_CARD_WRONG) {
                    val toast = Toast.makeText(this@CheckInNFC_Activity,
                            getString(R.string.not_your_card),
                            Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })
    }

    /**
     * NFC is set up again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        initNfc()
    }
    /**
     * This runs first in initView, so both time fields are filled before any listener reads them.
     */
    fun setTimeView() {
        start = intent.getStringExtra("start")
        end = intent.getStringExtra("end")
        findViewById<TextView>(R.id.tv_in)!!.text = start!!
        findViewById<TextView>(R.id.tv_out)!!.text = end!!
    }

    /**
     * Reads the sector named by the bean, using the bean's key.
     */
    override fun handleData(bean: NfcBean) {
        readData(bean.key, bean.section)
    }

    @Throws(IOException::class)
    override fun writeData(bean: NfcBean, order: Int) {
        val dataBlocks = ArrayList<NfcWriteBean>()
        dataBlocks.add(NfcWriteBean(bean.section, bean.syncdata))
        writeData(bean.key, dataBlocks)
    }
    /**
     * A value of "1" reads this user's card data. Any other value, null included, sends the card
     * with defaultNumber instead of a number read from it.
     */
    override fun cardType(isOut: String?) {
        if (isOut == "1") {
            presenter.readCard(uid!!)
        } else {
            val t1 = Util.String2Integer(findViewById<TextView>(R.id.tv_out)!!.text.toString(), 8)
            val t2 = Util.String2Integer(findViewById<TextView>(R.id.tv_in)!!.text.toString(), 8)
            presenter.sendCard(uid!!, t1, isCheck!!, lock_id!!, mac_id!!, manage_id!!, defaultNumber, t2, card_id!!, 0)
        }
    }

    override fun showCheckDataStatus(status: Int) {
        TODO("Not yet implemented")
    }

    override fun updateSuccess() {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Both success results simply close the screen.
     */
    override fun showSuccess(msg: String) {
        finish()
    }

    override fun showOrder(order: Int) {
        finish()
    }
}
