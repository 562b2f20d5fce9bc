/*
 * Lets the user pick a lock firmware version and sends it to the lock over Bluetooth. The
 * presenter's version list fills a RecyclerView. Choosing an entry downloads the package on a
 * worker thread into the external cache directory, after a storage permission check on older
 * Android. The worker reports progress, completion or failure to mHandler on the main thread, and
 * mHandler then picks the upgrade route by sdkVersion: route 1 loads the file into WSOTA, scans
 * for the device whose address equals mac, connects and streams the update. A Nordic DFU progress
 * listener, registered in onResume and unregistered in onPause, reports progress for the
 * DfuService route. All progress is shown by rewriting one tv_status text, where each update finds
 * the "..." marker and replaces the percentage after it.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.VersionAdapter
import com.soltevel.coslock.adapter.VersionAdapter.VersionUpgradeListener
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseActivity.PermissonGetter
import com.soltevel.coslock.bean.LockVersionBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.VersionPresenter
import com.soltevel.coslock.mvp.view.VersionView
import com.soltevel.coslock.services.DfuService
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.ws.libwsota.WSOTA
import com.ws.libwsota.WSOTA.DeviceInfo
import com.ws.libwsota.WSOTA.EventCallback
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_update_lock_version.*

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class UpdateLockVersionActivity : BaseActivity(), VersionView.View{
    override fun getLayoutId(): Int {
        return R.layout.activity_update_lock_version
    }

    /**
     * Created once, on the first non-empty version list; later lists only refresh it.
     */
    var adapter: VersionAdapter? = null
    /**
     * Holds the lock's current version from the intent until showVersion replaces it.
     * onDfuCompleted reports it back to the presenter, and it must be non-null there.
     */
    var version: String? = ""
    var mac_id: String? = ""
    /**
     * Directory of the external cache, set in initView; every downloaded package is saved under
     * it.
     */
    var save_path: String = ""
    /**
     * Full path of the downloaded package. The download writes it, the WSOTA route reads it, and
     * the completion paths delete it.
     */
    var hexName: String = ""
    var bluetooth: String? = ""
    /**
     * Non-null copy of mac_id. The WSOTA scan callback compares each found device's address
     * against it.
     */
    var mac: String = ""
    /**
     * URL of the package to download. onUpgrade sets it before asking for permission, so
     * getStateYes can start the download with the same URL once permission is granted.
     */
    var down_url: String = ""
    var isOk = true
    var uid =0
    var model: String? = ""

    override fun initIntentData(intent: Intent) {
        version = intent.getStringExtra("version")
        LogUtil.i("api", "version ============= $version")
        mac_id = intent.getStringExtra("mac")
        model = intent.getStringExtra("model")
        if (Util.isEmpty(model)) {
            model = "00"
        }
        bluetooth = intent.getStringExtra("bluetooth")
        LogUtil.i("api", "bluetooth = $bluetooth mac_id = $mac_id")
        // Throws if the intent has no "mac" extra, so the screen cannot start without a target
        // address.
        mac = mac_id!!
    }

    override fun showSuccess(msg: String) {

    }

    /**
     * Backing list shared with the adapter. showVersionList refills this same instance, so
     * notifyDataSetChanged is enough to show new data.
     */
    var vList: MutableList<LockVersionBean>? = ArrayList()
    override fun initView() {
        extendView(findViewById(R.id.naviView))

        presenter.attachView(this)
        tv_title.text = getString(R.string.version_update)
        iv_back.setOnClickListener { finish() }
        // Fails if there is no external cache directory. Both the download and the WSOTA loader
        // depend on this path.
        save_path = externalCacheDir!!.path
        LogUtil.i("api", "path = $save_path name = $hexName")
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        // Drops the app's own BLE link before the version list is requested. The upgrade routes
        // connect to the lock by themselves.
        MyApp.instance!!.disConnectBle()
        // The presenter answers through showVersionList or showVersion, and through showError or
        // showEnd.
        presenter.getVersionList(uid, model!!)
    }

    val presenter: VersionPresenter by lazy { VersionPresenter() }
    /**
     * The method value of the version decides the route mHandler takes after the download: 0 does
     * nothing, 1 uses WSOTA, and any other value shows a toast.
     */
    override fun showVersion(version: LockVersionBean) {
        hexName = save_path + "/" + version.file_name
        sdkVersion = version.method
        // If the lock already runs this version, the list is hidden and the end text is shown.
        // Otherwise the version and URL are stored for a later download.
        if (this.version == version.version) {
            showEnd()
        } else {
            this@UpdateLockVersionActivity.version = version.version
            down_url = version.down_url
        }
    }

    /**
     * Copies the list into vList instead of keeping the reference. An empty result goes straight
     * to the end view.
     */
    override fun showVersionList(versionList: List<LockVersionBean>) {
        vList!!.clear()
        vList!!.addAll(versionList)
        if (vList!!.isEmpty()) {
            showEnd()
        } else {
            // Fixes the route to WSOTA for any upgrade started from this list, whatever
            // showVersion may have set before.
            sdkVersion = 1
            if (adapter == null) {
                adapter = this.let { VersionAdapter(it, vList!!) }
                adapter!!.listener = (object : VersionUpgradeListener {
                    override fun onUpgrade(url: String) {
                        // The package name is the last "/" segment of the URL. For example,
                        // "a/b/fw.zip" gives "fw.zip", so hexName becomes save_path + "/fw.zip".
                        val split = url.split("/").toTypedArray()
                        val name = split[split.size - 1]
                        hexName = save_path + "/" + name
                        down_url = url
                        // Below Android 13 the write permission is checked first. On 13 and later
                        // the download starts at once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            if (AndPermission.hasPermission(
                                    this@UpdateLockVersionActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            ) {
                                downloadHex(url)
                            } else {
                                // Shows a dialog first. Only when the user accepts it are
                                // permissions requested with code 222, and the results are
                                // delivered to getStateYes or getStateNo.
                                showSavDialog(object : PermissonGetter {
                                    override fun onGet() {
                                        AndPermission.with(this@UpdateLockVersionActivity)
                                            .requestCode(222)
                                            .callback(this@UpdateLockVersionActivity)
                                            .permission(
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .start()
                                    }
                                })
                            }
                        }else{
                            downloadHex(url)
                        }
                    }
                })
                recycler.adapter = adapter
                val linearLayoutManager =
                    this.let { LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false) }
                // Auto-measure lets the list size itself to its content.
                linearLayoutManager.isAutoMeasureEnabled = true
                recycler.layoutManager = linearLayoutManager
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds a Nordic DFU request for the given address and starts DfuService. Progress comes back
     * through mDfuProgressListener.
     */
    private fun nRF_Update(mac: String?, name: String?) {
        val starter = DfuServiceInitiator(mac).setDeviceName(name)
            .setKeepBond(false)
        // Allows buttonless entry into the bootloader with Secure DFU.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        starter.setForeground(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need the notification channel before the DFU service posts its
            // notification.
            DfuServiceInitiator.createDfuNotificationChannel(this)
        }
        if (AndPermission.hasPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // The package path is set only when write permission is held.
            starter.setZip(hexName)
        }

        starter.start(this, DfuService::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause, so DFU events update the UI only while the
        // screen is in the foreground.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)
    }

    /**
     * Message codes that the download thread sends to mHandler.
     */
    private val DOWNLOADING = 1
    private val DOWNLOADED = 2
    private val DOWNLOAD_FAILED = 3
    /**
     * Upgrade route chosen after download: 0 means no action, 1 means WSOTA, and any other value
     * shows a toast and stops.
     */
    var sdkVersion = 0

    /**
     * Runs when permission request 222 is granted. It downloads down_url, which onUpgrade stored
     * before the request.
     */
    @PermissionYes(222)
    fun getStateYes(grantedPermissions: List<String?>?) {
        downloadHex(down_url)
    }

    @PermissionNo(222)
    fun getStateNo(deniedPermissions: List<String?>?) {
        Toast.makeText(
            this, getString(R.string.no_write),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Used both for "already up to date" and for an empty version list. It hides the list and the
     * status text.
     */
    override fun showEnd() {
        recycler.visibility = View.GONE
        tv_status.visibility = View.GONE
        tv_end.visibility = View.VISIBLE
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Download percentage. The worker thread writes it and the DOWNLOADING message reads it on the
     * main thread.
     */
    var pro = 0
    val file_name = "MVL012.zip"

    /**
     * Must run on the main thread, because it changes views before starting the worker. The status
     * text ends in "...0%", and later DOWNLOADING and DOWNLOADED updates look for that "..."
     * marker.
     */
    fun downloadHex(url: String) {
        // Cleared here so that an earlier onPause does not stop this new download straight away.
        cancelFlag = false
        tv_status.visibility = View.VISIBLE
        recycler.visibility = View.GONE
        tv_status.text = Constants.FIRMWARE_UPGRADE_HINT + "\n\n" + "固件包加载中...0%"
        LogUtil.i("api", "url == $url  save_path == $save_path")

        Thread {
            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                val url1 = URL(url)
                val connection =
                    url1.openConnection() as HttpURLConnection
                connection.connect()
                // Size the server reports. It is the divisor for the percentage.
                val total = connection.contentLength
                inputStream = connection.inputStream
                val dir = File(save_path)
                if (!dir.exists()) {
                    dir.mkdir()
                }
                val file = File(hexName)
                fileOutputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var dloading = 0
                // 读到末尾时发送下载完成；被取消时直接结束，不发送完成消息
                do {
                    val length = inputStream.read(buffer)
                    dloading += length
                    pro = (dloading.toFloat() / total * 100).toInt()
                    // Sent before the end-of-stream check, so a progress update is posted for
                    // every read, the last one included.
                    mHandler.sendEmptyMessage(DOWNLOADING)
                    if (length <= 0) {
                        mHandler.sendEmptyMessage(DOWNLOADED)
                        break
                    }
                    fileOutputStream.write(buffer, 0, length)
                } while (!cancelFlag)
                fileOutputStream.close()
                inputStream.close()
            } catch (e: Exception) {
                runCatching { fileOutputStream?.close() }
                runCatching { inputStream?.close() }
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED)
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Handles DfuService events for this activity while it is resumed. It appends or rewrites
     * lines in tv_status and clears the service notification when the process ends.
     */
    private val mDfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            tv_status.text = tv_status.text.toString() + "\n\n" + "连接成功，开始升级"
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
        }

        override fun onProgressChanged(
            deviceAddress: String, percent: Int,
            speed: Float,
            avgSpeed: Float, currentPart: Int, partsTotal: Int
        ) {
            val status: String = tv_status.text.toString()
            // Updates the percentage in place once a "..." marker is found after the first
            // character. Otherwise it appends a new progress line that later calls can rewrite.
            if (status.indexOf("...") > 0) {
                tv_status.text = status.substring(0, status.indexOf("...")) + "..." + percent + " %"
            } else {
                tv_status.text = status + "\n\n固件升级中..." + percent + " %"
            }
        }

        override fun onFirmwareValidating(deviceAddress: String) {

        }

        override fun onDeviceDisconnecting(deviceAddress: String) {
            cancelProgressDialog()
        }

        override fun onDfuCompleted(deviceAddress: String) {
            // Reports the new version for this user and lock to the presenter. It then shows the
            // end text, deletes the package and removes the DFU notification.
            presenter.callback(uid, mac_id!!, version!!)
            this@UpdateLockVersionActivity.runOnUiThread {
                tv_status.visibility = View.GONE
                tv_end.visibility = View.VISIBLE
            }
            val file = File(hexName)
            if (file.exists()) {
                file.delete()
            }
            // The notification is removed 200 ms later through a Handler, not straight away.
            val cancel = Handler()
            cancel.postDelayed({
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            }, 200)
        }

        override fun onDfuAborted(deviceAddress: String) {
            val cancel = Handler()
            cancel.postDelayed({
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            }, 200)
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            // Any DFU error shows a toast and, like an abort, removes the DFU notification 200 ms
            // later.
            Toast.makeText(this@UpdateLockVersionActivity, R.string.coonect_fail_retry, Toast.LENGTH_SHORT)
                .show()
            val cancel = Handler()
            cancel.postDelayed({
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
            }, 200)
        }
    }

    /**
     * Created while the activity is built, so it handles messages on the main thread. This is what
     * lets the download thread's messages update views.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == DOWNLOAD_FAILED) {
                cancelProgressDialog()
                // isOk is set back to true. The user sees the failure text appended below the
                // progress.
                tv_status.text = tv_status.text.toString() + "\n\n" + getString(R.string.up_fail)
                isOk = true
            } else if (msg.what == DOWNLOADED) {

                cancelProgressDialog()
                // Cuts the text at the first "..." and puts "100%" in its place, so the download
                // line loses its marker. The "...0 %" added after a successful connection then
                // becomes the marker that progress updates find.
                val status = tv_status.text.toString() + "\n\n"
                tv_status.text = status.substring(0, status.indexOf("...")) + "100" + "%"
                // isStart is set to true once a download finishes.
                isStart = true;
                when (sdkVersion) {
                    0-> {
                    }
                    1-> {
                        // The string is fetched but not used. The line actually appended is the
                        // literal below.
                        getString(R.string.connecting)
                        tv_status.text = tv_status.text.toString() + "\n\n" + "蓝牙连接中"
                        val myFile = File(hexName)
                        var fis: FileInputStream? = null
                        var data: ByteArray? = null
                        try {
                            fis = FileInputStream(myFile)
                            // Reads the whole package into memory with one read call. If that read
                            // returns fewer bytes than the file length, a red warning is shown and
                            // the upgrade stops.
                            val length = myFile.length()
                            data = ByteArray(length.toInt())
                            if (fis.read(data).toLong() != length) {
                                addRedWarningInfoInTextView(
                                    tv_status,
                                    tv_status.text.toString() + "\n\n",
                                    "文件读取失败"
                                )
                                return
                            }
                            // A non-null result from WSOTA.load is treated as a load error.
                            val result = WSOTA.load(data)
                            LogUtil.i("api", "ota----loadfile  file size ===   $length")
                            if (result != null) {
                                addRedWarningInfoInTextView(
                                    tv_status,
                                    tv_status.text.toString() + "\n\n",
                                    "固件加载失败"
                                )
                                return
                            }
                        } catch (e: Exception) {
                            addRedWarningInfoInTextView(
                                tv_status,
                                tv_status.text.toString() + "\n\n",
                                "固件加载失败"
                            )
                            return
                        } finally {
                            fis?.close()
                        }
                        // The callback must be set before scanStart, so that scan results reach
                        // the address check below.
                        WSOTA.setEventCallback(object : EventCallback {
                            override fun otaBeaconFailCallback(address: String?, interval: Int) {}
                            override fun otaBeaconSuccessCallback() {

                            }

                            //扫描到设备回调
                            override fun otaDeviceScanCallback(
                                deviceInfo: DeviceInfo?,
                                device: BluetoothDevice?,
                                rssi:Int
                            ) {
                                // While the target has not been found, each scan result marks the
                                // scan as needing a stop. onPause then calls scanStop if the user
                                // leaves mid-scan.
                                if(!isWsCancel){
                                    isNeedWsCancel = true
                                }

                                // Only the device whose address equals mac is used. The scan is
                                // stopped before connecting, and the flags are set so onPause does
                                // not stop it again.
                                if ((device!!.address == mac)) {
                                    WSOTA.scanStop()
                                    isWsCancel = true
                                    isNeedWsCancel = false
                                    val err = WSOTA.deviceConnect(
                                        this@UpdateLockVersionActivity,
                                        device
                                    )
                                    if (err != null) {
                                        cancelProgressDialog()
                                        addRedWarningInfoInTextView(
                                            tv_status,
                                            tv_status.text.toString() + "\n\n",
                                            "连接失败"
                                        )
                                    }
                                }
                            }

                            //设备info刷新回调
                            override fun otaDeviceInfoUpdateCallback(deviceInfo: DeviceInfo?) {}

                            //蓝牙接连成功回调
                            override fun otaConnectSuccessCallback(deviceInfo: DeviceInfo?) {
                                LogUtil.i("api", "ota----connect---success----start---ota")
                                // Waits 300 ms after the connection succeeds before starting the
                                // update.
                                Thread.sleep(300)
                                tv_status.text =
                                    tv_status.text.toString() + "\n\n" + "蓝牙连接成功，开始升级。\n\n固件升级中...0 %"
                                // Marks that the update has started. A later connect failure then
                                // adds no failure text.
                                isConnectAndSart = true
                                val err = WSOTA.startUpdate(WSOTA.WORK_MODE_FISSION)
                                if (err != null) {
                                    cancelProgressDialog()
                                    addRedWarningInfoInTextView(
                                        tv_status,
                                        tv_status.text.toString() + "\n\n",
                                        "更新失败"
                                    )
                                }
                            }

                            override fun otaDisconnect(mac: String?) {
                                LogUtil.i("api", "ota----device---disconnect")
                            }

                            //ota升级进度
                            override fun otaUpdateProgressCallback(
                                dataSize: Int,
                                progress: Int
                            ) {
                                LogUtil.i(
                                    "api",
                                    "ota----progress----" + dataSize + "----" + progress
                                )
                                // While progress is below dataSize, the percentage is rewritten.
                                // For example, dataSize 200 and progress 50 give 25 %. When
                                // progress equals dataSize, the device is disconnected, the end
                                // text is shown and the package is deleted.
                                if (dataSize != progress) {
                                    val status = tv_status.text.toString()
                                    tv_status.text =
                                        status.substring(0, status.indexOf("...")) + "..." + (progress.toFloat() / dataSize * 100).toInt() + " %"
                                } else {
                                    WSOTA.deviceDisconnect()
                                    this@UpdateLockVersionActivity.runOnUiThread {
                                        tv_status.visibility = View.GONE
                                        tv_end.visibility = View.VISIBLE
                                    }
                                    val file = File(hexName)
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                }
                            }

                            override fun otaModeSetSuccessCallback() {
                                LogUtil.i("api", "ota----model--set--sucess")
                            }

                            override fun otaModeSetFailCallback(mac: String?) {}
                            override fun otaUpdateFailCallback(msg: String?) {
                                LogUtil.i("api", "ota----fail---msg ====$msg")
                                cancelProgressDialog()
                                // The warning is appended after two blank lines, as a red line.
                                addRedWarningInfoInTextView(
                                    tv_status,
                                    tv_status.text.toString() + "\n\n" + "\n\n",
                                    "升级失败，请拔掉设备电池10秒后再插上电池重试"
                                )
                            }

                            //ota注册值
                            override fun otaRegValueCallback(
                                address: String?,
                                reg: Int,
                                value: Int,
                                size: Int,
                                mode: Int
                            ) {
                            }

                            override fun otaConnectFailCallback(mac: String?, interval: Int) {
                                LogUtil.i("api", "ota----connect---fail")
                                cancelProgressDialog()
                                // A failure text is appended only if the update never started.
                                // Once isConnectAndSart is true, a later connect failure just
                                // closes the dialog.
                                if (!isConnectAndSart) {
                                    isConnectAndSart = false
                                    addRedWarningInfoInTextView(
                                        tv_status,
                                        tv_status.text.toString() + "\n\n",
                                        getString(R.string.up_fail)
                                    )
                                }
                            }
                        })
                        WSOTA.scanStart()
                    }
                    else -> {
                        // Any sdkVersion other than 0 or 1 has no upgrade route, so the user only
                        // gets a toast.
                        Toast.makeText(
                            this@UpdateLockVersionActivity,
                            "当前版本没有对应的固件升级方式",
                            Toast.LENGTH_SHORT
                        ).show()
                        cancelProgressDialog()
                    }
                }
            } else if (msg.what == DOWNLOADING) {
                    // Replaces everything after the first "..." with the current pro value. For
                    // example, "...37 %" becomes "...40 %". This relies on downloadHex having put
                    // a "..." in the text.
                    val status = tv_status.text.toString()
                    tv_status.text =
                        status.substring(0, status.indexOf("...")) + "..." + pro + " %"

            }
        }
    }
    /**
     * Set by onPause and checked by the download loop after each write. downloadHex clears it.
     */
    var cancelFlag = false
    override fun onPause() {
        super.onPause()
        DfuServiceListenerHelper.unregisterProgressListener(this,  mDfuProgressListener);
        // Stops an ongoing download at its next loop check, so nothing is posted after
        // DOWNLOADING, not even DOWNLOADED.
        cancelFlag = true
        if (isNeedWsCancel){
            WSOTA.scanStop()
        }
    }

    var isConnectAndSart = false

    /**
     * Replaces the text with orStr + warningStr. The first span greys the range [0, orStr.length)
     * and the second turns the warning red. For example, orStr of 10 chars and a 4-char warning
     * give grey 0–10 and red 10–14.
     */
    fun addRedWarningInfoInTextView(tv: TextView, orStr: String, warningStr: String) {
        val orStrLength = orStr.length
        // Despite its name, this value is the length of orStr, so the grey span ends exactly where
        // the warning begins.
        val warningStrLength = orStr.length
        val warningStrlength = warningStr.length
        val allStrLength = warningStrLength + warningStrlength

        val ssb = SpannableStringBuilder(orStr + warningStr)

        //设置原有文字的前景色
        ssb.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.line_color_bb)),
            0,
            warningStrLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        //设置警告文字的前景色为红色
        ssb.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.red)),
            orStrLength,
            allStrLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        tv.text = ssb
    }

    var isStart = false
    /**
     * Becomes true once the target device is found. After that, scan results no longer set
     * isNeedWsCancel.
     */
    var isWsCancel = false
    /**
     * Tells onPause whether a WSOTA scan is still running and must be stopped.
     */
    var isNeedWsCancel = false
}
