/*
 * Adds an administrator (staff member) by phone number for the logged-in user. The add button
 * trims the input and checks it with PhoneUtil. For a valid number it shows a progress dialog and
 * calls presenter.addStaff with the stored user id. showError and showSuccess both dismiss the
 * dialog, and success also closes the screen. The other StaffView.View callbacks are left empty
 * because this screen never loads lists.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.StaffBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.StaffPresenter
import com.soltevel.coslock.mvp.view.StaffView
import com.soltevel.coslock.utils.PhoneUtil
import kotlinx.android.synthetic.main.activity_second_add.*

class SecondAddActivity : BaseActivity(),StaffView.View{

    val presenter: StaffPresenter by lazy { StaffPresenter() }

    var uid:Int=0

    override fun getLayoutId(): Int {
        return R.layout.activity_second_add
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle!!.text = getString(R.string.set_admin)
        rl_back.setOnClickListener { finish() }
        // The user id is read once here, and the value 0 is used if none is stored.
        uid=UserPreference.getInt(UserPreference.USERID,0)
        tv_add.setOnClickListener {
            val phone = ed_phone!!.text.toString().trim()
            if(PhoneUtil.isPhone(phone)){
                showProgressDialog("")
                presenter.addStaff(uid,phone)
            }else{
                // An invalid number only shows a toast and sends no request, so no dialog has to
                // be dismissed.
                Toast.makeText(this,getString(R.string.input_correct_phone),Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {

    }

    override fun showGroupList(groupList: List<Category>) {

    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
    }

    override fun showStaffList(list: BaseList<StaffBean>) {

    }

    override fun showSuccess(msg: String) {
        // finish() only schedules the close, so the dialog can still be dismissed right after it.
        finish()
        cancelProgressDialog()
    }

    override fun onDelete() {

    }

    override fun onRoomChange(isAll: Boolean, size: Int) {

    }
}
