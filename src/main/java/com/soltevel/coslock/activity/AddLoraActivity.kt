/*
 * Lets the user add a gateway by entering a 12-character hex address and a name, then sending both
 * through LoraPresenter.addGateway. The address can be typed or filled from a QR scan. The scan
 * button checks the camera permission and, if it is missing, requests it through AndPermission
 * with code 222; once granted it opens QrScanActivity, and the scan result is written back into
 * et_note. The presenter is attached in initView before any click can reach it. Its showSuccess
 * callback closes the screen, and showError shows a toast.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LoraPresenter
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.utils.Util
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes
import kotlinx.android.synthetic.main.activity_add_lora.*

class AddLoraActivity : BaseActivity(), LoraView.View {

    // Created on first access; initView attaches this activity as its view so the presenter's
    // callbacks reach this screen.
    val presenter: LoraPresenter by lazy {
        LoraPresenter()
    }
    // Set from the stored USERID in initView, with 0 as the fallback; the !! in the finish handler
    // relies on it never being set to null.
    var uid: Int? = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_add_lora
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        extendView(naviView)
        tv_tittle.text = if (Util.isChinese(this))  "添加网关" else getString(R.string.add)
        rl_back.setOnClickListener {
            finish()
        }
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_finish.setOnClickListener {
            val address = et_note.text.toString()
            val name = et_note2.text.toString()
            // the gateway address must be 12 hex characters
            if (!Util.isEmpty(address) && address.length == 12 && Util.isOnlyHex(address)) {
                // A valid address with an empty name only shows a prompt and sends nothing.
                if (Util.isEmpty(name)) {
                    Toast.makeText(this, getString(R.string.note_set), Toast.LENGTH_SHORT).show()
                } else {
                    // The name fills two argument slots and the last argument is empty; for
                    // example, address "A1B2C3D4E5F6" with name "Hall" is sent as is.
                    presenter.addGateway(uid!!, 0, name, name, address, "")
                }
            } else {
                Toast.makeText(this, getString(R.string.format_error), Toast.LENGTH_SHORT).show()
            }
        }
        iv_scan.setOnClickListener {
            askP()
        }
    }

    private fun openCarme() {
        val intent = Intent(this, QrScanActivity::class.java)
        // onActivityResult checks for this same request code to pick out the scanner's result.
        startActivityForResult(intent, 0xC0DE)
    }

    private fun askP() {
        // If the permission is already held, the scanner opens directly; otherwise a BaseActivity
        // dialog appears first, and the system request is made only from its onGet callback.
        if (AndPermission.hasPermission(this, Manifest.permission.CAMERA)) {

            openCarme()
        } else {
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@AddLoraActivity)
                            .requestCode(222)
                            .permission(
                                    Manifest.permission.CAMERA
                            )
                            .callback(this@AddLoraActivity)
                            .start()
                }
            })
        }
    }

    // AndPermission calls this on the activity when request 222 is granted; it stores 1 under SC
    // and then opens the scanner.
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        //申请的权限全部允许
        UserPreference.putInt(UserPreference.SC, 1)
        openCarme()
    }

    // A denial also stores 1 under SC, but the scanner does not open.
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
    }

    override fun showGateList(list: BaseList<GateBean>) {
        TODO("Not yet implemented")
    }

    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code that carries data is used; the
        // "SCAN_RESULT" extra replaces the address text, which must still pass the 12-hex check
        // when finish is pressed.
        if (requestCode == 0xC0DE && data != null && resultCode == Activity.RESULT_OK) {
            val bundle = data.extras
            val scanResult = bundle!!.getString("SCAN_RESULT")
            et_note.setText(scanResult, TextView.BufferType.EDITABLE)
        }
    }

}
