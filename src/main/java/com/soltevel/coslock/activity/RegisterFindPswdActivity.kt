/*
 * Runs one screen where the user enters a phone number or email address, requests a verification
 * code and submits a new password, and it also has handlers for setting a nickname and avatar. The
 * three presenters are attached to this activity in initView, and their results come back through
 * the override methods below. Field text is copied into private fields only when a button is
 * tapped, so those fields hold whatever was entered at the last tap. A 60-second CountDownTimer
 * locks the code button between requests and is cancelled in onDestroy. Avatar picking first
 * checks permissions, and the permission result arrives at the methods tagged with request code
 * 222.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.presenter.RegisterFindPswdPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.EmailView
import com.soltevel.coslock.mvp.view.RegistFindPswdView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.PhoneUtil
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

/**
 * Acts as the view for three presenters at once, so every callback any of them makes lands on this
 * single activity.
 */
class RegisterFindPswdActivity : BaseActivity(), RegistFindPswdView.View, EmailView.View, UploadFileView.View {

    /**
     * The lazy delegates build each presenter on first access, and that first access is the
     * attachView call in initView.
     */
    val presenter by lazy { RegisterFindPswdPresenter() }
    val presenter1 by lazy { UploadFilePresenter() }
    val presenter2 by lazy { EmailPresenter() }

    override fun getLayoutId() = R.layout.activity_regist_findpswd

    override fun initIntentData(intent: Intent) {}

    /**
     * These four hold the form values read at the last tap, and each button listener overwrites
     * them before any check.
     */
    private var phone: String = ""
    private var code: String = ""
    private var pswd: String = ""
    private var againpswd: String = ""
    /**
     * Starts as the id stored in UserPreference under USERID (or 0), and showUserInfo replaces it
     * with the id the server returns. The uid!! calls further down pass it to the presenters.
     */
    var uid: Int? = 0
    /**
     * Mirrors the agreement checkbox, and submission is refused while it is false.
     */
    var isChecked = false
    /**
     * Set only when a nickname update is sent, so updateSuccess closes the screen after a nickname
     * change but not after an avatar change.
     */
    var isFinish = false
    var avatar: String = ""
    var nickName = ""
    private var timer: CountDownTimer? = null

