/*
 * Shows the account settings screen and wires each row to its action. A voice switch mirrors the
 * VOICE preference in both directions. Several rows open other screens, and the logout row asks
 * for confirmation before clearing stored data and returning to PswdLoginActivity. User info for
 * the stored USERID is requested in initView and again in onRestart. Each reply reaches
 * showUserInfo, which decides whether the encode and decode rows are shown.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.UidUserInfoPresenter
import com.soltevel.coslock.mvp.view.UidUserInfoView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_more_setting.*

class MoreSettingActivity : BaseActivity(), UidUserInfoView.View {

    // Created on first access. initView attaches this activity as the view before the first
    // getUserInfo call, so replies arrive through showUserInfo, showSuccess or showError.
    val presenter: UidUserInfoPresenter by lazy {
        UidUserInfoPresenter()
    }

    // Filled from the stored USERID in initView and reused by onRestart for refreshes.
    var uid: Int? = 0
    var isVoiceOn = false

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        // A stored 1 turns the switch on; 0 or any other value leaves it off.
        var isEncrptOn = UserPreference.getInt(UserPreference.VOICE, 0)
        switch_voice.isChecked = isEncrptOn == 1
        tv_tittle.text = getString(R.string.more_settting)
        rl_back.setOnClickListener {
            finish()
        }
        // Attached after isChecked is restored, so restoring the saved state does not write it
        // back to preferences.
        switch_voice.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                UserPreference.putInt(UserPreference.VOICE, 1)
            } else {
                UserPreference.putInt(UserPreference.VOICE, 0)
            }
        }
        fl_group.setOnClickListener {
            goPage(MakeGroupActivity::class.java)
        }
        fl_login.setOnClickListener {
            goPage(LoginSetActivity::class.java)
        }
        move.setOnClickListener {
            goPage(AdminLocksActivity::class.java)
        }
        fl_change.setOnClickListener {
            goPage(ChangeUserActivity::class.java)
        }

        // The row opening ChangeUserActivity stays visible only when Util.isChinese(this) returns
        // true.
        if (!Util.isChinese(this)) {
            fl_change.visibility = View.GONE
        }

        fl_cancel.setOnClickListener {
            goPage(CancelActivity::class.java)
        }

        rl_exist.setOnClickListener {
            val confirmText: String = getString(R.string.sure_log_out)
            showConfirmDialog(confirmText)
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getUserInfo(uid!!)
    }

    private fun showConfirmDialog(title_content: String) {
        val alert = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val inflate = LayoutInflater.from(this).inflate(R.layout.layout_dialog_confirm, null)
        val tv_cancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val tv_sure = inflate.findViewById<TextView>(R.id.tv_sure)
        val title = inflate.findViewById<TextView>(R.id.title)
        title.text = title_content
        tv_cancel.setOnClickListener {
            alert.dismiss()
        }
        tv_sure.setOnClickListener {
            // Order matters: preferences are deleted and all activities finished before
            // PswdLoginActivity is opened, then the dialog is dismissed.
            UserPreference.deleteSharePreferences()
            finishAllActivity()
            goPage(PswdLoginActivity::class.java)
            alert.dismiss()
        }
        alert.setView(inflate)
        alert.show()
    }


    override fun showSuccess(msg: String) {
    }

    // The encryption rows appear only when is_encryption is 1. Both open EncryptActivity with
    // encryption_num as "num", and "type" is 1 for the encode row and 2 for the decode row.
    // Listeners are re-set on every reply, so they carry the latest encryption_num.
    override fun showUserInfo(userInfo: UserInfo) {
        if (userInfo.is_encryption == 1) {
            ll_code.visibility = View.VISIBLE
            fl_encode.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("num", userInfo.encryption_num)
                bundle.putInt("type", 1)
                goPage(EncryptActivity::class.java, bundle)
            }
            fl_decode.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("num", userInfo.encryption_num)
                bundle.putInt("type", 2)
                goPage(EncryptActivity::class.java, bundle)
            }
        } else {
            ll_code.visibility = View.GONE
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
    }

    // Asks again when the user comes back to this screen, so ll_code visibility and the "num"
    // passed to EncryptActivity follow the newest reply.
    override fun onRestart() {
        super.onRestart()
        presenter.getUserInfo(uid!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_more_setting
    }
}
