/*
 * Lets the user pick one portrait from the gallery, upload it right away, and then submit the
 * returned link with a note as a face record. Tapping the image checks camera and storage or media
 * permissions, asking for them if needed, then opens the picker. The picked file goes to the
 * upload presenter, and its link comes back through doWhitImageUrl. The confirm button sends that
 * link, the note and the stored user id through the face presenter. Both presenters report back to
 * this activity, and showError uses isUpdate to tell which request failed.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.FaceBean
import com.soltevel.coslock.bean.FaceBleBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.FacePresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.FaceView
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

/**
 * 添加人脸
 * 从相册选择图片上传，返回链接
 */
class AddFaceActivity : BaseActivity(), UploadFileView.View, FaceView.View {
    /**
     * True only while a face submission is pending; picking an image sets it false, so an upload
     * error does not reset the picker.
     */
    var isUpdate = false
    /**
     * Presenter for the image upload; its result arrives in doWhitImageUrl.
     */
    val presenter1 by lazy { UploadFilePresenter() }
    /**
     * Presenter for submitting the face record; success arrives in showSuccess.
     */
    val presenter by lazy { FacePresenter() }
    var uid: Int? = 0
    /**
     * Cleared right after picking. It is then set to the link passed to
     * doWhitImageUrl. Submitting requires it to be non-empty.
     */
    var mPath = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_add_face
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {

        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)
        findViewById<TextView>(R.id.tv_tittle)!!.text = getString(R.string.create_face)

        findViewById<RelativeLayout>(R.id.rl_back)!!
            .setOnClickListener { finish() }
        presenter1.attachView(this)
        presenter.attachView(this)
        // Reads the stored user id, which falls back to 0 when none is saved.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // On Android 13 and later the picker needs READ_MEDIA_IMAGES, on older versions
        // WRITE_EXTERNAL_STORAGE; askP always asks for CAMERA as well.
        findViewById<ImageView>(R.id.iv_face)!!.setOnClickListener {
            // 从相册选择一张人像上传
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            isUpdate = false
        }

        findViewById<TextView>(R.id.tv_sure)!!.setOnClickListener {
            val note = findViewById<EditText>(R.id.ed_note)!!.text.toString()
            // The missing-image check runs before the note check, so a user missing both sees only
            // the image message.
            if (Util.isEmpty(mPath)) {
                Toast.makeText(this, getString(R.string.no_face_uploaded), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            if (Util.isEmpty(note)) {
                Toast.makeText(this, getString(R.string.set_note_name), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            // Marks the pending request as a submission, so a failure clears the picked image and
            // the user must pick again.
            isUpdate = true
            showProgressDialog("")
            presenter.uploadFace(uid!!, mPath, note)
        }
    }

    private fun openCarme(src: Int) {
        // Opens the gallery for images only with one selection allowed, so the callback gets a
        // single-item list.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Clears the old link at once, so it cannot be submitted while the new upload
                    // is pending.
                    mPath = ""
                    val localPath = result[0]!!.path
                    // The picker returns a URI string, which is turned into a filesystem path so
                    // it can be wrapped in a File for upload.
                    val imageAbsolutePath: String = ImageLoaderUtils.getImageAbsolutePath(
                        this@AddFaceActivity,
                        Uri.parse(localPath)
                    )
                    // The file is uploaded with "face" and -1 as the last arguments, and the
                    // resulting link is delivered to doWhitImageUrl.
                    val imageFile = File(imageAbsolutePath)
                    // 开始上传图片
                    presenter1.upload(
                        uid!!, "face", imageFile, -1
                    )
                    LogUtil.i("api", "path = $localPath")
                }

                override fun onCancel() {}
            })
    }

    /**
     * If CAMERA and the given permission are both held, the gallery opens at once; otherwise a
     * dialog is shown first, and accepting it requests both with code 222.
     */
    private fun askP(per: String) {
        if (AndPermission.hasPermission(this, Manifest.permission.CAMERA, per)) {
            openCarme(1)
        } else {
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@AddFaceActivity)
                        .requestCode(222)
                        .callback(this@AddFaceActivity)
                        .permission(
                            Manifest.permission.CAMERA, per
                        )
                        .start()
                }
            })
        }
    }

    /**
     * Called when request 222 is granted: stores SC as 1 and opens the gallery.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(
        grantedPermissions: List<String>
    ) {
        UserPreference.putInt(UserPreference.SC, 1)
        openCarme(1)
    }

    /**
     * Called when request 222 is denied: stores SC as 1 but does not open the gallery.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(
        deniedPermissions: List<String>
    ) {
        UserPreference.putInt(UserPreference.SC, 1)
    }

    // 图片上传完成，显示图片
    override fun doWhitImageUrl(path: String, order: Int) {
        cancelProgressDialog()
        // Keeps the uploaded link that the confirm button requires, then shows the image in the
        // tap target.
        mPath = path
        Util.loadServiceRectangleImg(findViewById<ImageView>(R.id.iv_face)!!, path, R.drawable.add)
    }

    /**
     * The face record was accepted, so the screen closes.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        finish()

    }

    override fun showFaceBleBean(bleStr: String) {
        TODO("Not yet implemented")
    }

    override fun showBleInfoList(list: List<FaceBleBean>) {
        TODO("Not yet implemented")
    }

    override fun showFaceList(list: BaseList<FaceBean>) {

    }

    override fun addFace(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    override fun notifySuccess() {
        TODO("Not yet implemented")
    }

    override fun showDecryptResult(result: String) {
        TODO("Not yet implemented")
    }

    override fun addOrDeletePwd(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Always shows the message. Only for a failed submission does it also drop the link and
     * restore the add icon.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        if (isUpdate) {
            mPath = ""
            findViewById<ImageView>(R.id.iv_face)!!.setImageResource(R.drawable.add)
        }
    }

    override fun showAddFaceId(i: Int) {
        TODO("Not yet implemented")
    }

}
