/*
 * Collects a lock's name, image and group, then either saves them to the server or passes them on
 * to AddLockActivity. The name comes back from UpdatePasswordNoteActivity under request 123, and
 * the group from MakeGroupActivity under Constants.REQUEST_STRING2, both through onActivityResult.
 * The image is picked from the gallery after a permission check and uploaded by presenter1, and
 * doWhitImageUrl stores the returned path. When mac is not the empty string and manager_id is not
 * -1, the finish button sends two server requests at once. The screen closes only after both
 * success callbacks have set their flags. Otherwise the collected values go to AddLockActivity in
 * a bundle.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MakeGroupPresenter
import com.soltevel.coslock.mvp.presenter.UpdateDeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.MakeGroupView
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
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

/**
 *
 * @Description:     设置锁、锁名，锁图片，群组
 */
class SetLockActivity : BaseActivity(), UploadFileView.View, UpdateDeviceInfoView.View,
    MakeGroupView.View {

    /**
     * Group id taken from the "id" extra of the MakeGroupActivity result, 0 if that extra is
     * missing. It is sent to setGroup or forwarded as "id".
     */
    var selectFloorId = 0
    /**
     * Parent id taken from "pid". It is only forwarded to AddLockActivity.
     */
    var selectPrentId = 0

    @Volatile
    var setDataSuccess = false

    @Volatile
    var setGroupSuccess = false


    /**
     * Lock name. It starts empty and is replaced only by a non-empty result from request 123.
     */
    private var note: String? = ""
    private var uid: Int = 0
    /**
     * Server path of the uploaded image. It stays empty until doWhitImageUrl runs.
     */
    private var path = ""

    /**
     * presenter1 is attached in initView. presenter2 and presenter3 are attached only when finish
     * is pressed in direct-save mode.
     */
    val presenter1 by lazy {
        UploadFilePresenter()
    }


    val presenter2 by lazy {
        UpdateDeviceInfoPresenter()
    }

    val presenter3 by lazy {
        MakeGroupPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_set_lock
    }

    var mac: String? = ""
    /**
     * -1 means the "id" extra was absent. Together with mac it chooses between saving directly and
     * forwarding.
     */
    var manager_id = -1

    override fun initIntentData(intent: Intent) {
        mac = intent.getStringExtra("mac")
        manager_id = intent.getIntExtra("id", -1)
    }

    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)
        presenter1.attachView(this)
        findViewById<RelativeLayout>(R.id.rl_back)
        .setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_lock)
        // User id from preferences, 0 if unset. It is sent with the upload, setLockDta and
        // setGroup.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        //设置锁名称
        findViewById<FrameLayout>(R.id.fl_set_lock_name)
        .setOnClickListener {
            val pi = Intent(this, UpdatePasswordNoteActivity::class.java)
            // Type "4" and the current label text go to the editor. The edited name comes back as
            // the "notice" extra under request 123.
            pi.putExtra("type", "4")
            pi.putExtra("data", findViewById<TextView>(R.id.tv_lock_name).text.toString())
            startActivityForResult(pi, 123)
        }
        //设置锁图片
        findViewById<FrameLayout>(R.id.fl_pic)
        .setOnClickListener {
            // On Android 13 (TIRAMISU) and later, READ_MEDIA_IMAGES is asked for instead of
            // WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                askP(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        //选择群组
        findViewById<FrameLayout>(R.id.fl_group)
        .setOnClickListener {
            val pi = Intent(
                this,
                MakeGroupActivity::class.java
            )
            val bundle = Bundle()
            bundle.putInt("manage_id", manager_id)
            // The picked group returns as "name", "id" and "pid" extras under
            // Constants.REQUEST_STRING2.
            bundle.putInt("type", 2)
            pi.putExtras(bundle)
            startActivityForResult(pi, Constants.REQUEST_STRING2)
        }

        // Uses the same condition as the click handler below, so the label matches what the tap
        // will do.
        findViewById<TextView>(R.id.tv_finish).text =
            if (mac != "" && manager_id != -1) getString(R.string.complete) else
                getString(
            R.string.next_step
        )
        findViewById<TextView>(R.id.tv_finish)
        .setOnClickListener {
                if (mac != "" && manager_id != -1) {
                    //设置群组和锁名
                    presenter2.attachView(this)
                    presenter3.attachView(this)
                    // Both requests go out without waiting for each other. Their replies may
                    // arrive in any order. For example, if the group reply comes first,
                    // setGroupSuccess becomes true but checkSuccess does nothing. When setSuccess
                    // follows, both flags are true and finish() runs.
                    presenter2.setLockDta(uid,mac!!,note!!,path,"","","",0)
                    presenter3.setGroup(uid, manager_id, selectFloorId, 0)
                } else {
                    val b = Bundle()
                    b.putInt("id", selectFloorId)
                    b.putString("note", note!!)
                    b.putString("path", path)
                    b.putInt("pid", selectPrentId)
                    // Forwarding mode passes the group id, note, image path and parent id on, then
                    // closes this screen.
                    goPage(AddLockActivity::class.java, b)
                    finish()
                }
            }

    }

    /**
     * One image at most. The first result's path is turned into an absolute file path and uploaded
     * with the tag "lockImg" and order -1. The server path comes back through doWhitImageUrl.
     */
    private fun choosePic() {
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    val uri = result[0].path
                    val file: File =
                        File(ImageLoaderUtils.getImageAbsolutePath(this@SetLockActivity, Uri.parse(uri)))
                    //上传图片
                    presenter1.upload(uid, "lockImg", file, -1)
                }

                override fun onCancel() {

                }
            })
    }

    private fun askP(per: String) {
        if (AndPermission.hasPermission(this, per)) {
            choosePic()
        } else {
            // The SC flag is written as 1 by both permission callbacks. After one request has been
            // answered, a later tap without permission only shows the toast and does not ask
            // again.
            if (UserPreference.getInt(
                    UserPreference.SC,
                    0
                ) == 1
            ) {
                val toast =
                    Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            // On confirmation, camera access and the given permission are requested under code
            // 222. AndPermission routes the answer to the methods annotated with 222 on this
            // activity.
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@SetLockActivity)
                        .requestCode(222)
                        .callback(this@SetLockActivity)
                        .permission(
                            Manifest.permission.CAMERA,
                            per
                        )
                        .start()
                }
            })
        }
    }


    /**
     * Permission granted: record SC as 1 and open the picker at once.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
        choosePic()
    }

    /**
     * Denial also sets SC to 1, so later taps show the missing-permission toast instead of asking.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
    }



    fun showEditDialog(title_content: String) {
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view =
            LayoutInflater.from(this).inflate(R.layout.layout_dialog_notice, null)
        val fl_nagative = view.findViewById<FrameLayout>(R.id.fl_nagative)
        val fl_positive = view.findViewById<FrameLayout>(R.id.fl_sure)
        val tv_content = view.findViewById<TextView>(R.id.tv_title)
        tv_content.text = title_content
        val sea = view.findViewById<EditText>(R.id.et_content)
        sea.visibility = View.VISIBLE
        fl_nagative.setOnClickListener {dialog.dismiss()}
        fl_positive.setOnClickListener {dialog.dismiss()}
        dialog.setView(view)
        dialog.show()
    }

    /**
     * order is ignored. Each upload overwrites path, so the last uploaded image is the one sent or
     * forwarded.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        this.path= path
        val imageView = findViewById<ImageView>(R.id.iv_lock)
        Util.loadServiceRoundImg(imageView, path, R.mipmap.welcome_icon)
    }

    override fun showGroup(list: List<Category>) {
        TODO("Not yet implemented")
    }

    /**
     * Confirms that the group was set. namePosition is not used.
     */
    override fun callbackGroupName(namePosition: Int) {
        setGroupSuccess= true
        checkSuccess()
    }

    override fun deleteSuccess() {
        TODO("Not yet implemented")
    }

    override fun setPassword(list: List<LockInfo>) {
        TODO("Not yet implemented")
    }

    /**
     * Called from both success callbacks, and closes the screen only once both flags are true. The
     * flags are never reset.
     */
    private fun checkSuccess(){
        if(setDataSuccess && setGroupSuccess){
            finish()
        }
    }
    override fun setSuccess() {
        setDataSuccess = true
        checkSuccess()
    }

    /**
     * After an error the flags stay false, so the screen stays open and the user can try again.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without an intent is ignored whatever its code.
        if (data == null) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_STRING2) {
                val callback = data.getStringExtra("name")
                selectFloorId = data.getIntExtra("id", 0)
                selectPrentId = data.getIntExtra("pid", 0)
                findViewById<TextView>(R.id.tv_group).text = callback
            } else if (requestCode == 123) {
                val s = data.getStringExtra("notice")
                // An empty returned name leaves both the label and note unchanged.
                if (!Util.isEmpty(s)) {
                    findViewById<TextView>(R.id.tv_lock_name).text = s
                    note = s
                }
            }
        }
    }
}
