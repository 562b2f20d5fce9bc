/*
 * Asks for a guest's phone number and checks through CheckPresenter whether that guest has checked
 * in. Only a reply of "1" moves on to IdCardActivity with that number; any other reply shows a
 * toast and stays on this screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CheckPresenter
import com.soltevel.coslock.mvp.view.CheckView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_id_ready.*

class IdReadyActivity:BaseActivity(), CheckView.View {

	// Read from preferences in initView, with 0 when no user id is stored.
	var uid:Int? = 0
	val presenter by lazy { CheckPresenter() }
	// Holds the number typed at the last tap, so isIn forwards the number that was checked.
	var mobile: String? = ""

	override fun getLayoutId(): Int {
		return R.layout.activity_id_ready
	}

	override fun initIntentData(intent: Intent) {
	}

	override fun initView() {
		presenter.attachView(this)
		extendView(naviView)

		uid = UserPreference.getInt(UserPreference.USERID,0)

		tv_tittle.text = "登记信息"
		rl_back.setOnClickListener {
			finish()
		}

		tv_finish.setOnClickListener {
			mobile = ed_phone.text.toString()
			if (Util.isEmpty(mobile)) {
				val toast = Toast.makeText(this,"请输入正确的手机号码",Toast.LENGTH_SHORT)
				toast.show()
			} else {
				presenter.isCheckIn(uid!!,mobile!!)
				// Hides the keyboard only after a request has been sent, so it stays open for
				// correcting an empty entry.
				closeKeyBord(ed_phone,this)
			}

		}
	}

	override fun showSuccess(msg: String) {

	}

	override fun isIn(i: String) {
		// The reply is compared as the text "1"; every other value, including "0", counts as not
		// checked in.
		if (i == "1") {
			val bundle = Bundle()
			bundle.putString("phone",mobile)
			bundle.putInt("src",1)
			goPage(IdCardActivity::class.java,bundle)
			finish()
		} else {
			val toast = Toast.makeText(this,"房客尚未入住，请添加入住后进行身份登记",Toast.LENGTH_SHORT)
			toast.show()
		}
	}


}
