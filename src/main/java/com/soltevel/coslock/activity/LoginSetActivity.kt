/*
 * Shows the login settings screen: the stored WX value from UserPreference labels the binding row
 * as bound or unbound, and while that value is zero a tap on the row starts a WeChat authorization
 * request through the open SDK. The value is read once in initView, so the label and the tap
 * behaviour keep the state from when the screen opened.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_login_set.*

class LoginSetActivity : BaseActivity() {
    var bind = 0
    var f = 0

    override fun initIntentData(intent: Intent) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login_set
    }

    override fun initView() {


        extendView(naviView)
        tv_tittle.text = getString(R.string.log_set)
        rl_back.setOnClickListener {
            finish()
        }
        var he = UserPreference.getInt(UserPreference.WX, 0)
        if (he == 0) {
            tv_bind.text = getString(R.string.unbund)
        } else {
            tv_bind.text = getString(R.string.bund)
        }
        fl_bind.setOnClickListener {
            // Checks the value captured when the view was built, so once it is non-zero the tap
            // does nothing and no new request is made.
            if (he == 0) {
                wxLogin()
            }

        }

    }

    /**
     * 授权登录
     */
    private fun wxLogin() {
        val APP_ID = "YOUR_WECHAT_APP_ID"
        //获取微信api
        val wxApi: IWXAPI = WXAPIFactory.createWXAPI(this, APP_ID)
        wxApi.registerApp(APP_ID)
        //判断是否安装微信
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req()
        // The scope asks for user info, and the state string is sent along with the request.
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        wxApi.sendReq(req)
        // The screen closes right after sending, and nothing in this activity waits for the
        // authorization result.
        finish()
    }

    override fun showSuccess(msg: String) {

    }


}
