/*
 * Lets the user register a credential in one of two modes, a six-character PIN or a card ID of 8
 * or 16 characters, and sends it to PassPresenter.addPass with type code 1 or 3. Both modes share
 * one input field and one confirm button. Each tab tap re-styles the tabs and replaces the
 * button's click listener, so the mode tapped last decides how input is checked. NFC reads write
 * the tag ID into the same field. A successful add closes the screen, and errors are shown as
 * toasts.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.mvp.presenter.PassPresenter
import com.soltevel.coslock.mvp.view.PassView
import com.soltevel.coslock.constants.UserPreference

class AddManagerPassActivity : BaseNfcActivity(), PassView.View {
    /**
     * Created on first access. initView attaches this activity as the view before any button can
     * call addPass, so presenter results reach showSuccess and showError.
     */
    val presenter: PassPresenter by lazy { PassPresenter() }

    override fun showSuccess(msg: String) {
        this.finish()
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stays 0 until initView reads USERID from preferences, and is 0 again if the preference is
     * absent. Every addPass call reads it at click time.
     */
    var uid = 0
    override fun getLayoutId(): Int {
        return R.layout.activity_add_manager_pass
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        presenter.attachView(this)
        val nav = findViewById<View>(R.id.naviView)
        this.extendView(nav)
        // Registers the NFC callbacks at screen start, before the card tab can call initNfc, so
        // tag reads are never delivered without a listener.
        this.initListener()
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_manager_pass)
        findViewById<TextView>(R.id.tv_admin).text = getString(R.string.card)
        findViewById<TextView>(R.id.tv_admin).setOnClickListener {

            this.setCardView()
        }
        findViewById<TextView>(R.id.tv_normal).text = getString(R.string.pass_pin)
        findViewById<TextView>(R.id.tv_normal).setOnClickListener {
            this.setPassView()
        }
        findViewById<ImageView>(R.id.iv_add).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this.finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The screen opens in PIN mode, which installs the first confirm-button listener.
        setPassView()
    }

    /**
     * PIN mode makes its own tab larger and bold with its indicator visible, and hides the card
     * tab's indicator.
     */
    private fun setPassView() {
        findViewById<EditText>(R.id.ed_pass).setHint(getString(R.string.plz_input_pwd_6))
        findViewById<TextView>(R.id.tv_normal).textSize = 16f
        findViewById<TextView>(R.id.tv_admin).textSize = 14f
        findViewById<TextView>(R.id.tv_normal).typeface = Typeface.DEFAULT_BOLD
        findViewById<TextView>(R.id.tv_admin).typeface = Typeface.DEFAULT
        findViewById<View>(R.id.v_normal).visibility = View.VISIBLE;
        findViewById<View>(R.id.v_admin).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.bt_cp).setOnClickListener {
            val t = findViewById<EditText>(R.id.ed_pass)
            val s = t.text.toString()
            // Only length is checked, not the characters. For example, "12345" shows the hint
            // toast, and "123456" calls addPass(uid, "", "", "123456", 1) with the value in the
            // fourth slot.
            if (s.length == 6) {
                presenter.addPass(uid, "", "", s, 1)
            } else {
                val m = getString(R.string.plz_input_pwd_6)
                Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initListener() {
        this.setListener(object : BaseNfcActivity.NfcListener {
            // Replaces whatever was typed and does not switch tabs. In PIN mode a tag ID therefore
            // goes through the length-6 check instead of the card check.
            override fun idGet(id: String) {
                Toast.makeText(this@AddManagerPassActivity, id, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.ed_pass).setText(id, TextView.BufferType.EDITABLE)
            }

            override fun readNum(number: String) {

            }

            override fun nfcOn() {

            }

            override fun nfcFinish() {

            }

            override fun onError(code: Int) {
                // Only the not-supported code produces feedback; every other error code is
                // silently ignored.
                if (code == NFC_NOT_SUPPORT) {
                    val m = getString(R.string.nfc_not_support)
                    Toast.makeText(this@AddManagerPassActivity, m, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onEncode(isFinish: Boolean) {

            }

        })
    }

    /**
     * Card mode sets up NFC and swaps in the card validation listener. The styling below mirrors
     * setPassView with the two tabs reversed.
     */
    private fun setCardView() {

        // Runs again on every card-tab tap, not just once.
        initNfc()
        findViewById<TextView>(R.id.bt_cp).setOnClickListener {
            val t = findViewById<EditText>(R.id.ed_pass)
            val s = t.text.toString()
            // Accepts exactly 8 or 16 characters. An 8-character ID leads to addPass(uid, id, "",
            // "", 3), with the value in the second slot and the PIN slot left empty. A
            // 10-character entry shows the card hint toast instead.
            if (s.length == 8 || s.length == 16) {
                presenter.addPass(uid, s, "", "", 3)
            } else {
                val m = getString(R.string.right_card_or_nfc)
                Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<EditText>(R.id.ed_pass).setHint(getString(R.string.card_or_nfc))
        findViewById<TextView>(R.id.tv_normal).textSize = 14f
        findViewById<TextView>(R.id.tv_admin).textSize = 16f
        findViewById<TextView>(R.id.tv_normal).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_admin).typeface = Typeface.DEFAULT_BOLD
        findViewById<View>(R.id.v_normal).visibility = View.INVISIBLE;
        findViewById<View>(R.id.v_admin).visibility = View.VISIBLE
    }
}
