/*
 * Shows the QR image for one lock, fetched through DeviceInfoPresenter, and lets the user save it
 * to the photo album. The intent supplies the lock id, bluetooth name, note and group. initView
 * attaches the view and requests the image address with the stored user id, and the presenter
 * answers through showQcAddress. That callback loads the image and only then wires the save
 * button. Below API 33, saving needs the write-storage permission, requested with code 222, and
 * the annotated callbacks finish the flow; on API 33 and above it saves at once.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.utils.FileUtil
import com.soltevel.coslock.utils.Util
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

class MiniQrCodeActivity : BaseActivity() , DeviceInfoView.View{
    var uid = 0
    var lock_id : Int? = 0
    val presenter: DeviceInfoPresenter by lazy { DeviceInfoPresenter() }
    private var packageName : String? = ""
    /**
     * getIntExtra falls back to 0 when "id" is absent, so lock_id is never null here. The string
     * extras stay null when absent.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
        bluetooth = intent.getStringExtra("bluetooth")
        note = intent.getStringExtra("note")
        packageName = intent.getStringExtra("group")
    }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.wechat_qrcode)
        presenter.attachView(this as IBaseView?)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The lock_id!! cannot throw, since initIntentData only ever stores a non-null Int.
        presenter.getWechatQrAddress(uid,lock_id!!,"YOUR_WECHAT_APP_ID")


    }

    private var bluetooth : String? = null
    private var note : String? = null
    override fun getLayoutId(): Int
        = R.layout.activity_mini_qr_code

    override fun showDeviceInfo(info: DeviceInfo) {

    }

    override fun showSuccess(msg: String) {

    }

    /**
     * The save listener is attached only once a non-empty path arrives, so tapping save before
     * that does nothing.
     */
    override fun showQcAddress(path: String) {
        if(!Util.isEmpty(path)){
            Util.loadServiceImg(findViewById(R.id.iv_qr),path,
                R.mipmap.welcome_icon)
            findViewById<TextView>(R.id.tv_save).setOnClickListener { getPer() }
        }

    }

    private fun getPer() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!AndPermission.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Both permission callbacks set this flag to 1. Once the user has answered one
                // request either way, later taps without the permission show a toast instead of
                // asking again.
                if (UserPreference.getInt(UserPreference.file, 0) == 1) {
                    Toast
                        .makeText(this, "缺少存储权限，无法进行后续操作", Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // The permission request starts only from the getter's onGet, and its result comes
                // back to the @PermissionYes/@PermissionNo methods through callback(this).
                showSavDialog(object : PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@MiniQrCodeActivity)
                            .requestCode(222)
                            .callback(this@MiniQrCodeActivity)
                            .permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .start()
                    }
                })
            } else {
                saveQR()
            }
        } else {
            saveQR()
        }
    }

    private fun saveQR() {
        val drawable = findViewById<ImageView>(R.id.iv_qr).drawable
        // The note, when set, names the saved image; otherwise the bluetooth name does
        val name: String
        if (Util.isEmpty(note)) {
            name = bluetooth!!
        } else {
            name = note!!
        }

        // Only a BitmapDrawable is saved, so nothing is written if the image has not loaded yet or
        // is another drawable type.
        if (drawable is BitmapDrawable) {
            val mBitmap = drawable.bitmap
            FileUtil.saveBitmapToAlbum(mBitmap, this, name, packageName!!)
        }
    }

    /**
     * The code 222 matches the request made in getPer. On a grant, the flag is recorded and the
     * save the user asked for is carried out.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String?>?) {
        UserPreference.putInt(UserPreference.file, 1)
        saveQR()

    }

    /**
     * On a denial, only the flag is recorded, so later taps show the toast.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String?>?) {
        UserPreference.putInt(UserPreference.file, 1)
    }
}
