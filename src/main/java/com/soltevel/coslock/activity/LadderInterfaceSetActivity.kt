/*
 * Edits a floor name for a given interface and returns it to the caller. The name must be 1 to 2
 * characters long: "12" is accepted, while "" or "123" only shows a toast.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import kotlinx.android.synthetic.main.activity_ladder_interface_set.*

class LadderInterfaceSetActivity:BaseActivity() {

	private var interfaceName: String? = ""
	private var setName: String? = ""

	override fun getLayoutId(): Int {
		return R.layout.activity_ladder_interface_set
	}

	override fun initIntentData(intent: Intent) {
		interfaceName = intent.getStringExtra("interface")
		setName = intent.getStringExtra("name")
	}

	override fun initView() {
		extendView(naviView)
		rl_back.setOnClickListener {
			finish()
		}
		tv_tittle.text = "设置楼层"

		tv_interface.text = interfaceName
		et_name.setText(setName,TextView.BufferType.EDITABLE)

		tv_sure.setOnClickListener {
			val name = et_name.text.toString()
			if (name.length in 1..2){
				// Reuses the launching intent, so the "interface" and "name" extras go back
				// together with "new".
				intent.putExtra("new",name)
				setResult(Activity.RESULT_OK,intent)
				finish()
			} else {
				val toast = Toast.makeText(this,"楼层名称长度请限制在1-2位",Toast.LENGTH_SHORT)
				toast.show()
			}
		}
	}

	override fun showSuccess(msg: String) {

	}
}
