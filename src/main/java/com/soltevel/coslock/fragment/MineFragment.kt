/*
 * Builds the profile screen from values stored in UserPreference: the user name, ID, avatar, and
 * the rows that are shown or hidden. Each row opens its own activity through goPage. initView
 * attaches the presenter and reads the user ID once. onResume reads the auth flag and names again,
 * so changes made on other screens appear when the user returns. The presenter reports back
 * through showPass, showError and showSuccess, and showSuccess asks it for the pass list again
 * using the stored uid.
 */
package com.soltevel.coslock.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AboutUsActivity
import com.soltevel.coslock.activity.GatewayActivity
import com.soltevel.coslock.activity.LanguageSelectActivity
import com.soltevel.coslock.activity.LoraListActivity
import com.soltevel.coslock.activity.ManagerCardActivity
import com.soltevel.coslock.activity.MessageActivity
import com.soltevel.coslock.activity.MoreSettingActivity
import com.soltevel.coslock.activity.SetLockActivity
import com.soltevel.coslock.activity.UserInfoActivity
import com.soltevel.coslock.activity.WxBindActivity
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ManagerPresenter
import com.soltevel.coslock.mvp.view.ManagerView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseFragment(), ManagerView.View {
    // Only the value 1 selects the real-name branch in onResume; any other value uses the nickname
    // path.
    private var isAuth = 0

    // Set in initView and read by showSuccess, so a callback that arrives before initView would
    // request the list for 0.
    private var uid = 0
    val presenter by lazy { ManagerPresenter() }

    private var avatar = ""

    // Holds the last entry of type 1 seen by showPass.
    private var pBean :PassBean?= null
    private var cBean :PassBean?= null

    companion object {
        /**
         * Attaches an empty Bundle as arguments, so the fragment has no parameters.
         */
        fun getInstance(): MineFragment {
            val fragment = MineFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        isAuth = UserPreference.getInt(UserPreference.ISAUTH, 0)

        // Name fallback order: an authorized user gets real name, then nickname, then the
        // placeholder string. Anyone else gets nickname, then the placeholder. Values that
        // Util.isEmpty rejects fall through to the next choice.
        if (isAuth ==1){
            if (!Util.isEmpty(UserPreference.getString(UserPreference.REALNAME, ""))){
                tv_username.text = UserPreference.getString(UserPreference.REALNAME, "")
            }else if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME, ""))){
                tv_username.text = UserPreference.getString(UserPreference.NICKNAME, "")
            }else{
                tv_username.text = getString(R.string.no_id_user)
            }
        }else{
            if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME, ""))){
                tv_username.text = UserPreference.getString(UserPreference.NICKNAME, "")

            }else{
                tv_username.text = getString(R.string.no_id_user)


            }
        }
    }

    override fun initView() {
        exploreView(naviView)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        // The WeChat binding row is made visible only when the locale check passes and BIND is
        // still 0.
        if (Util.isChinese(requireActivity())){
            if (UserPreference.getInt(UserPreference.BIND,0) == 0){
                fl_wx!!.visibility = View.VISIBLE
                fl_wx!!.setOnClickListener {
                    goPage(WxBindActivity::class.java)
                }
            }
        }
        iv_back!!.visibility = View.GONE
        // The ID label is the resource text followed by the number, so user 123 shows R.string.id2
        // plus "123".
        tv_userphone.text = getString(R.string.id2)+UserPreference.getInt(UserPreference.USERID,0)


        avatar = UserPreference.getString(UserPreference.AVATAR, "")!!
        // The avatar loads only when one is stored, with R.mipmap.welcome_icon as the placeholder
        // image.
        if (!Util.isEmpty(avatar)){
            Util.loadServiceRoundImg(userheadImg, avatar, R.mipmap.welcome_icon)
        }

        // When the app-name resource equals this literal, the language and about rows are hidden.
        // Their click listeners below are still attached.
        if (getString(R.string.app_name) == "云智慧"){
            fl_language!!.visibility = View.GONE
            rl_us!!.visibility = View.GONE

        }


        fl_gateway!!.setOnClickListener {
            goPage(GatewayActivity::class.java)
        }
        fl_lora!!.setOnClickListener {
            goPage(LoraListActivity::class.java)

        }
        tv_add.setOnClickListener{
            goPage(SetLockActivity::class.java)
        }
        rl_setting.setOnClickListener {
            goPage(MoreSettingActivity::class.java)
        }
        rl_us!!.setOnClickListener {
            goPage(AboutUsActivity::class.java)
        }
        fl_language.setOnClickListener {
            goPage(LanguageSelectActivity::class.java)
        }
        rl_userinfo.setOnClickListener {
            goPage(UserInfoActivity::class.java)
        }
        fl_mPassword.setOnClickListener {
            goPage(ManagerCardActivity::class.java)
        }
        fl_message!!.setOnClickListener {
            goPage(MessageActivity::class.java)

        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_mine



    override fun showPass(list: List<PassBean>) {
        // If several entries have type 1, the last one sets both the text and pBean.
        for (bean in list){
            if (bean.type == 1){
//                密码
                tv_pwd!!.text = hidePassword(bean.password)
                pBean = bean

            }

        }
    }

    override fun showError(msg: String) {
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

    }

    override fun showSuccess(msg: String) {
        presenter.getPassList(uid)
    }

    private fun hidePassword(pass:String):String{
        var subPass = pass
        // Only six-character values are masked. Any other length, including empty, is returned
        // unchanged.
        if (subPass.length != 6){
            return subPass
        }else{
//            只显示首位，其余用 * 表示
            val cmAnimal = StringBuffer()
            // Index 0 keeps its character and indexes 1 to 5 become "*", so "123456" shows as
            // "1*****".
            for (i in 0..subPass.length-1){
                cmAnimal.append(if (i<1){
                    subPass[i]
                }else{
                    "*"
                })
            }
            return String(cmAnimal)
        }

    }
}
