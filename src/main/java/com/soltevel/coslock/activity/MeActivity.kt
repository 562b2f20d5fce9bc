/*
 * Shows the user's profile screen from values stored in UserPreference: display name, user ID,
 * avatar, balance and rows that open other screens. initView attaches the presenter, fills the
 * fixed fields and wires every click listener once. onResume runs on each return to the screen and
 * refreshes the name and balance, so edits made on other screens appear. When the presenter
 * reports success, showSuccess asks it for the pass list for the stored uid, and showPass then
 * displays a masked password from that list.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ManagerPresenter
import com.soltevel.coslock.mvp.view.ManagerView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.fragment_mine.*

class MeActivity:BaseActivity(), ManagerView.View {
    override fun getLayoutId(): Int = R.layout.fragment_mine
    val presenter by lazy { ManagerPresenter() }
    private var uid = 0

    override fun initIntentData(intent: Intent) {

    }

    override fun onResume() {
        super.onResume()
        // isAuth is read again on each resume. When it is 1 the name falls back from real name to
        // nickname to a placeholder. Otherwise the real name is never shown, only the nickname or
        // the placeholder.
        isAuth = UserPreference.getInt(UserPreference.ISAUTH, 0)
        if (isAuth == 1) {
            if (!Util.isEmpty(UserPreference.getString(UserPreference.REALNAME, "")))
                tv_username.text = UserPreference.getString(UserPreference.REALNAME, "")
            else if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME, "")))
                tv_username.text = UserPreference.getString(UserPreference.NICKNAME, "")
            else
                tv_username.text = getString(R.string.no_id_user)
        } else {
            if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME, "")))
                tv_username.text = UserPreference.getString(UserPreference.NICKNAME, "")
            else tv_username.text = getString(R.string.no_id_user)
        }
        // The balance row is shown only when Util.isChinese is true. An empty stored CASH value
        // leaves just the unit suffix as the text.
        if (Util.isChinese(this)){
            val cash = UserPreference.getString(UserPreference.CASH, "")
            fl_pay!!.visibility = View.VISIBLE
            tv_pay!!.text = "${cash}元"
            fl_pay!!.setOnClickListener { goPage(PayActivity::class.java) }
        }

    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The bind row appears only when BIND is 0, which is also the value used when nothing is
        // stored.
        if (Util.isChinese(this) && UserPreference.getInt(UserPreference.BIND, 0) == 0){
            fl_wx!!.visibility = View.VISIBLE
            fl_wx!!.setOnClickListener { goPage(WxBindActivity::class.java) }
        }

        // The ID label is the string resource followed by the numeric user id, so user 42 shows
        // the resource text then "42".
        tv_userphone.text = getString(R.string.id2) + UserPreference.getInt(UserPreference.USERID, 0)

        // The avatar is loaded into userheadImg only when the stored path is non-empty.
        avatar = UserPreference.getString(UserPreference.AVATAR, "")!!
        if (!Util.isEmpty(avatar))
            Util.loadServiceRoundImg(userheadImg, avatar, R.mipmap.welcome_icon)
        // When the app name resource equals this exact name, the language and about rows are
        // hidden.
        if (getString(R.string.app_name) == "云智慧"){
            fl_language!!.visibility = View.GONE
            rl_us!!.visibility = View.GONE
        }
        fl_gateway!!.setOnClickListener { goPage(GatewayActivity::class.java) }
        fl_lora!!.setOnClickListener { goPage(LoraListActivity::class.java) }
        tv_add.setOnClickListener { goPage(SetLockActivity::class.java) }
        rl_setting.setOnClickListener { goPage(MoreSettingActivity::class.java) }
        rl_us!!.setOnClickListener { goPage(AboutUsActivity::class.java) }
        fl_language.setOnClickListener { goPage(LanguageSelectActivity::class.java) }
        rl_userinfo.setOnClickListener { goPage(UserInfoActivity::class.java) }
        fl_mPassword.setOnClickListener { goPage(ManagerCardActivity::class.java) }
        fl_message!!.setOnClickListener { goPage(MessageActivity::class.java) }
        iv_back!!.setOnClickListener { finish() }
    }

    override fun showPass(list: List<PassBean>) {
        // Entries whose type is not 1 are skipped. If several have type 1, the last one sets both
        // tv_pwd and pBean. An empty list leaves the previous text in place.
        loop@ for (passBean in list) {
            if (passBean.type != 1) {
                continue@loop
            }
            tv_pwd!!.text = hidePassword(passBean.password)
            pBean = passBean
        }
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg , Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // The message is ignored; it only triggers a reload of the pass list using the uid read in
        // initView.
        presenter.getPassList(uid)
    }

    private var isAuth = 0
    private var avatar = ""
    // pBean holds the last type-1 entry shown by showPass.
    private var pBean: PassBean?= null
    private var cBean: PassBean?= null

    // Shows only the first character of a six-character password
    private fun hidePassword(pass: String): String {
        // Any other length is returned in full, so "1234" stays "1234". "123456" becomes "1*****".
        if (pass.length != 6) return pass
        val buffer = StringBuffer()
        for (index in 0..5) {
            if (index < 1) {
                buffer.append(pass[index])
            }else {
                buffer.append("*")
            }
        }
        return buffer.toString()
    }

}
