/*
 * Shows one edit screen whose title, hint and prefilled text depend on the "type" extra, then
 * sends what the user enters to the right place when the finish button is tapped. Depending on the
 * type, the text goes to one of three presenters (note updates, name update, adding a manager
 * passcode or card) or back to the calling screen as a "notice" result. The presenters are
 * attached in initView, and their callbacks close the screen on success or show a toast and
 * dismiss the progress dialog on error. For "manager_card", NFC starts on each resume, and any id
 * read from a tag is written into the input field.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.presenter.PassPresenter
import com.soltevel.coslock.mvp.presenter.UpdatePasswordNotePresenter
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.mvp.view.PassView
import com.soltevel.coslock.mvp.view.UpdatePasswordNoteView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util

/**
 * 修改密码/指纹/卡备注
 */
class UpdatePasswordNoteActivity : BaseNfcActivity(), UpdatePasswordNoteView.View, EmailView.View, PassView.View {
    /**
     * Set from UserPreference in initView before any click can happen; the finish handler relies
     * on this when it unwraps it with !!.
     */
    var uid: Int? = 0
    /**
     * Record id from the "id" extra, 0 when the extra is absent; only the password, fingerprint
     * and card note updates use it.
     */
    var password_id: Int? = 0
    /**
     * The three presenters are created lazily, on the attachView calls in initView.
     */
    val presenter by lazy { UpdatePasswordNotePresenter() }
    val presenter1 by lazy { EmailPresenter() }
    val presenter2 by lazy { PassPresenter() }
    /**
     * Chooses both the screen setup in initView and the branch taken on finish; a missing extra
     * leaves it null, which matches no branch.
     */
    var type: String? = ""
    /**
     * The starting text for the field; the finish handler declares its own local data, which hides
     * this field.
     */
    var data: String? = ""
    var id: Int? = 0
    override fun sendSuccess() {

    }

    override fun updateSuccess() {
        finish()
    }

    /**
     * Besides the toast, this dismisses the progress dialog shown by the manager passcode and card
     * branches, so the user can try again.
     */
    override fun showError(msg: String) {
        super.showError(msg);
        Toast.makeText(this@UpdatePasswordNoteActivity, msg, Toast.LENGTH_SHORT).show();
        cancelProgressDialog();
    }

    /**
     * The message is ignored; any success simply closes the screen.
     */
    override fun showSuccess(msg: String) {
        finish();
    }

    /**
     * getIntExtra falls back to 0, while missing string extras come back as null.
     */
    override fun initIntentData(intent: Intent) {
        password_id = intent.getIntExtra("id", 0)
        type = intent.getStringExtra("type")
        data = intent.getStringExtra("data")
        id = intent.getIntExtra("manager_id", 0)
        LogUtil.i("api", "type === "+type)
    }

