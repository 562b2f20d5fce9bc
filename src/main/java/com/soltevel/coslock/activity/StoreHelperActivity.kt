/*
 * Shows a self check-in QR code built from a fixed page address plus the stored user id, and lets
 * the user save it as an image. Saving needs write-storage permission, which is requested through
 * AndPermission with request code 222. Its annotated callbacks record the outcome in a preference
 * flag. The upgrade button is wired only after the presenter reports the member level.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MemberPresenter
import com.soltevel.coslock.mvp.view.MemberView
import com.soltevel.coslock.utils.FileUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.QRcode
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import kotlinx.android.synthetic.main.activity_store_helper.*

import java.util.Date

class StoreHelperActivity : BaseActivity(), MemberView.View {
    override fun showSuccess(msg: String) {
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int = R.layout.activity_store_helper

    val presenter: MemberPresenter by lazy { MemberPresenter() }
    var bit: Bitmap? = null
    var uid: Int? = 0
    val baseUrL = "http://m.hotel-lock.example/pages/index/index?id="
    override fun initView() {
        presenter.attachView(this)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = "自助入住"
        val userId = UserPreference.getInt(UserPreference.USERID, 0)
        val ccc = baseUrL + userId
        // bit is assigned here and dereferenced with !! in saveQR, so saving depends on initView
        // having built the code.
        bit = QRcode().qrcode(ccc)
        val valueOf = UserPreference.getInt(UserPreference.USERID, 0)
        iv_qr.setImageBitmap(bit)
        tv_dw.setOnClickListener {
            if (AndPermission.hasPermission(this@StoreHelperActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveQR()
            }else if(UserPreference.getInt(UserPreference.file,0)==1){
                val toast = Toast.makeText(this,"缺少存储权限，无法进行后续操作",Toast.LENGTH_SHORT)
                toast.show()
                }else {
                showSavDialog(object : PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@StoreHelperActivity)
                                .requestCode(222)
                                .callback(this@StoreHelperActivity)
                                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .start()
                    }
                })
            }
        }
        presenter.hotelInfo(valueOf)
    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        // 申请的权限全部允许
        UserPreference.putInt(UserPreference.file,1)
        saveQR()
    }

    // 将权限设置为不在询问
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        // Setting the flag on denial as well stops later taps from reopening the permission
        // request.
        UserPreference.putInt(UserPreference.file,1)
    }
    private fun saveQR() {

        val pathImg = "${Date().time}.jpg"
        // The path shown to the user is built here on its own, while FileUtil.saveBitmap receives
        // only the file name, so both must refer to the same folder. externalCacheDir!! throws
        // when external storage is unavailable.
        val trim: String = applicationContext.externalCacheDir!!.absolutePath + "/images/" + pathImg
        FileUtil.saveBitmap(pathImg, bit!!, this)
        val toast = Toast.makeText(this,"已保存到$trim",Toast.LENGTH_LONG)
        toast.show()
        LogUtil.i("api", "============$trim+++++++++++")
    }

    override fun memberLevel(level: Int) {
        // The upgrade button has no listener until this callback runs, and it passes the level
        // from this call to VipUpActivity.
        tv_up.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("level",level)
            goPage(VipUpActivity::class.java,bundle)
        }
    }

    override fun showNotMember(msg: String) {
        val toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
    }
}
