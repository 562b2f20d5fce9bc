/*
 * Shows one gateway's details and lets the user copy its MAC, open its nearby locks, rename it,
 * change its cover image and request a firmware upgrade. The `type` intent extra selects the
 * backend: 0 uses GatewayPresenter, any other value uses LoraPresenter, while UploadFilePresenter
 * handles image upload. initView reads the id and type that initIntentData stores, so it expects
 * to run after it. showInfo caches the gateway's fields, and update() resends them all whenever
 * the cover (after upload) or the name (after NoticeSetActivity returns) changes. showSuccess then
 * redraws the cover from the cached value.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GatewayPresenter
import com.soltevel.coslock.mvp.presenter.LoraPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.File
import java.util.ArrayList

class GatewayInfoActivity : BaseActivity(), GatewayView.View, UploadFileView.View ,LoraView.View{
    /**
     * Created on first use; attachView in initView must run before any request so the callbacks
     * reach this activity.
     */
    val presenter by lazy { GatewayPresenter() }
    val presenter1 by lazy { UploadFilePresenter() }
    val presenter2 by lazy { LoraPresenter() }

    /**
     * Comes from the intent, defaulting to 0, and is later force-unwrapped for every request.
     */
    var id: Int? = 0
    var uid = 0
    /**
     * These fields are filled by showInfo and sent back together by update(), so a rename or cover
     * change resends the others unchanged.
     */
    var bluetooth = ""
    var mac = ""
    var note = ""
    var cover = ""
    var version = ""
    var lastVersion = ""
    /**
     * Local path of the picked image, shown as a preview before the upload finishes.
     */
    var mPath: String = ""
    /**
     * 0 routes requests to presenter, any other value to presenter2; 1 also hides the upgrade row.
     */
    var type = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_getyway_info
    }

    override fun initIntentData(intent: Intent) {
        id = intent.getIntExtra("id", 0)
        type = intent.getIntExtra("type", 0)
        // findViewById here needs the layout to be inflated already.
        if (type==1){
            val flUpgrade = findViewById<FrameLayout>(R.id.fl_upgrade)
            flUpgrade.visibility = View.GONE
        }
    }

    override fun initView() {
        val viewById = findViewById<View>(R.id.naviView)
        extendView(viewById)

        var textView = findViewById<TextView>(R.id.tv_tittle)
        textView.text = getString(R.string.gateway_info)

        var rl_back = findViewById<RelativeLayout>(R.id.rl_back)
        rl_back.setOnClickListener {
            finish()
        }

        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        // Falls back to 0 when no user id is stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        if (type==0){
            presenter.gatewayInfo(uid, id!!)
        }else{
            presenter2.gatewayInfo(uid, id!!)
        }
    }


    override fun showInfo(info: GateBean) {
        val textName = findViewById<TextView>(R.id.tv_name)
        // With an empty note the bluetooth name is shown, e.g. note "" shows the bluetooth value
        // instead.
        textName.text = if (Util.isEmpty(info.note)) info.bluetooth else info.note
        val textOnline = findViewById<TextView>(R.id.tv_online)
        // Only isOnline == 0 reads as offline; any other value shows online.
        textOnline.text =
            if (info.isOnline == 0) getString(R.string.offline) else getString(R.string.inline)
        bluetooth = info.bluetooth
        note = info.note
        cover = info.cover
        version= info.version
        lastVersion =info.lastVersion
        mac = info.mac_id
        var ImgCover = findViewById<ImageView>(R.id.iv_lock)
        Util.loadServiceRoundImg(ImgCover, info.cover, R.mipmap.welcome_icon)
        val textMac = findViewById<TextView>(R.id.tv_mac)
        textMac.text = info.mac_id
        // Copies whatever tv_mac currently shows, not the cached mac field.
        findViewById<FrameLayout>(R.id.fl_mac).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                getString(R.string.device_info_mac_address),
                (findViewById<TextView>(R.id.tv_mac)).text.toString()
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.mac_copy),Toast.LENGTH_SHORT).show()
        }
        findViewById<FrameLayout>(R.id.fl_nearby).setOnClickListener {
            //附近的锁
            val bundle = Bundle()
            // Passes both id and type so the nearby-lock page can use the same backend choice.
            bundle.putInt("id", id!!)
            bundle.putInt("type", type)
            goPage(NearbyLockActivity::class.java, bundle)
        }
        findViewById<FrameLayout>(R.id.fl_cover).setOnClickListener {
            // From API 33 on the READ_MEDIA_IMAGES permission is checked; otherwise
            // WRITE_EXTERNAL_STORAGE is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP2()
            } else {
                askP()
            }
        }
        findViewById<FrameLayout>(R.id.fl_name).setOnClickListener {
            //锁名称
            val intent: Intent? = Intent(this, NoticeSetActivity::class.java)
            intent?.putExtra("type", 10)
            intent?.putExtra("data", note)
            startActivityForResult(intent, Constants.REQUEST_STRING)
        }
        findViewById<FrameLayout>(R.id.fl_upgrade).setOnClickListener {
            // Always goes through presenter with the latest version from showInfo; success arrives
            // in upgradeSetSuccess.
            presenter.updateGateway(uid, id!!, lastVersion)
        }

    }

    /**
     * Sends every cached field through addGateway on the presenter that matches type; called after
     * a cover upload and after a rename.
     */
    private fun update() {
        if (type==0){
            presenter.addGateway(uid, id!!, bluetooth, note, mac, cover)
        }else{
            presenter2.addGateway(uid, id!!, bluetooth, note, mac, cover)
        }


    }

    override fun showGateList(list: BaseList<GateBean>) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {

    }

    override fun showRemoteSuccess(isWifi: Int) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun upgradeSetSuccess() {
        // Confirms the upgrade was set, then closes the screen.
        Toast.makeText(this, "已设定固件升级", Toast.LENGTH_SHORT).show()
        finish()

    }

    /**
     * Upload result: the returned path becomes the cover, which update() then saves.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        cover = path
        update()
    }

    override fun showSuccess(msg: String) {
        // Replaces the local preview with the cover now held in the cached field.
        var ImgCover = findViewById<ImageView>(R.id.iv_lock)
        Util.loadServiceRoundImg(ImgCover, cover, R.mipmap.welcome_icon)

    }

    /**
     * Once SC is 1, meaning a result for request 222 came back, a missing permission is throttled
     * through ASK. Starting from the default 1, the first attempt raises ASK to 2 and the second
     * to 3, each only toasting and returning. At 3, 3 % 3 == 0, so the dialog shows, and since ASK
     * is no longer raised it shows on every later attempt.
     */
    private fun askP() {
        if (AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            choosePic()
        } else {
            if (UserPreference.getInt(UserPreference.SC, 0) == 1) {
                if (UserPreference.getInt(UserPreference.ASK, 1) % 3 != 0) {
                    UserPreference.putInt(UserPreference.ASK, UserPreference.getInt(UserPreference.ASK, 1) + 1)
                    Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // The dialog's onGet starts the request with code 222, and the result reaches the
            // @PermissionYes/@PermissionNo(222) methods.
            showCarDialog(object : PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@GatewayInfoActivity)
                        .requestCode(222)
                        .callback(this@GatewayInfoActivity)
                        .permission(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE).start()
                }
            })

        }
    }

    fun choosePic() {

        // Opens the gallery for images only, with at most one selection.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Takes the first selected item as the single image.
                    mPath = result[0].path
                    LogUtil.i(
                        "api", ImageLoaderUtils.getImageAbsolutePath(
                            this@GatewayInfoActivity,
                            Uri.parse(
                                mPath
                            )
                        )
                    )
                    // Resolves the picker path to an absolute file path so it can be wrapped in a
                    // File for upload.
                    val pathEnd =
                        ImageLoaderUtils.getImageAbsolutePath(this@GatewayInfoActivity, Uri.parse(mPath))
                    val file = File(pathEnd)
                    var ImgCover = findViewById<ImageView>(R.id.iv_lock)
                    Util.loadLocalRoundImg(ImgCover, mPath, R.mipmap.welcome_icon)
                    // Uploads with tag "lockImg" and order -1; the resulting path comes back
                    // through doWhitImageUrl.
                    presenter1.upload(uid, "lockImg", file, -1)
                    LogUtil.i("api", "path = $mPath")
                }

                override fun onCancel() {}
            })
    }
    /**
     * Follows the same throttle as askP but checks READ_MEDIA_IMAGES and requests it together with
     * CAMERA.
     */
    private fun askP2() {
        if (AndPermission.hasPermission(this,  "android.permission.READ_MEDIA_IMAGES")) {
            choosePic()
        } else {
            if (UserPreference.getInt(UserPreference.SC, 0) == 1) {
                if (UserPreference.getInt(UserPreference.ASK, 1) % 3 != 0) {
                    UserPreference.putInt(UserPreference.ASK, UserPreference.getInt(UserPreference.ASK, 1) + 1)
                    Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT).show()
                    return

                }
            }
            showCarDialog(object : PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@GatewayInfoActivity)
                        .requestCode(222)
                        .callback(this@GatewayInfoActivity)
                        .permission(
                            Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES").start()

                }
            })

        }

    }

    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        // Setting SC on any outcome turns on the ASK throttle for later denied attempts.
        UserPreference.putInt(UserPreference.SC, 1)
        choosePic()

    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        // A denial only records SC; the picker does not open.
        UserPreference.putInt(UserPreference.SC, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result is ignored before the codes are checked, so a canceled edit with no data
        // changes nothing.
        if (data == null) return

        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_STRING) {
            var str = data?.getStringExtra("notice")
            val textName = findViewById<TextView>(R.id.tv_name)
            // The new name is shown at once, stored in note and then saved through update().
            textName.text = str
            note = str!!
            update()

        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Shows the error message as a toast in addition to the base handling.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


}
