/*
 * Shows the signed-in user's profile and lets the user change its name, gender, email and avatar.
 * initView attaches three presenters, reads the user id from UserPreference and asks for the
 * profile. showUserInfo then fills the views, caches some fields in preferences and wires the
 * email and gender taps. Changing the avatar runs a permission check, the image picker and an
 * upload. When doWhitImageUrl reports the uploaded path, the avatar is updated, and updateSuccess
 * reloads the profile. onRestart also reloads it, so edits made on the name, gender and email
 * screens show on return.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.presenter.UidUserInfoPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.mvp.view.UidUserInfoView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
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

class UserInfoActivity : BaseActivity(), UidUserInfoView.View, UploadFileView.View,
    EmailView.View {

    /**
     * Holds 0 until initView reads the stored id. Click and picker callbacks run later, so they
     * upload with the stored value.
     */
    var uid = 0
    /**
     * Created lazily on first use, which is the attachView call in initView.
     */
    val presenter: UidUserInfoPresenter by lazy { UidUserInfoPresenter() }
    val presenter1: UploadFilePresenter by lazy { UploadFilePresenter() }
    val presenter2: EmailPresenter by lazy { EmailPresenter() }


    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        // All three presenters are attached before getUserInfo2 runs, so its result can reach this
        // view.
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        extendView(findViewById(R.id.naviView))
        // Both the ASCII colon and the full-width colon are removed, so a label such as "Gender:"
        // is shown as "Gender".
        var gender = getString(R.string.gender)
        gender = gender.replace(":", "")
        gender = gender.replace("：", "")
        findViewById<TextView>(R.id.tv_gender_id).text = gender
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.userinfo)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {

            finish()
        }

        findViewById<TextView>(R.id.tv_name).setOnClickListener {
            // The name screen receives whatever the row shows at tap time. That can be the real
            // name, the nickname or the no_id_user placeholder.
            val text = findViewById<TextView>(R.id.tv_name).text.toString()
            val bundle = Bundle()
            bundle.putString("data", text)
            bundle.putString("type", "name")
            goPage(UpdatePasswordNoteActivity::class.java, bundle)
        }

        // On API 33 and up, a media-images permission is asked for instead of the storage one.
        findViewById<ImageView>(R.id.iv_avatar).setOnClickListener {
            // From API 33 on the media-images permission is asked for. Older versions ask for
            // external storage instead.
            val READ_EXTERNAL_STORAGE1 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "android.permission.READ_MEDIA_IMAGES"
            } else {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }
            // The picker opens at once only when both permissions are already held. Otherwise the
            // dialog path asks for them.
            if (AndPermission.hasPermission(
                    this,
                    Manifest.permission.CAMERA,
                    READ_EXTERNAL_STORAGE1
                )
            ) {
                PictureSelector.create((this as AppCompatActivity))
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(1)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: ArrayList<LocalMedia>) {
                            // The picker allows one selection, and only the first item is read.
                            // Its path string is parsed as a Uri and resolved to a file path
                            // before upload.
                            val path = result[0].path
                            val file =
                                File(ImageLoaderUtils.getImageAbsolutePath(this@UserInfoActivity, Uri.parse(path)))
                            // The -1 order comes back to doWhitImageUrl, which does not use it.
                            presenter1.upload(uid, "lockImg", file, -1)
                        }

                        override fun onCancel() {

                        }
                    })
            } else {
                // The dialog runs onGet before the runtime request is made. The result arrives in
                // the @PermissionYes or @PermissionNo handler for code 222.
                showCarDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        // the activity holds the @PermissionYes / @PermissionNo handlers for request 222
                        AndPermission.with(this@UserInfoActivity)
                            .requestCode(222)
                            .callback(this@UserInfoActivity)
                            .permission(Manifest.permission.CAMERA,READ_EXTERNAL_STORAGE1)
                            .start()

                    }
                })
            }
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getUserInfo2(uid)
    }

    /**
     * Runs when request 222 is granted. It opens the same one-image picker and upload as the path
     * taken when permission is already held.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        PictureSelector.create((this as AppCompatActivity))
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    val path = result[0].path
                    val file =
                        File(ImageLoaderUtils.getImageAbsolutePath(this@UserInfoActivity, Uri.parse(path)))
                    presenter1.upload(uid, "lockImg", file, -1)
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * A denial does nothing here, and the avatar stays as it was.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Runs when the user comes back from a sub-screen, so changed values are fetched again.
     */
    override fun onRestart() {
        super.onRestart()
        presenter.getUserInfo2(uid)
    }

    /**
     * The nickname, real name, avatar and auth flag are cached in preferences before the views are
     * filled.
     */
    override fun showUserInfo(userInfo: UserInfo) {
        UserPreference.putString(UserPreference.NICKNAME, userInfo.nickname)
        UserPreference.putString(UserPreference.REALNAME, userInfo.user_name)
        UserPreference.putString(UserPreference.AVATAR, userInfo.avatar)
        UserPreference.putInt(UserPreference.ISAUTH, userInfo.is_auth)
        // The phone rows are shown only when Util.isChinese is true and a mobile number exists.
        // This method never hides them.
        if (Util.isChinese(this) && !Util.isEmpty(userInfo.mobile)) {
            findViewById<FrameLayout>(R.id.fl_phone).visibility = View.VISIBLE
            findViewById<View>(R.id.v_phone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_phone).text = userInfo.mobile
        }
        // When is_auth is 1, the real name is shown. Otherwise the nickname is shown, or the
        // no_id_user string when the nickname is empty.
        if (userInfo.is_auth == 1) {
            findViewById<TextView>(R.id.tv_name).text = userInfo.user_name
        } else {
            findViewById<TextView>(R.id.tv_name).text =
                if (Util.isEmpty(userInfo.nickname)) getString(R.string.no_id_user) else userInfo.nickname
        }
        // The listener is set again on every reload and replaces the previous one.
        findViewById<TextView>(R.id.tv_email).setOnClickListener {
            goPage(EmilSetActivity::class.java)
        }
        findViewById<FrameLayout>(R.id.fl_gender).setOnClickListener {
            // Sex 0 is sent as position 1. For example, sex 0 gives 1, and sex 2 gives 2.
            var position = if (userInfo.sex == 0) 1 else userInfo.sex
            val bundle = Bundle()
            bundle.putInt("position", position)
            goPage(GenderActivity::class.java, bundle)
        }
        // Values other than 1 and 2 leave the gender text as it was.
        when (userInfo.sex) {
            1 -> findViewById<TextView>(R.id.tv_sex).text = getString(R.string.male)
            2 -> findViewById<TextView>(R.id.tv_sex).text = getString(R.string.female)
        }
        // An empty email leaves the row's current text.
        if (!Util.isEmpty(userInfo.email)) {
            findViewById<TextView>(R.id.tv_email).text = userInfo.email
        }
        if (!Util.isEmpty(userInfo.avatar)) {
            Util.loadServiceRoundImg(
                findViewById(R.id.iv_avatar), userInfo.avatar,
                R.mipmap.welcome_icon
            )
        }
    }

    /**
     * Reloads the profile so the changed data is shown.
     */
    override fun updateSuccess() {
        presenter.getUserInfo2(uid)
    }

    override fun sendSuccess() {


    }

    /**
     * The uploaded image path is saved as the avatar. The order value is not used.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        presenter2.updateAvatar(uid, path)
    }
}