    override fun initView() {
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        extendView(findViewById<View>(R.id.naviView))
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // Builds one label from two strings. For example, with a 5-character prefix and an
        // 8-character terms text, [0,5) is black and [5,13) uses main_color. Because the spans are
        // EXCLUSIVE_EXCLUSIVE, text inserted at either edge does not take on the colour.
        val text1 = getString(R.string.i_agress)
        val text2 = getString(R.string.terms)
        val textLen1 = text1.length
        val textLen2 = text2.length
        val amountLen = textLen1 + textLen2

        val builder = SpannableStringBuilder(text1 + text2)
        builder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            textLen1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    R.color.main_color
                )
            ),
            textLen1,
            amountLen,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tv_privacy)
            .text = builder

        // The lambda parameter isChecked shadows the field, so this.isChecked is needed to write
        // the field.
        findViewById<CheckBox>(R.id.checkbox)
                .setOnCheckedChangeListener { buttonView, isChecked ->
            this.isChecked = isChecked
        }

        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.register_or_reset_pwd)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        // Hides the keyboard for each input, then checks phone, code, password and repeat password
        // in that order. The first empty one shows its own toast and stops the submit. Both
        // password entries go to findPswdNew exactly as typed.
        findViewById<Button>(R.id.btn_finish).setOnClickListener {
            closeKeyBord(findViewById<EditText>(R.id.et_phone), this)
            closeKeyBord(findViewById<EditText>(R.id.et_code), this)
            closeKeyBord(findViewById<EditText>(R.id.et_pswd), this)
            closeKeyBord(findViewById<EditText>(R.id.et_againpswd), this)
            phone = findViewById<EditText>(R.id.et_phone).text.toString()
            code = findViewById<EditText>(R.id.et_code).text.toString()
            pswd = findViewById<EditText>(R.id.et_pswd).text.toString()
            againpswd = findViewById<EditText>(R.id.et_againpswd).text.toString()
            nickName = findViewById<EditText>(R.id.et_nick).text.toString()
            if (Util.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.plz_input_correct_tel_or_mail), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(code)) {
                Toast.makeText(this, getString(R.string.plz_input_code), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(pswd)) {
                Toast.makeText(this, getString(R.string.plz_input_pwd), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (Util.isEmpty(againpswd)) {
                Toast.makeText(this, getString(R.string.input_pwd_again), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Even when all fields are filled, nothing is sent unless the agreement box is ticked.
            if (isChecked) {
                presenter.findPswdNew(phone, code, pswd, againpswd)
            } else {
                Toast.makeText(this, getString(R.string.checl_to_accept), Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // The privacy page address depends on whether Util.isChinese reports a Chinese locale.
            intent.data = if (Util.isChinese(this)) Uri.parse(
                Constants.PRIVACY_ADDRESS) else Uri.parse(Constants.PRIVACY_ADDRESS_EN)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).text.toString()
            if (Util.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.plz_input_correct_tel_or_mail),  Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The value is tested as an email before it is tested as a phone number. The countdown
            // starts before the request is sent, so the button is locked right away. Input that
            // matches neither only shows a toast and starts no timer.
            if (PhoneUtil.isMail(phone)) {
                showWait()
                presenter.sendMailCode(phone)
            } else if (PhoneUtil.isPhone(phone)) {
                showWait()
                presenter.sendCode(phone)
            } else {
                Toast.makeText(this, getString(R.string.plz_input_correct_tel_or_mail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun sendSuccess() {
    }

    override fun showCode(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showUserInfo(info: UserInfo) {
        uid = info.uid.toInt()
        // Each stored key is the MD5 of a server value and the uid joined by four underscores. For
        // example, open_id "abc" and uid 7 give the MD5 of "abc____7".
        val key = Util.encodeMd5("${info.open_id}____${info.uid}")
        UserPreference.putString(UserPreference.KEY, key)
        val newKey = Util.encodeMd5("${info.des_key}____${info.uid}")
        UserPreference.putString(UserPreference.DES_KEY, newKey)
        // The layouts switch to the settings section, but finish() runs right after, so the screen
        // closes anyway.
        findViewById<LinearLayout>(R.id.ll_set).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_register).visibility = View.GONE
        Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun showSet() {
        // An empty nickname only shows a toast. Otherwise isFinish is set before the update is
        // sent, so the later updateSuccess closes the screen.
        findViewById<Button>(R.id.btn_ok).setOnClickListener {
            val nick = findViewById<EditText>(R.id.et_nick).text.toString()
            if (Util.isEmpty(nick)) {
                Toast.makeText(this, getString(R.string.login_input_nick), Toast.LENGTH_SHORT).show()
            } else {
                isFinish = true
                presenter2.updateName(uid!!, nick)
            }
        }
        findViewById<ImageView>(R.id.iv_avatar).setOnClickListener {
            // Media permission name depends on the Android version
            val per = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "android.permission.READ_MEDIA_IMAGES"
            } else {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }
            // API 33 and above ask for READ_MEDIA_IMAGES. Older versions request the storage
            // permission.
            if (!AndPermission.hasPermission(this, "android.permission.CAMERA", per)) {
                // When permissions are missing, a dialog is shown first, and the request starts
                // only from its onGet. The result is delivered to this activity's methods tagged
                // with code 222.
                showCarDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@RegisterFindPswdActivity)
                            .requestCode(222)
                            .callback(this@RegisterFindPswdActivity)
                            .permission("android.permission.CAMERA", per)
                            .start()
                    }
                })
            } else {
                // With permissions already granted, the gallery opens directly and allows one
                // image. The chosen item's path is turned into an absolute file path, a progress
                // dialog opens, and the file is uploaded.
                PictureSelector.create(this)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(1)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: ArrayList<LocalMedia>) {
                            val path = result[0].path
                            val uriData = Uri.parse(path)
                            val fileUrl = ImageLoaderUtils.getImageAbsolutePath(this@RegisterFindPswdActivity, uriData)
                            val file = File(fileUrl)
                            showProgressDialog("")
                            presenter1.upload(uid!!, "lockImg", file, -1)
                        }

                        override fun onCancel() {}
                    })
            }
        }
    }

    /**
     * Runs once the camera and media permissions are granted, and opens the same one-image picker
     * and upload as the direct path in showSet.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: MutableList<String?>?) {
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    LogUtil.i("api", "payhje ==== ${result.size} --- ${result[0].path}")
                    val path = result[0].path
                    val uriData = Uri.parse(path)
                    val fileUrl = ImageLoaderUtils.getImageAbsolutePath(this@RegisterFindPswdActivity, uriData)
                    val file = File(fileUrl)
                    showProgressDialog("")
                    presenter1.upload(uid!!, "lockImg", file, -1)
                }

                override fun onCancel() {}

            })
    }

    /**
     * When permission is denied nothing happens, so the avatar stays as it was.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: MutableList<String?>?) {
    }

    /**
     * 倒计时计算
     */
    private fun showWait() {
        timer?.cancel()
        // The extra 20 ms makes the first tick read 60020 / 1000 = 60 s rather than 59 s. Each
        // later tick is about one second lower. onFinish puts the label back and makes the button
        // clickable again.
        timer = object : CountDownTimer(60020, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_get_code).text = "${millisUntilFinished / 1000} s"
                findViewById<TextView>(R.id.tv_get_code).isClickable = false
            }
            override fun onFinish() {
                findViewById<TextView>(R.id.tv_get_code).text = getString(R.string.get_password)
                findViewById<TextView>(R.id.tv_get_code).isClickable = true
            }
        }.start()
    }

    override fun updateSuccess() {
        if (isFinish) {
            finish()
        }
    }

    /**
     * Closes the progress dialog opened before the upload, shows the uploaded image with a default
     * placeholder, and then stores the returned path as the avatar.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        cancelProgressDialog()
        Util.loadServiceRoundImg(findViewById(R.id.iv_avatar), path, R.mipmap.default_avartar)
        presenter2.updateAvatar(uid!!, path)
    }

    override fun showError(msg: String) {
        // Puts the code button back to its idle label and clickable state so the user can retry.
        // The countdown timer itself is not cancelled here.
        findViewById<TextView>(R.id.tv_get_code).text = getString(R.string.get_password)
        findViewById<TextView>(R.id.tv_get_code).isClickable = true
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the server message and closes the screen.
     */
    override fun showSuccess(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun codeSuccess() {
    }

    override fun onDestroy() {
        // Cancelling stops onTick and onFinish from updating views after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }
}
