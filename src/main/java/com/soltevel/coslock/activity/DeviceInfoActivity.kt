/*
 * Shows and edits one lock's details. DeviceInfoPresenter loads them, showDeviceInfo fills the
 * screen, and each edit (name, notice, room description, lock image, room images) is saved by
 * sending every stored field again through UpdateDeviceInfoPresenter.setLockDta, whose success
 * triggers another load. Edits come back from child activities in onActivityResult. Pictures go
 * through a permission check, the gallery picker and UploadFilePresenter, whose returned URLs
 * arrive in doWhitImageUrl before the save. The version row reads over BLE, driven by Notify
 * events on EventBus that acceptEvent handles as a chain from scan to connect, notify, write and
 * reply, and showDeviceInfo must run first since it sets mac_id and turns empty fields into empty
 * strings.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.RoomImageListAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.bean.DeviceInfo
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.UpdateDeviceInfoPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.DeviceInfoView
import com.soltevel.coslock.mvp.view.UpdateDeviceInfoView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceInfoActivity : BaseActivity(), UpdateDeviceInfoView.View, UploadFileView.View,
    DeviceInfoView.View {

    /**
     * Set only in showDeviceInfo from the launching Intent, so the version, group and save paths
     * that dereference it need the device info to have loaded.
     */
    private var mac_id: String? = null
    /**
     * Saves edited fields through setLockDta; its success reaches setSuccess or showSuccess, both
     * of which reload the device info.
     */
    val presenter: UpdateDeviceInfoPresenter by lazy {
        UpdateDeviceInfoPresenter()
    }
    /**
     * Uploads picked image files; each returned URL comes back through doWhitImageUrl with the
     * order that was passed to upload.
     */
    val presenter1: UploadFilePresenter by lazy {
        UploadFilePresenter()
    }
    /**
     * Loads the device info for uid and manage_id; the result arrives in showDeviceInfo.
     */
    val presenter2: DeviceInfoPresenter by lazy {
        DeviceInfoPresenter()
    }

    private var uid: Int? = 0
    private var manage_id: Int? = -1
    /**
     * One slot per picked room image: first the local paths, then overwritten by index with the
     * uploaded URLs in doWhitImageUrl.
     */
    var paths = ArrayList<String>()
    /**
     * Comma-joined room image URLs as sent in saves; showDeviceInfo splits it into images.
     */
    private var cover: String? = ""
    private var desc: String? = ""
    private var group: String? = ""
    /**
     * The same list object is handed to RoomImageListAdapter, so it is cleared and refilled in
     * place and the adapter only needs a notify.
     */
    var images: MutableList<String> = ArrayList()
    private var room_category_name: String? = null
    var lock_id: Int? = 0
    /**
     * Which picker choosePic opens: 0 for up to three room images, 1 for the single lock image, -1
     * before any picture row is tapped. It is kept across the permission request so the grant
     * callback opens the right picker.
     */
    private var chooseType: Int = -1
    override fun getLayoutId(): Int {
        return R.layout.activity_device_info
    }

    override fun initIntentData(intent: Intent) {
        // Defaults to -1 when the extra is missing; it is passed unchanged to every device info
        // reload.
        manage_id = intent.getIntExtra("manage_id", -1)
        // A non-zero value makes setAdminView hide the room picture and room description rows.
        isLadder = intent.getIntExtra("ladder",0)
    }

    override fun onResume() {
        super.onResume()
        MyApp.instance!!.disConnectBle()
    }

    override fun initView() {
        // Attaching all three views before getDeviceInfo lets the first result reach
        // showDeviceInfo.
        presenter.attachView(this as IBaseView)
        presenter1.attachView(this as IBaseView)
        presenter2.attachView(this)
        extendView(findViewById(R.id.naviView))
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter2.getDeviceInfo(uid!!, manage_id!!)
        findViewById<TextView>(R.id.tv_tittle).text = resources.getString(R.string.about)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.fl_name).setOnClickListener {
            val openpasswordIntent =
                Intent(this@DeviceInfoActivity, UpdatePasswordNoteActivity::class.java)
            openpasswordIntent.putExtra("type", "4")
            openpasswordIntent.putExtra("data", findViewById<TextView>(R.id.tv_lock_name).text.toString())
            // Request code 123 is handled in onActivityResult, which saves the new name only when
            // it is not empty.
            startActivityForResult(openpasswordIntent, 123)
        }
        findViewById<FrameLayout>(R.id.fl_version).setOnClickListener {
            // EventBus is registered only here and in onRestart, so the BLE events reach
            // acceptEvent only after this row has been tapped.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
            showProgressMessage("")
            // When globalConnect returns true, notifications are enabled at once; otherwise the
            // rest of the sequence is driven by the Notify events handled in acceptEvent. The
            // progress dialog closes when acceptEvent parses a reply or sees a disconnect or
            // notify failure.
            if (MyApp.instance!!.globalConnect(mac_id!!,localClassName)) {
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
        }
        findViewById<FrameLayout>(R.id.fl_notice1).setOnClickListener {
            val openpasswordIntent =
                Intent(this@DeviceInfoActivity, NoticeSetActivity::class.java)
            openpasswordIntent.putExtra("type", 0)
            // The current notice goes to the editor, which returns it with a leading is_all digit
            // that onActivityResult splits off.
            openpasswordIntent.putExtra("data", notice)
            startActivityForResult(
                openpasswordIntent,
                Constants.REQUEST_STRING
            )
        }
        findViewById<LinearLayout>(R.id.ll_desc).setOnClickListener {
            val openpasswordIntent =
                Intent(this@DeviceInfoActivity, NoticeSetActivity::class.java)
            openpasswordIntent.putExtra("type", 1)
            openpasswordIntent.putExtra("data", desc)
            startActivityForResult(
                openpasswordIntent,
                Constants.REQUEST_STRING3
            )
        }
        findViewById<FrameLayout>(R.id.fl_mac).setOnClickListener {
            //点击复制的时候,获取剪切板管理器
            val clipboardManager: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //创建一个clipData对象
            val clipData: ClipData =
                ClipData.newPlainText(
                    getString(R.string.device_info_mac_address),
                    findViewById<TextView>(R.id.tv_mac_id).text.toString()
                )
            clipboardManager.setPrimaryClip(clipData);
            //用户只要粘贴的时候就可以粘贴成功
            val toast =
                Toast.makeText(this, getString(R.string.mac_copy), Toast.LENGTH_SHORT)
            toast.show()
        }

        // chooseType 1 makes choosePic take a single image for the lock picture.
        findViewById<FrameLayout>(R.id.fl_pic).setOnClickListener {
            chooseType = 1
            // SDK levels from TIRAMISU up use the READ_MEDIA_IMAGES path. Lower levels go
            // through askP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP2()
            } else {
                askP()
            }
        }

        // chooseType 0 makes choosePic take up to three room images.
        findViewById<FrameLayout>(R.id.fl_room_pic).setOnClickListener {
            chooseType = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askP2()
            } else {
                askP()
            }
        }

        // The group chosen in MakeGroupActivity is only shown and stored locally in
        // onActivityResult; no save is sent for it from this screen.
        findViewById<FrameLayout>(R.id.fl_group).setOnClickListener {

            val intent = Intent(this, MakeGroupActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("manage_id", manage_id!!)
            bundle.putInt(
                "type",
                1
            )
            bundle.putString("mac", mac_id!!)
            bundle.putInt("id", lock_id!!)
            bundle.putInt("admin", is_admin)
            intent.putExtras(bundle)
            startActivityForResult(
                intent,
                Constants.REQUEST_STRING2
            )
        }
        findViewById<FrameLayout>(R.id.fl_manager).setOnClickListener {
            // mobile is the admin contact: a phone number opens the dialer, a mail address is
            // copied to the clipboard, and anything else does nothing.
            if (PhoneUtil.isPhone(mobile!!)) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse("tel:$mobile")
                startActivity(intent)
            } else if (PhoneUtil.isMail(mobile!!)) {
                //点击复制的时候,获取剪切板管理器
                val clipboardManager: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                //创建一个clipData对象
                val clipData: ClipData =
                    ClipData.newPlainText(getString(R.string.admin_main), mobile!!)
                clipboardManager.setPrimaryClip(clipData);
                //用户只要粘贴的时候就可以粘贴成功
                val toast =
                    Toast.makeText(this, getString(R.string.mail_copy), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with onRestart: no events arrive while the screen is stopped, and registration
        // returns when it restarts.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    override fun onRestart() {
        super.onRestart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * resullt accumulates the hex of each BLE notification and count counts them. Both are reset
     * after the second packet or on disconnect. For example, "AB" then "CD" gives "ABCD" to parse.
     */
    var resullt = ""
    var count = 0
    /**
     * Handles the BLE steps in order: BLE_SPPORT starts the scan, BLE_CONNECT_SUC enables
     * notifications, BLE_NOTIFY_SUC writes the fixed request, and BLE_NOTIFY_DATA collects the
     * reply. Unsupported, scan-fail and connect-fail events show the BLE error dialog; disconnect
     * and notify failure close the progress dialog. It runs on the main thread, so it can update
     * views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(
        notify: Notify
    ) {
        // Events with no className, or with this screen's class name, pass; events tagged with
        // another screen's class name are logged and dropped.
        if (Util.isEmpty(notify.className) || notify.className == localClassName) {
        } else {
            LogUtil.i(
                "api",
                "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(
                    notify
                )
            )
            return
        }
        when (notify.type) {
            //开始扫描
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac_id!!,localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_SCAN_SUCCESS -> {}
            Constants.BLE_CONNECT_SUC -> {//蓝牙连接成功,去下发协议
                MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)
            }
            Constants.BLE_CONNECT_FAIL -> {
                showBleWorngDialog(false)
            }
            Constants.BLE_CONNECT_DISCON -> {
                count = 0
                resullt = ""
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_SUC -> {
                // The string is written as it stands; success and failure come back as
                // BLE_REQUEST_DATA_SUC and BLE_REQUEST_DATA_FAIL, which this handler does not act
                // on.
                MyApp.instance!!.writeReadyStringIntoDevice(
                    MyApp.globalLock!!.bledevice!!,
                    "4C000B010201031D00366D",
                    Constants.BLE_REQUEST_DATA_SUC,
                    Constants.BLE_REQUEST_DATA_FAIL
                )
            }
            Constants.BLE_NOTIFY_DATA -> {
                    val byteData: ByteArray = notify.byteData!!
                    val data: String = ByteTool.bytesToHex(byteData)
                    resullt+=data
                    count++
                    LogUtil.i("api_notify","data == "+ data +"  count = "+count +"  result = "+resullt)
                    // The reply is taken to span exactly two notifications; only then is the
                    // joined hex parsed.
                    if (count == 2){
                        val result = ProtocalUtils.parse16ToObject(resullt)
                        // Reset before the result is read, so the next read starts from an empty
                        // buffer.
                        count = 0
                        resullt = ""
                        for (en in result.mapStr!!.entries) {
                            LogUtil.i("api", "key == " + en.key + " v = " + en.value)
                        }
                        // Key "1d" of the parsed map holds the version as ASCII hex. When it is
                        // missing the version text keeps its old value, but the dialog still
                        // closes.
                        val version: String =
                            if (result?.mapStr != null && result.mapStr!!["1d"] != null) {
                                result.mapStr!!["1d"]!!
                            } else {
                                ""
                            }
                        if (version != "") {
                            findViewById<TextView>(R.id.tv_version).text = ByteTool.asciiHexToAsciiStr(version)
                        }
                        cancelProgressDialog();
                    }
            }
        }
    }


    private var mobile: String? = null
    private var is_admin = -1
    private var bluetooth: String? = null
    private var note: String? = null
    var is_all = 0
    private var notice: String? = null
    private var img: String? = null
    private var isLadder:Int = 0;
    /**
     * Shows the message after the base handling; unlike showSuccess it does not reload.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
        // Reloads so the screen and the cached fields match what the server stored.
        presenter2.getDeviceInfo(uid!!, manage_id!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data are ignored, as are results that are not RESULT_OK.
        if (data == null) return
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_STRING) {
                val notice = data.getStringExtra("notice")
                // For a result of "1Open at 9", tv_notice shows "Open at 9" and is_all becomes 1;
                // a non-digit first character makes parseInt throw.
                val name = notice!!.substring(1)
                findViewById<TextView>(R.id.tv_notice).text = name

                // the first character carries the is_all flag, the rest is the notice text
                val allFlag = notice.substring(0, 1)
                is_all = Integer.parseInt(allFlag)
                this.notice = name
                // upLoadNotice is the only save that passes is_all; the other saves send 0.
                upLoadNotice(name)
            } else if (requestCode == Constants.REQUEST_STRING2) {
                // The group is only stored here and sent to no server from this screen, but it
                // feeds the QR code page.
                val name = data.getStringExtra("name")
                findViewById<TextView>(R.id.tv_group).text = name
                room_category_name = name
                group = name

            } else if (requestCode == Constants.REQUEST_STRING3) {
                val desc = data.getStringExtra("notice")
                findViewById<TextView>(R.id.tv_room).text = desc
                this.desc = desc!!
                upLoadDesc(desc)
            } else if (requestCode == 123) {
                val name = data.getStringExtra("notice")
                if (!Util.isEmpty(name)) {
                    findViewById<TextView>(R.id.tv_lock_name).text = name
                    note = name
                    // upLoadName ignores its argument and sends the note field, so note has to be
                    // set first, as on the line above.
                    upLoadName(name!!)
                }
            }
        }
    }

    private fun askP() {
        // Without the permission, once SC is 1 the ASK counter gates re-asking: with ASK at 1 or 2
        // a toast is shown and the counter steps up, and at 3 the dialog is shown. A multiple of 3
        // is not stepped further, so later taps keep reaching the dialog.
        if (AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            choosePic()
        } else {
            if (UserPreference.getInt(UserPreference.SC, 0) == 1 && UserPreference.getInt(UserPreference.ASK, 1) % 3 != 0
            ) {
                UserPreference.putInt(
                    UserPreference.ASK,
                    UserPreference.getInt(UserPreference.ASK, 1) + 1
                )
                Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            // onGet starts the system request with code 222, whose answer goes to the
            // @PermissionYes or @PermissionNo method below.
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@DeviceInfoActivity)
                        .requestCode(222)
                        .callback(this@DeviceInfoActivity)
                        .permission(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .start()
                }
            })
        }
    }

    private fun askP2() {
        // Same flow as askP, checking READ_MEDIA_IMAGES instead of WRITE_EXTERNAL_STORAGE.
        if (AndPermission.hasPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) {
            choosePic()
        } else {
            if (UserPreference.getInt(UserPreference.SC, 0) == 1 && UserPreference.getInt(UserPreference.ASK, 1) % 3 != 0
            ) {
                UserPreference.putInt(
                    UserPreference.ASK,
                    UserPreference.getInt(UserPreference.ASK, 1) + 1
                )
                Toast.makeText(this, "缺少存储权限，无法完成上传图片操作", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            showCarDialog(object : BaseActivity.PermissonGetter {
                override fun onGet() {
                    AndPermission.with(this@DeviceInfoActivity)
                        .requestCode(222)
                        .callback(this@DeviceInfoActivity)
                        .permission(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES
                        )
                        .start()
                }
            })
        }
    }

    /**
     * Marks that a request has been answered, which turns on the ASK gating in askP and askP2,
     * then opens the picker for the stored chooseType.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.SC, 1)
        choosePic()
    }

    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        // A denial also sets SC, so later taps fall under the ASK gating instead of asking at
        // once.
        UserPreference.putInt(UserPreference.SC, 1)
    }

    /**
     * Local path of the picked lock image, used for the immediate preview.
     */
    var mPath: String = ""
    /**
     * Counts room image uploads that have returned; doWhitImageUrl compares it with paths.size to
     * know when all are done.
     */
    var imgCount = 0
    private fun choosePic() {
        when (chooseType) {
            0 -> {
                imgCount = 0
                PictureSelector.create(this as AppCompatActivity)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(3)
                    .forResult(object :
                        OnResultCallbackListener<LocalMedia?> {
                        override fun onResult(result: ArrayList<LocalMedia?>?) {
                            // The counter and slots are reset per pick so URLs from an earlier
                            // batch do not count toward this one. Each file is uploaded with its
                            // index i as order, so replies can return in any order and still land
                            // in their own slot.
                            imgCount = 0
                            paths.clear()
                            var i: Int = 0;
                            val size = result!!.size
                            while (i < size) {
                                paths.add(result!![i]!!.path)
                                presenter1.upload(
                                    uid!!,
                                    "roomImg",
                                    File(
                                        ImageLoaderUtils.getImageAbsolutePath(
                                            this@DeviceInfoActivity,
                                            Uri.parse(paths[i])
                                        )
                                    ),
                                    i
                                )
                                i++
                            }
                        }

                        override fun onCancel() {

                        }
                    })
            }
            1 -> {
                PictureSelector.create(this as AppCompatActivity)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setMaxSelectNum(1)
                    .forResult(object :
                        OnResultCallbackListener<LocalMedia?> {
                        override fun onResult(result: ArrayList<LocalMedia?>?) {
                            mPath = result!![0]!!.path
                            LogUtil.i(
                                "api",
                                ImageLoaderUtils.getImageAbsolutePath(
                                    this@DeviceInfoActivity, Uri.parse(
                                        mPath
                                    )
                                )
                            )
                            val absolutePath: String = ImageLoaderUtils.getImageAbsolutePath(
                                this@DeviceInfoActivity, Uri.parse(
                                    mPath
                                )
                            )
                            val file = File(absolutePath)
                            // The local file is shown at once; the server copy replaces it only
                            // after the save and reload.
                            Util.loadLocalRoundImg(
                                findViewById<ImageView>(R.id.iv_lock),
                                mPath,
                                R.mipmap.welcome_icon
                            )
                            // Order -1 tells doWhitImageUrl this is the lock image, not a room
                            // image slot.
                            presenter1.upload(
                                uid!!,
                                "lockImg",
                                file,
                                -1
                            )

                            LogUtil.i("api", "path = $mPath")
                        }

                        override fun onCancel() {

                        }
                    })
            }
        }
    }

    /**
     * Called from showDeviceInfo when is_admin is 1 or 2. It reveals the editable rows, then hides
     * the room picture and room description rows when isLadder is non-zero. Because it runs on
     * each reload, the QR click listener is set again each time, replacing the earlier one.
     */
    fun setAdminView() {
        findViewById<FrameLayout>(R.id.fl_name).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_version).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_desc).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_notice).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_wechat_qr).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_room_pic).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.sc_desc).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_pic).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_notice1).visibility = View.VISIBLE
        findViewById<View>(R.id.view_line).visibility = View.VISIBLE

        LogUtil.i("api","isLadder == "+isLadder)
        if (isLadder != 0){
            findViewById<FrameLayout>(R.id.fl_room_pic).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_desc).visibility = View.GONE
            findViewById<ScrollView>(R.id.sc_desc).visibility = View.GONE
        }

        findViewById<FrameLayout>(R.id.fl_wechat_qr).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("id", lock_id!!)
            // The QR page gets the current note and group, including a group picked here but not
            // saved.
            bundle.putString("bluetooth", bluetooth!!)
            bundle.putString("note", note)
            bundle.putString("group", group)
            goPage(MiniQrCodeActivity::class.java, bundle)
        }

        // An empty notice or desc shows a prompt string instead.
        if (!Util.isEmpty(notice)) {
            findViewById<TextView>(R.id.tv_notice).text = notice
        } else {
            findViewById<TextView>(R.id.tv_notice).text = getString(R.string.input_notice)
        }

        if (!Util.isEmpty(desc)) {
            findViewById<TextView>(R.id.tv_room).text = desc
        } else {
            findViewById<TextView>(R.id.tv_room).text = getString(R.string.input_room_desc)
        }
    }

    /**
     * Each save sends every field again, so note, img, notice, cover and desc must all be
     * non-null; showDeviceInfo turns empty ones into "", which meets this. The argument is not
     * used.
     */
    fun upLoadName(str: String) {
        presenter.setLockDta(
            uid!!,
            mac_id!!,
            note!!,
            img!!,
            notice!!,
            cover!!,
            desc!!,
            0
        )
    }

    /**
     * Here the new notice comes from str, and is_all is sent with it.
     */
    fun upLoadNotice(str: String) {
        presenter.setLockDta(
            uid!!,
            mac_id!!,
            note!!,
            img!!,
            str,
            cover!!,
            desc!!,
            is_all
        )
    }

    /**
     * The new description comes from str, while notice is sent from the field.
     */
    fun upLoadDesc(str: String) {
        presenter.setLockDta(
            uid!!,
            mac_id!!,
            note!!,
            img!!,
            notice!!,
            cover!!,
            str,
            0
        )
    }

    /**
     * Order -1 is the lock image: its URL becomes img and is saved at once. Any other order is a
     * room image index: the URL replaces that slot in paths, and when imgCount reaches paths.size
     * the slots are joined with a comma after each, so [u1, u2] gives "u1,u2,", which becomes
     * cover and is saved. showDeviceInfo drops that trailing comma when reading it back.
     */
    override fun doWhitImageUrl(path: String, order: Int) {
        if (order == -1) {
            img = path
            LogUtil.i(
                "api",
                "uid = $uid mac_id = $mac_id note = $note img = $img notice = $notice cover = $cover desc = $desc"
            )
            presenter.setLockDta(
                uid!!,
                mac_id!!,
                note!!,
                img!!,
                notice!!,
                cover!!,
                desc!!,
                0
            )
        } else {
            imgCount++
            paths[order] = path
            LogUtil.i("api", "imgCount = $imgCount paths.size = ${paths.size}")
            if (imgCount == paths.size) {
                val buffer = StringBuffer()
                images.clear()
                for (s in paths) {
                    buffer.append(s)
                    images.add(s)
                    buffer.append(",")
                }
                // The adapter holds images itself, so refilling images and notifying is enough.
                if (adapter == null) {
                    adapter = RoomImageListAdapter(this, images)
                }
                adapter!!.notifyDataSetChanged()
                var s = buffer.toString()
                s = s.substring(0, s.length)
                cover = s
                LogUtil.i("api", "cover = $s")
                presenter.setLockDta(
                    uid!!,
                    mac_id!!,
                    note!!,
                    img!!,
                    notice!!,
                    s,
                    desc!!,
                    0
                )
            }
        }
    }

    /**
     * Reloads after a save so every field matches the server.
     */
    override fun setSuccess() {
        presenter2.getDeviceInfo(uid!!, manage_id!!)
    }

    /**
     * Copies the server fields into the activity's state, displays them, and turns empty values
     * into "" so the save calls can dereference them.
     */
    override fun showDeviceInfo(info: DeviceInfo) {
        lock_id = info.lock_id
        bluetooth = info.bluetooth
        group = info.room_category_name
        note = info.note
        if (Util.isEmpty(note)) {
            note = ""
            // With no note the Bluetooth name is shown, while note stays "" for saves.
            findViewById<TextView>(R.id.tv_lock_name).text = info.bluetooth
        } else {
            findViewById<TextView>(R.id.tv_lock_name).text = note
        }

        mac_id = intent.getStringExtra("mac_id")
        // Every "FALSE", in any case, becomes "00"; for example "A1false" becomes "A100".
        mac_id = mac_id!!.replace("FALSE","00",true)
        findViewById<TextView>(R.id.tv_mac_id).text = mac_id
        room_category_name = info.room_category_name
        if (Util.isEmpty(room_category_name)) {
            room_category_name = ""
        } else {
            findViewById<TextView>(R.id.tv_group).text = room_category_name
        }

        notice = info.notice
        if (Util.isEmpty(notice)) {
            notice = ""
        }


        // is_admin and mobile are re-read from the launching Intent on every refresh; desc, img
        // and cover come from info, so a later save keeps what an earlier one changed.
        desc = info.room_desc
        if (Util.isEmpty(desc)) {
            desc = ""
        }

        img = info.img
        if (!Util.isEmpty(img)) {
            Util.loadServiceRoundImg(
                findViewById<ImageView>(R.id.iv_lock),
                img!!,
                R.mipmap.welcome_icon
            )
        } else {
            img = ""
        }

        is_admin = intent.getIntExtra("is_admin", -1)
        // Only 1 and 2 get the editable rows; -1 from a missing extra leaves the layout as it is.
        if (is_admin == 1 || is_admin == 2) {
            setAdminView()
        }
        mobile = intent.getStringExtra("mobile")
        findViewById<TextView>(R.id.tv_lock_admin).text = mobile
        cover = info.cover
        if (!Util.isEmpty(cover)) {
            var coverString = cover
            // A trailing comma, as doWhitImageUrl writes, is dropped before splitting: "u1,u2,"
            // and "u1,u2" both give [u1, u2].
            val room = if (coverString!!.endsWith(",")) {
                coverString = coverString.substring(0, coverString.length - 1)
                coverString.split(",")
            } else {
                coverString.split(",")
            }
            // images is replaced only when cover is non-empty; an empty cover leaves the list as
            // it was.
            images.clear()
            images.addAll(room)
        } else {
            cover = ""
        }
        // The adapter and a horizontal layout manager are attached only when there is at least one
        // image.
        if (images.size > 0) {
            if (adapter == null) {
                adapter = RoomImageListAdapter(this, images)
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            val manager2 = LinearLayoutManager(this)
            manager2.orientation = RecyclerView.HORIZONTAL
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager2
        }


    }

    private var adapter: RoomImageListAdapter? = null

    override fun setPassword(list: List<LockInfo>) {
    }

    override fun showQcAddress(path: String) {

    }
}