    override fun getLayoutId() = R.layout.activity_update_password_note

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        // Attaching must happen here, before the finish listener can call any presenter.
        presenter.attachView(this as IBaseView)
        presenter1.attachView(this as IBaseView)
        presenter2.attachView(this as IBaseView)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener(View.OnClickListener { finish() })
        findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.update_note))
        // The "password", "fingerprint" and "card" types have no case here, so they keep the
        // update_note title set just above.
        when (type) {
            "name" -> {
                findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.name))
                findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint("")
            }
            "4" -> {
                findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.device_info_lock_name))
                findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint(getString(R.string.touch_to_input_door_name))
                // The field is cleared first and then filled only when data is non-empty, so the
                // hint shows whenever there is nothing to edit.
                if (!Util.isEmpty(data)) {
                    findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                }
            }
            "5" -> {
                findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.store_name))
                findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint(getString(R.string.touch_to_input_store_name))
                if (!Util.isEmpty(data)) {
                    findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                }
            }
            "7" -> {
                findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.tel))
                findViewById<EditText>(R.id.et_note).setText("", TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint(getString(R.string.touch_to_input_tel))
                if (!Util.isEmpty(data)) {
                    findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                }
            }
            "manager_fingerprint" -> {
                findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.manager_pass_fingerprint))
                findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint("")
            }
            "manager_password" -> {
                // In Chinese the title joins two strings (add + card/passcode label); in other
                // languages it is only the "add" text.
                if (Util.isChinese(this)){
                    findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.add)+getString(R.string.manager_pass_pin))
                }else {
                    findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.add))
                }
                findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_hint).setText(getString(R.string.add_g_pwd))
                findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint(getString(R.string.plz_input_pwd_6))
            }
            "manager_card" -> {
                if (Util.isChinese(this)){
                    findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.add)+getString(R.string.manager_pass_card))
                }else{
                    findViewById<TextView>(R.id.tv_tittle).setText(getString(R.string.add))
                }
                findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_hint).setText(getString(R.string.add_g_card))
                findViewById<EditText>(R.id.et_note).setText(data, TextView.BufferType.EDITABLE)
                findViewById<EditText>(R.id.et_note).setHint(getString(R.string.enter_id))
            }
        }
        // Only idGet does anything: it puts the tag id into the field, and the user still has to
        // tap finish to submit it.
        setListener(object : NfcListener{
            override fun onError(code: Int) {

            }

            override fun idGet(id: String) {
                findViewById<EditText>(R.id.et_note).setText(id, TextView.BufferType.EDITABLE)
            }

            override fun onEncode(isFinish: Boolean) {

            }

            override fun nfcFinish() {

            }

            override fun nfcOn() {

            }

            override fun readNum(number: String) {

            }

        })
        findViewById<TextView>(R.id.tv_finish).setOnClickListener {
            // Read at tap time, so it includes any id that NFC wrote into the field.
            val data = findViewById<EditText>(R.id.et_note).text.toString()
            closeKeyBord(findViewById(R.id.et_note), this);
            // Empty input is handled in the else branch below.
            if (!Util.isEmpty(data)) {
                closeKeyBord(findViewById(R.id.et_note), this)
                when (type) {
                    "password" -> {
                        presenter.updatePasswordNote(uid!!, password_id!!, data)
                    }
                    "fingerprint" -> {
                        presenter.updateFingerprintNote(uid!!, password_id!!, data)
                    }
                    "card" -> {
                        presenter.updateCardNote(uid!!, password_id!!, data)
                    }
                    "name" -> {
                        presenter1.updateName(uid!!, data)
                    }
                    "4" -> {
                        // Adds the text to the activity's own launch intent and returns it as the
                        // result; no presenter is called for types 4, 5 and 7.
                        intent.putExtra("notice", data);
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    "5" -> {
                        intent.putExtra("notice", data);
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    "7" -> {
                        intent.putExtra("notice", data);
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    "manager_password" -> {
                        // The passcode must be exactly 6 characters; for example, "12345" only
                        // shows a toast and sends nothing.
                        if (data.length!=6){
                            Toast.makeText(this, getString(R.string.length_6), Toast.LENGTH_SHORT).show()
                        }else{
                            // A passcode goes in the fourth argument with mode 1, while a card id
                            // goes in the second argument with mode 3.
                            presenter2.addPass(uid!!, "", "", data, 1)
                            // The dialog stays up until showError or onDestroy dismisses it.
                            showProgressDialog("")
                        }
                    }
                    "manager_card" -> {
                        // The card id must be hex only and 8 to 16 characters long: "04A1B2C3" (8
                        // characters) is sent, while "04A1B2C" (7 characters) gets the enter_id
                        // toast.
                        if (Util.isOnlyHex(data) && data.length >= 8 && data.length <= 16) {
                            presenter2.addPass(uid!!, data, "", "", 3)
                            showProgressDialog("")
                        } else {
                            Toast.makeText(this, getString(R.string.enter_id), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                // For manager_password, empty input is still sent, as an empty passcode with mode
                // 1; every other type gets the content_is_empty toast.
                if (type == "manager_password"){
                    presenter2.addPass(uid!!, "", "", "", 1)
                    showProgressDialog("")
                }else {
                    Toast.makeText(this, getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume, so NFC is set up after returning from the background as well
        // as on first show.
        if (type == "manager_card") {
            initNfc()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any progress dialog still showing when the screen is destroyed.
        cancelProgressDialog()
    }

}
