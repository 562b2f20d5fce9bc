/*
 * Turns an ID-card photo into a saved card record in two server round trips. A photo from the
 * camera (after a permission step) or from the album is shown in iv_card and passed to upload,
 * which remembers its path, clears any earlier recognition and calls uploadAvatar. uploadSuccess
 * then stores the recognised IdCardInfo and shows its fields. Submit is refused until that info
 * has an idNo, and then it sends the file bytes and the fields with addIdCard. The permission
 * request and the camera result share request code 222.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.IdCardInfo
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.UserInfo1
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.UploadIdCardPresnter
import com.soltevel.coslock.mvp.view.UploadIdCardView
import com.soltevel.coslock.utils.FileUtil
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.Util
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.File

/**
 * ID-card registration. The card picture (camera or album) is uploaded through
 * UploadIdCardPresnter.uploadAvatar, whose reply (uploadSuccess) carries the recognised fields;
 * addIdCard then saves them with the picture for the phone number the caller passed ("phone").
 * "src" 1 is the front desk registering a guest; otherwise the user verifies himself, and the
 * stored ISAUTH flag that the callers read is refreshed from the server before the page closes.
 */
class IdCardActivity : BaseActivity(), UploadIdCardView.View {
    /**
     * Logged-in user id from UserPreference, set in initView and sent with every presenter call.
     */
    var uid = 0
    private var phone: String? = ""
    /**
     * 1 when the front desk opens the page; any other value, including 0 when the extra is absent,
     * takes the self-verification path in showSuccess.
     */
    private var src = 0

    /*
    身份证图片
     */
    private var cardPath: String? = null
    /**
     * Recognition result for the picture at cardPath. It stays null until uploadSuccess and is
     * reset by every new upload, so a submit never pairs an older result with a newer photo.
     */
    private var cardInfo: IdCardInfo? = null

    val presenter by lazy {
        UploadIdCardPresnter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_id_card
    }

    override fun initIntentData(intent: Intent) {
        phone = intent.getStringExtra("phone")
        src = intent.getIntExtra("src", 0)
    }

    override fun initView() {
        presenter.attachView(this)
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle).text = "身份证登记"
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<TextView>(R.id.tv_phone).text = phone

        findViewById<ImageView>(R.id.iv_card).setOnClickListener { askCamera() }
        findViewById<TextView>(R.id.tv_take).setOnClickListener { askCamera() }
        findViewById<TextView>(R.id.tv_pick).setOnClickListener {
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>?) {
                        if (result.isNullOrEmpty()) {
                            return
                        }
                        // The selector's path is parsed as a Uri and turned into a file path; an
                        // empty result aborts silently, leaving the previous picture and info in
                        // place.
                        val path = ImageLoaderUtils.getImageAbsolutePath(this@IdCardActivity, Uri.parse(result[0].path))
                        if (Util.isEmpty(path)) {
                            return
                        }
                        Glide.with(this@IdCardActivity).load(File(path)).into(findViewById<ImageView>(R.id.iv_card))
                        upload(path)
                    }

                    override fun onCancel() {

                    }
                })
        }

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            val info = cardInfo
            // A non-null cardInfo means upload has already set cardPath, which is why cardPath!!
            // below depends on this check coming first.
            if (info == null || Util.isEmpty(info.idNo)) {
                Toast.makeText(this, "请先拍摄或选择身份证照片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(phone)) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showProgressDialog("")
            presenter.addIdCard(
                uid, phone!!, File(cardPath!!).readBytes(), info.name, info.sex, info.nation,
                info.birthday, info.address, info.idNo
            )
        }
    }

    private fun askCamera() {
        // If the camera is already granted, the photo is taken at once. Otherwise showCarDialog
        // comes first, and the system request starts only from its onGet callback, with a grant
        // arriving in getCameraYes.
        if (AndPermission.hasPermission(this, android.Manifest.permission.CAMERA)) {
            takePhoto()
            return
        }
        showCarDialog(object : PermissonGetter {
            override fun onGet() {
                // Request code 222 ties this request to the @PermissionYes(222) handler below.
                AndPermission.with(this@IdCardActivity)
                    .requestCode(222)
                    .callback(this@IdCardActivity)
                    .permission(android.Manifest.permission.CAMERA)
                    .start()
            }
        })
    }

    private fun takePhoto() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 222)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A capture that returns no data ends here, before the request code is checked.
        if (data == null) {
            return
        }
        // Without an output file the camera returns a thumbnail Bitmap in the "data" extra.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            // The thumbnail is written by FileUtil.saveBitmap as idcard.jpg, and the path built
            // below from externalCacheDir must match where that call writes, since uploadAvatar
            // and the later readBytes use it.
            val bitmap = data.extras?.get("data") as Bitmap?
            if (bitmap != null) {
                FileUtil.saveBitmap("idcard.jpg", bitmap, this)
                findViewById<ImageView>(R.id.iv_card).setImageBitmap(bitmap)
                upload(applicationContext.externalCacheDir!!.absolutePath + "/images/idcard.jpg")
            }
        }
    }

    private fun upload(path: String) {
        // cardPath is set and cardInfo cleared before the request, so a failed upload leaves
        // submit blocked until another picture is recognised.
        cardPath = path
        cardInfo = null
        showProgressDialog("")
        presenter.uploadAvatar(uid, path)
    }

    override fun uploadSuccess(idcardInfo: IdCardInfo) {
        cancelProgressDialog()
        cardInfo = idcardInfo
        findViewById<TextView>(R.id.tv_name).text = idcardInfo.name
        findViewById<TextView>(R.id.tv_sex).text = idcardInfo.sex
        findViewById<TextView>(R.id.tv_nation).text = idcardInfo.nation
        findViewById<TextView>(R.id.tv_birthday).text = idcardInfo.birthday
        findViewById<TextView>(R.id.tv_id_no).text = idcardInfo.idNo
        findViewById<TextView>(R.id.tv_address).text = idcardInfo.address
    }

    /**
     * addIdCard saved the card. A guest registered by the front desk ends here; a user who
     * verified himself first reloads his own record so ISAUTH is up to date.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, if (Util.isEmpty(msg)) "登记成功" else msg, Toast.LENGTH_SHORT).show()
        if (src == 1) {
            finish()
        } else {
            presenter.getMyInfo(uid)
        }
    }

    override fun showMyInfo(myInfo: UserInfo) {
        // Stores the server's is_auth for other screens to read; if getMyInfo fails instead,
        // showError only shows the message and the page stays open.
        UserPreference.putInt(UserPreference.ISAUTH, myInfo.is_auth)
        finish()
    }

    // This page never asks for the stored card (getIdCardInfo) or deletes it (deleteCard).
    override fun showIdCardInfo(userInfo: UserInfo1) {
    }

    override fun deleteSuccess() {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @PermissionYes(222)
    fun getCameraYes(grantedPermissions: List<String?>?) {
        // AndPermission calls this for request 222 once the camera is granted; a denial lands in
        // getCameraNo, which does nothing, so the user stays on the page.
        takePhoto()
    }

    @PermissionNo(222)
    fun getCameraNo(deniedPermissions: List<String?>?) {
    }
}
