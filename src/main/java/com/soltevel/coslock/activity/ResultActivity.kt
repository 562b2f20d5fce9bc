/*
 * Shows the outcome of a failed lock opening from the "result" int extra and an optional
 * serialized "device" extra. The title shows the device's note, or its bluetooth name when the
 * note is empty. Code 1 asks for identity verification and shows a button. It opens IdCardActivity
 * with the stored mobile number on NFC phones, and otherwise sets up face config and opens
 * IdentityAuthenActivity. Codes 3, 4 and 5 only set a reason text. Any other code, including the
 * default 0, leaves the reason as the layout sets it.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_result.*

class ResultActivity:BaseActivity(){


    private var devide:Device ?=null

    var res:Int =0

    override fun getLayoutId(): Int {
        return R.layout.activity_result
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {

        res=intent.getIntExtra("result",0)
        // The extra is read twice, so the cast runs only when a device was actually passed.
        if(intent.getSerializableExtra("device")!=null)
            devide=intent.getSerializableExtra("device") as Device

        if(devide!=null){
            if(!Util.isEmpty(devide!!.note))
                tv_tittle.text=devide!!.note
            else
                tv_tittle.text=devide!!.bluetooth
        }
        if(1==res){
            tv_fail_reason.text=getString(R.string.need_id_to_open)
            btn_operate.visibility= View.VISIBLE
            btn_operate.setOnClickListener {
                if(NfcUtil.hasNfc(this)){
                    var phone=UserPreference.getString(UserPreference.MOBILE,"")
                    var bundle=Bundle()
                    bundle!!.putString("phone",phone)
                    goPage(IdCardActivity::class.java,bundle)
                }else{
                    MyApp.instance!!.setFaceConfig()
                    goPage(IdentityAuthenActivity::class.java)
                }
                // Runs after either branch, so this result screen is not left in the back stack
                // behind the verification page.
                finish()
            }
        }else if(3==res){
            tv_fail_reason.text=getString(R.string.open_time_out)
        }else if(4==res){
            tv_fail_reason.text=getString(R.string.not_open_time)
        }else if (5==res){
            tv_fail_reason.text="认证对比未通过，开锁失败，点击图标重试"
        }

        // The back arrow and the result icon both just close the screen, which the code-5 text
        // offers as the way to retry.
        rl_back.setOnClickListener { finish() }
        iv_result.setOnClickListener { finish() }
    }
}
