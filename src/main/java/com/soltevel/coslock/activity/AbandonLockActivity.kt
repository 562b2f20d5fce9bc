/*
 * Lets the user give up a lock, identified by the mac_id passed in the intent, after typing a
 * password and confirming it in a dialog. initIntentData stores mac_id before initView, which
 * reads the user id from preferences and wires the buttons. Confirming sends uid, mac_id and
 * password to the presenter's abandonLock and, if Bluetooth is on, drops the app's BLE link at
 * once. The presenter answers through showError, which shows a toast, or showSuccess, which opens
 * MainActivity.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AbandonLockPresenter
import com.soltevel.coslock.mvp.view.AbandonLockView
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager

class AbandonLockActivity: BaseActivity(), AbandonLockView.View {
    val presenter by lazy { AbandonLockPresenter() }
    var uid: Int? = 0
    /**
     * Null when the intent carries no "mac_id" extra.
     */
    var mac_id:String? = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_abandon_lock
    }

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
    }

    override fun initView() {
        // Attached before any button is wired, so the presenter can call back into showError or
        // showSuccess.
        presenter.attachView(this)
        // Falls back to 0 when no user id is stored.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        findViewById<TextView>(R.id.tv_tittle).let {
            it.text = getString(R.string.abandon_lock)
        }
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        val naviView=findViewById<View>(R.id.naviView)
        extendView(naviView)

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val pwd = findViewById<EditText>(R.id.et_pwd)
            val content = pwd.text.toString()
            // An empty password only shows a toast; no dialog opens and no request is sent.
            if(Util.isEmpty(content)){
                Toast.makeText(this, getString(R.string.plz_input_pwd),Toast.LENGTH_SHORT).show()
            }else{
                var title_content = getString(R.string.abandon_confirm)
                showConfirmDialog(title_content,content)
            }
        }
    }

    /**
     * The password is captured when the dialog opens, so editing the field afterwards does not
     * change what is sent.
     */
    fun showConfirmDialog(title_content:String, pwd: String){
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()

        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_confirm, null)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_sure = view.findViewById<TextView>(R.id.tv_sure)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        tv_title.setText(title_content)
        tv_cancel.setOnClickListener { dialog.dismiss() }

        tv_sure.setOnClickListener {
            // The request is sent first, then the BLE link is closed straight away without waiting
            // for the presenter's reply.
            presenter.abandonLock(uid!!, mac_id!!,pwd)
           if(BleManager.getInstance().isBlueEnable){
               MyApp.getInstance()!!.disConnectBle()
           }
            dialog.dismiss()
        }
        dialog.setView(view)

        dialog.show()
    }

    override fun abandonSuccess() {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * The message text is ignored; any success leads to the main page.
     */
    override fun showSuccess(msg: String) {
        goPage(MainActivity::class.java)
    }
}
