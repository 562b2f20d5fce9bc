/*
 * Drives the settings screen for one lock, passed in as a serialized Device, and runs its
 * server-then-Bluetooth operations. A row tap opens a dialog, and the dialog calls
 * SettingPresenter. The presenter's view callbacks store resetKey or resetTime and call
 * MyApp.checkBle. From then on, Notify events arriving in acceptEvent step through scan, connect,
 * write and notify. ble_handler_Type is the shared switch that decides which write and which final
 * step run: 1 for factory reset, 2 for the admin password, 3 for the clock. A picked picture is
 * uploaded by uploader, whose result comes back through the same event bus.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.aliyunoss.service.OssService
import com.soltevel.coslock.aliyunoss.service.UIDisplayer
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.SettingPresenter
import com.soltevel.coslock.mvp.presenter.UploadFilePresenter
import com.soltevel.coslock.mvp.view.SettingInfoView
import com.soltevel.coslock.mvp.view.UploadFileView
import com.soltevel.coslock.utils.DateUtils
import com.soltevel.coslock.utils.GlideEngine
import com.soltevel.coslock.utils.ImageLoaderUtils
import com.soltevel.coslock.utils.Util
import com.clj.fastble.data.BleDevice
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType

import java.io.File
import java.util.Date

import kotlinx.android.synthetic.main.activity_setting.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingActivity : BaseActivity(), SettingInfoView.View {
    /**
     * attachView is called in initView, so presenter calls are only made after the screen is set
     * up.
     */
    val presenter: SettingPresenter by lazy { SettingPresenter() }
    // The lock picture's upload answers as UPLOADIMGAGE_SUC (with the path) or UPLOADIMGAGE_FAIL.
    private val uploader: UploadFilePresenter by lazy {
        UploadFilePresenter().apply {
            attachView(object : UploadFileView.View {
                override fun doWhitImageUrl(path: String, order: Int) {
                    EventBus.getDefault().post(Notify(Constants.UPLOADIMGAGE_SUC).apply { data = path })
                }

                override fun showError(msg: String) {
                    EventBus.getDefault().post(Notify(Constants.UPLOADIMGAGE_FAIL))
                }

                override fun showSuccess(msg: String) {}

                override fun lastLogin() = this@SettingActivity.lastLogin()
            })
        }
    }

    /**
     * Only newOssEndpoint, mService, mUIDisplayer, stsServer and bucketName are declared here;
     * none of them is read by the methods shown below.
     */
    private var newOssEndpoint: String? = null
    private var mService: OssService? = null
    private var mUIDisplayer: UIDisplayer? = null
    private var objectkey: String? = null
    var mac_id: String = ""
    var lock_id = 0
    var avatar: String = ""
    var device: Device? = null
    var lock_type: String = ""
    /**
     * Holds the key for both the factory reset and the password write. It is overwritten by
     * whichever server answer arrives last, so BLE_CONNECT_SUC uses the key of the latest
     * operation.
     */
    var resetKey: String = ""
    /**
     * Filled by showServerTime. It must be non-empty when the connection succeeds in mode 3,
     * otherwise the clock write is skipped.
     */
    var resetTime: String = ""
    var uid = 0
    var bleDevice: BleDevice? = null
    /**
     * 1 means reset, 2 means password, 3 means clock. The reset and clock rows set it before
     * opening their dialogs, and the admin password row sets it before opening the password
     * dialog. The lock-name row leaves it unchanged because renaming uses no Bluetooth.
     */
    var ble_handler_Type = 1
    private var stsServer: String? = null
    private var bucketName: String? = null
    var content: String = ""
    /**
     * Reassigned each time settingInfo inflates a dialog, so the confirm handler reads the field
     * of the dialog currently shown.
     */
    var edittext: EditText? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initIntentData(intent: Intent) {
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The intent must carry a "device" extra. Casting a missing (null) extra to the non-null
        // Device type throws here, before any other setup runs.
        device = intent.getSerializableExtra("device") as Device
        lock_id = device!!.lock_id
        avatar = device!!.image
        mac_id = device!!.mac_id

    }

    override fun initView() {
        // Registration is paired with unregister in onDestroy. Without it, none of the BLE or
        // upload results would reach acceptEvent.
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        // An empty note falls back to a fixed title, and the name field is then left blank.
        if (!Util.isEmpty(device!!.note)) {
            tv_tittle.text = device!!.note
        } else
            tv_tittle.text = "设置"
        iv_gomac.text = device!!.mac_id
        if (!Util.isEmpty(device!!.note))
            tv_value.setText(device!!.note)
        if (!Util.isEmpty(device!!.image)) {
            Util.loadServiceRoundImg(tv_image, device!!.image, R.mipmap.welcome_icon)
        }
        lock_type = device!!.lock_type
        // These three rows are forced visible for every lock type. lock_type is read above but
        // does not gate them.
        rl_adminPswd.visibility = View.VISIBLE
        rl_limitPswd.visibility = View.VISIBLE
        rl_resetTime.visibility = View.VISIBLE
        rl_back.setOnClickListener { finish() }
        rl_addUser.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("lock_id", lock_id)
            goPage(AddUserActivity::class.java, bundle)
        }
        rl_limitPswd.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("lock_id", lock_id)
            // The next screen gets the note as the lock name, or the Bluetooth name when no note
            // is set.
            if (!Util.isEmpty(device!!.note))
                bundle.putString("lock_name", device!!.note)
            else
                bundle.putString("lock_name", device!!.bluetooth)
            goPage(LimitPswdActivity::class.java, bundle)
        }
        rl_openLockRecord.setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("lock_id", lock_id)
            goPage(LockRecordActivity::class.java, bundle)
        }
        // Request code 188 must match the check in onActivityResult. The picker allows one image,
        // so only the first selected entry is read there.
        rl_settingLockImage.setOnClickListener {
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(188)
        }
        rl_settingLockName.setOnClickListener {
            settingInfo(1)
        }
        rl_adminPswd.setOnClickListener {
            ble_handler_Type = 2
            settingInfo(2)
        }
        rl_Restore.setOnClickListener {
            ble_handler_Type = 1
            hintReset(1)
        }
        rl_resetTime.setOnClickListener {
            ble_handler_Type = 3
            hintReset(3)
        }
    }

    /**
     * type 1 asks for a lock name and type 2 for an eight-digit admin password. Any other value
     * leaves the title and hint empty.
     */
    fun settingInfo(type: Int) {
        var msg1 = ""
        var msg2 = ""
        when (type) {
            1 -> {
                msg1 = "设置锁名称"
                msg2 = "请输入锁名称"
            }
            2 -> {
                msg1 = "修改密码"
                msg2 = "请设置8位数管理员密码"
            }
        }
        val dialog: AlertDialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_edittext, null)
        val tv_tittle = view.findViewById<TextView>(R.id.tv_tittle)
        val tv_content = view.findViewById<TextView>(R.id.tv_content)
        tv_tittle.text = msg1
        tv_content.text = msg2
        edittext = view.findViewById(R.id.et_input)
        if (type == 3) {
            edittext!!.visibility = View.GONE
        }
        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
        val btn_sure = view.findViewById<Button>(R.id.btn_sure)
        btn_cancel.setOnClickListener {
            dialog.dismiss()
        }
        btn_sure.setOnClickListener {
            // The text is read once on confirm. The dialog is then dismissed at the end whether or
            // not the input passed the check, so an invalid entry means reopening the dialog.
            content = edittext!!.text.toString()
            when (type) {
                1 -> {
                    if (!Util.isEmpty(content)) {
                        // The shown name changes before the server answers. A failed update only
                        // produces a toast through showError and does not restore the old text.
                        tv_value.setText(edittext!!.text.toString())
                        presenter.updateLockInfo_Note(uid, lock_id, content)
                    } else {
                        var toast = Toast.makeText(this, "请输入设备名称！", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                2 -> {
                    // Only exactly eight characters pass. For example, "1234567" or "123456789"
                    // shows the length toast, while "12345678" goes to the server. The presenter's
                    // answer, through showPswdResult, then starts the Bluetooth write.
                    if (!Util.isEmpty(content) && content.length == 8) {
                        presenter.updatePswd(uid, mac_id, content)
                    } else {
                        var toast = Toast.makeText(this, "请输入规定位数密码！", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var path: String = ""
        if (resultCode == Activity.RESULT_OK && requestCode == 188) {
            // The picker's path is turned into an absolute file path, which is needed because
            // File(path) below reads it as a file.
            path = ImageLoaderUtils.getImageAbsolutePath(this, Uri.parse(PictureSelector.obtainSelectorList(data)[0].path))
            progressbar.visibility = View.VISIBLE
            val filename = File(path).name
            val fileFormat = filename.substring(filename.lastIndexOf(".") + 1)
            objectkey =
                "dull/" + DateUtils.baseFormatDateTime(Date(), "yyyy-MM-dd") + "/" + System.currentTimeMillis() + "." + fileFormat
            // The local image is shown at once as a preview. On success it is replaced by the
            // server URL; on failure the preview stays.
            Util.loadLocalRoundImg(tv_image, path, R.mipmap.welcome_icon)
            // The "lockImg" tag and order -1 are passed to the uploader. doWhitImageUrl above
            // ignores the order and forwards only the returned path.
            uploader.upload(uid, "lockImg", File(path), -1)
        }
    }

    @Throws(InterruptedException::class)
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events tagged with another activity's class name are dropped, and any progress dialog is
        // closed. Untagged events, such as the upload results posted above, always pass through.
        if (!Util.isEmpty(notify.className) && notify.className != localClassName) {
            Log.i("api", "数据来自上一个界面 , className = " + notify.className)
            cancelProgressDialog()
            return
        }
        when (notify.type) {
            Constants.UPLOADIMGAGE_SUC -> {
                progressbar.visibility = View.GONE
                Util.loadServiceRoundImg(tv_image, notify.data, R.mipmap.welcome_icon)
                // The server URL is saved as the lock image only after the upload succeeds, so the
                // image record is never pointed at a local path.
                presenter.updateLockInfo_Image(uid, lock_id, notify.data)
            }

            Constants.UPLOADIMGAGE_FAIL -> {
                progressbar.visibility = View.GONE
                var toast = Toast.makeText(this, "图片上传失败！ ", Toast.LENGTH_SHORT)
                toast.show()
            }

            Constants.BLE_SPPORT -> {
                // The scan is started with the stored mac id, in which every "false" (any case) is
                // replaced by "00". localClassName is passed so later events can be matched by the
                // filter above.
                MyApp.getInstance()!!.startScanBle(device!!.mac_id.replace("false", "00", true), localClassName)
            }
            Constants.BLE_UNSPPORTS -> {
                var toast = Toast.makeText(this, "此设备不支持蓝牙!", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> {
                var toast = Toast.makeText(this, "未扫描到蓝牙设备!", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
            }
            // The found device is kept in bleDevice because every later write and notifyData call
            // uses it. Scanning is cancelled before connecting.
            Constants.BLE_SCAN_SUCCESS -> {
                bleDevice = notify.device
                MyApp.getInstance()!!.cancelScanBle()
                MyApp.getInstance()!!.connectBle(notify.device!!, localClassName)
            }
            Constants.BLE_CONNECT_FAIL -> {
                var toast = Toast.makeText(this, "连接锁失败!", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            // Which write follows depends on ble_handler_Type. A missing key or time ends the
            // operation with a toast instead of writing.
            Constants.BLE_CONNECT_SUC -> {
                if (ble_handler_Type == 1) {
                    Log.i("device", "重置密钥======")
                    if (!Util.isEmpty(resetKey)) {
                        MyApp.getInstance()!!.reset(bleDevice!!, resetKey)
                    } else {
                        cancelProgressDialog()
                        var toast = Toast.makeText(this, "未拿到重置密匙！", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else if (ble_handler_Type == 2) {
                    if (!Util.isEmpty(resetKey)) {
                        MyApp.getInstance()!!.updatePswd(bleDevice!!, resetKey)
                    } else {
                        cancelProgressDialog()
                        var toast = Toast.makeText(this, "未拿到设置密码密匙！", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else if (ble_handler_Type == 3) {
                    if (!Util.isEmpty(resetTime)) {
                        MyApp.getInstance()!!.resetTime(bleDevice!!, resetTime!!)
                    } else {
                        cancelProgressDialog()
                        var toast = Toast.makeText(this, "未拿到服务器时间！", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }

            Constants.BLE_RESET_FAIL -> {
                var toast = Toast.makeText(this, "重置失败!", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
                // No server callback is made when the lock reports that the reset failed.
            }
            Constants.BLE_RESET_SUC -> {
                // Progress can arrive in parts, and only the last one, where currentPro equals
                // totalPro, triggers reading the lock's reply. The main thread is paused for 100
                // ms before notifyData is requested.
                if (notify.currentPro == notify.totalPro) {
                    var time: Long = 100
                    Thread.sleep(time)
                    MyApp.getInstance()!!.notifyData(bleDevice!!)
                }
            }
            Constants.BLE_PSWD_SUC -> {
                if (notify.currentPro == notify.totalPro) {
                    var time: Long = 100
                    Thread.sleep(time)
                    MyApp.getInstance()!!.notifyData(bleDevice!!)
                }

            }
            Constants.BLE_PSWD_FAIL -> {
                var toast = Toast.makeText(this, "密码设置失败！", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
            }
            // Unlike the reset and password branches, the clock write asks for notifyData with no
            // pause.
            Constants.BLE_RESETTIME_SUC -> {
                if (notify.currentPro == notify.totalPro) {
                    MyApp.getInstance()!!.notifyData(bleDevice!!)
                }
            }

            Constants.BLE_RESETTIME_FAIL -> {
                cancelProgressDialog()
                var toast = Toast.makeText(this, "更新时间失败！", Toast.LENGTH_SHORT)
                toast.show()
            }

            Constants.BLE_NOTIFY_FAIL -> {
                var toast = Toast.makeText(this, "数据接收失败", Toast.LENGTH_SHORT)
                toast.show()
                cancelProgressDialog()
            }
            // The lock's reply ends the operation. Mode 1 still needs the server callback, whose
            // answer (showCallBackResult) closes the screen. Modes 2 and 3 close the progress
            // dialog here. The connection is dropped in every mode.
            Constants.BLE_NOTIFY_DATA -> {
                if (ble_handler_Type == 1) {
                    presenter.callbackReset(uid, mac_id)
                } else if (ble_handler_Type == 2) {
                    cancelProgressDialog()
                    var toast = Toast.makeText(this, "修改密码成功!", Toast.LENGTH_LONG)
                    toast.show()
                } else if (ble_handler_Type == 3) {
                    cancelProgressDialog()
                    var toast = Toast.makeText(this, "更新时间成功!", Toast.LENGTH_LONG)
                    toast.show()
                }
                MyApp.getInstance()!!.disConnectBle()
            }
        }
    }

    /**
     * type 1 keeps the layout's default text for a factory reset. type 3 swaps in the
     * clock-calibration warning and button label. The dialog closes after confirm in both cases.
     */
    fun hintReset(type: Int) {
        val dialog: AlertDialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_reset_hint, null)
        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
        val btn_sure = view.findViewById<Button>(R.id.btn_sure)
        val tv_content = view.findViewById<TextView>(R.id.tv_content)
        if (type == 3) {
            tv_content.text = "更换电池后需要马上校准时钟，长时间使用后也需要校准时钟，时钟差距过大可能会导致开锁失败。"
            btn_sure.text = "校准"
        }
        btn_cancel.setOnClickListener {
            dialog.dismiss()
        }
        btn_sure.setOnClickListener {
            when (type) {
                1 -> {
                    // The server request for the reset key goes out first. The Bluetooth part only
                    // starts once resetServiceSuccess stores that key and calls checkBle.
                    presenter.reset(uid, mac_id)
                    showProgressDialog("正在恢复出厂设置，请务必保持在本界面，否则将导致门锁被锁死无法使用")
                }
                3 -> {
                    showProgressDialog("正在校准时钟，请务必保持在本界面，否则将导致门锁时钟校准失败")
                    presenter.getServerTime(uid, mac_id)
                }
            }
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Stores the password key and starts the Bluetooth check. The write itself happens in the
     * BLE_CONNECT_SUC branch for mode 2.
     */
    override fun showPswdResult(paramar: String) {
        resetKey = paramar
        showProgressDialog("正在设置密码，请务必保持在本界面，否则将导致设置密码失败。")
        MyApp.getInstance()!!.checkBle(localClassName)
    }

    /**
     * No progress dialog is opened here, because hintReset already opened one before sending the
     * reset request.
     */
    override fun resetServiceSuccess(data: String) {
        resetKey = data
        MyApp.getInstance()!!.checkBle(localClassName)
    }

    /**
     * Runs after the lock confirmed the reset and the server accepted the callback. It posts
     * BLE_ADMIN_SERVER_SUC, then closes this screen because the lock's settings no longer apply.
     */
    override fun showCallBackResult(msg: String) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADMIN_SERVER_SUC))
        cancelProgressDialog()
        var toast = Toast.makeText(this, "重置成功!", Toast.LENGTH_SHORT)
        toast.show()
        finish()
    }

    override fun showServerTime(msg: String) {
        resetTime = msg
        MyApp.getInstance()!!.checkBle(localClassName)
    }

    /**
     * The base handling runs first, and then the message is also shown as a toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        var toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * The same BLE_ADMIN_SERVER_SUC event as a finished reset is posted after a successful
     * presenter update, without closing the screen.
     */
    override fun showSuccess(msg: String) {
        EventBus.getDefault().post(Notify(Constants.BLE_ADMIN_SERVER_SUC))
        var toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Unregistering before super.onDestroy stops events posted during teardown from reaching this
     * screen's views.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
