/*
 * Registers an access card for a lock from inside AddCardActivity. The user types a hex card ID or
 * gets it from an NFC read, can set an optional validity window, and the ID goes to
 * AddCardPresenter. Presenter callbacks then choose what happens next: a TCP check against a
 * remote server, a gateway sync or BLE sync through SyncPresenter, or simply closing the activity.
 * setId supplies mac_id, manage_id, bluetooth and is_admin, and onResume refreshes lock_id and
 * isWifi from the activity. For BLE, sync() writes the first LockInfo and acceptEvent writes each
 * later one after the device confirms the previous write.
 */
package com.soltevel.coslock.fragment

import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseData
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddCardPresenter
import com.soltevel.coslock.mvp.presenter.SyncPresenter
import com.soltevel.coslock.mvp.view.AddCardView
import com.soltevel.coslock.mvp.view.SyncView
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.TcpClient2
import com.soltevel.coslock.utils.Util

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NormalCardFragment : BaseFragment(), AddCardView.View, SyncView.View {

    /**
     * uid comes from UserPreference in initView; mac_id, manage_id and bluetooth are filled by
     * setId, and lock_id by onResume.
     */
    var uid: Int? = 0
    var mac_id: String? = ""
    var bluetooth: String? = ""
    var manage_id: Int? = 0
    var card_id = 0
    var lock_id = 0

    /**
     * Holds only the LockInfo being written over BLE now, so writeIntoDevice is given one item at
     * a time.
     */
    var info: ArrayList<LockInfo>? = ArrayList()
    var info2: ArrayList<LockInfo>? = ArrayList()
    override fun update(updateData: BaseData<LockInfo>) {

    }

    /**
     * Attaches both presenters, reads the user id (0 if none is stored), and wires the time
     * switch, the next button and the NFC callbacks.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter1.attachView(this)

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        view!!.findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { switch, isChecked ->
            if (isChecked) {
                switchOnView()
            } else {
                switchOffView()
            }
        }
        // This cast throws ClassCastException if the fragment is hosted by any other activity.
        mActivity = requireActivity() as AddCardActivity

        // Non-admins never see the time frame (setAddView hides it). They use the window already
        // shown in the text views if the switch is on, or zeros, which are the same values
        // switchOffView sets.
        if (is_admin == 0) {
            if (isTime) {
                start = view!!.findViewById<TextView>(R.id.tv_from).text.toString()
                end = view!!.findViewById<TextView>(R.id.tv_to).text.toString()

                // Parses with the same format argument 8 that switchOnView passes to
                // getFormatDate, so the text round-trips.
                start_time = Util.String2Integer(start!!, 8)
                end_time = Util.String2Integer(end!!, 8)
            } else {
                start_time = 0
                end_time = 0
            }
        }

        setAddView()

        // Only onError and idGet act. idGet puts the read ID into the card field, and the user
        // must still press next or trigger addCard.
        mActivity!!.setListener(object : BaseNfcActivity.NfcListener {
            override fun readNum(number: String) {
            }

            override fun onError(code: Int) {
                // Three error codes map to toasts; any other code is ignored.
                if (code == mActivity!!.NFC_NOT_SUPPORT) {
                    Toast.makeText(requireActivity(), getString(com.soltevel.coslock.R.string.nfc_not_support), Toast.LENGTH_SHORT).show()
                } else if (code == mActivity!!.NFC_KEY_WRONG) {
                    Toast.makeText(requireActivity(), getString(com.soltevel.coslock.R.string.nfc_card_read_fail), Toast.LENGTH_SHORT).show()
                } else if (code == mActivity!!.NFC_CARD_WRONG) {
                    Toast.makeText(requireActivity(), getString(com.soltevel.coslock.R.string.not_your_card), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onEncode(isFinish: Boolean) {
            }

            override fun nfcOn() {
            }

            override fun nfcFinish() {
            }

            override fun idGet(id: String) {
                view!!.findViewById<EditText>(R.id.ed_card).setText(id, TextView.BufferType.EDITABLE)
            }
        })
    }

    /**
     * Runs from initView and again from addOne. Each call replaces the previous tv_next listener
     * rather than adding one.
     */
    private fun setAddView() {
        if (is_admin == 0) {
            view!!.findViewById<FrameLayout>(R.id.fl_time).visibility = View.GONE
        }

        view!!.findViewById<TextView>(R.id.tv_next).setOnClickListener {
            hideKeyboard(view!!.findViewById<EditText>(R.id.ed_card))
            // For lora locks (lora_id not "0") the card is added here directly. For other locks
            // the activity's dealSync takes over.
            if (mActivity!!.lora_id != "0") {
                val number = view!!.findViewById<EditText>(R.id.ed_card).text.toString()
                // Accepts hex only, 8 to 16 characters. "A1B2C3D4" (8) sends formate 1 and
                // "A1B2C3D4E5" (10) sends formate 2. "A1B2C3D" (7) or any non-hex text shows the
                // enter_id toast.
                if (Util.isOnlyHex(number) && (number.length >= 8 && number.length <= 16)) {
                    showProgressDialog("")
                    var formate = 1
                    if (number.length != 8) formate = 2
                    presenter.addCardStepTwoAccessControl(uid!!, mac_id!!, number, manage_id!!, formate, end_time, start_time, 1)
                } else {
                    Toast.makeText(requireActivity(), getString(com.soltevel.coslock.R.string.enter_id), Toast.LENGTH_SHORT).show()
                }
            } else {
                mActivity!!.dealSync()
            }

        }
    }

    var order = 0
    var isWifi = 0
    /**
     * Reread on each resume, so addCard, remoteConnect and showSuccess use the activity's values
     * as of the last resume.
     */
    override fun onResume() {
        super.onResume()
        lock_id = (requireActivity() as AddCardActivity).lock_id
        isGateway = (requireActivity() as AddCardActivity).isGate
        isWifi = (requireActivity() as AddCardActivity).isWifi
    }

    /**
     * Created lazily on first access, which is the attachView call in initView.
     */
    val presenter by lazy { AddCardPresenter() }
    /**
     * 1 开启远程
     */
    fun addCard(isRemote: Int) {
        this.isRemote = if (isRemote == 1) true else false
        val number = view!!.findViewById<EditText>(R.id.ed_card).getText().toString()

        // Uses the same hex and length rule as the next button. Wi-Fi locks whose activity sync
        // way is SYNC_DELAY use the access-control call; every other case uses addCardStepTwo2
        // with a trailing 0.
        if (Util.isOnlyHex(number) && (number.length >= 8 && number.length <= 16)) {
            var formate = 1
            if (number.length != 8) formate = 2
            showProgressDialog("")
            if (isWifi == 1 && (requireActivity() as AddCardActivity).syncWay == BaseActivity.SYNC_DELAY) {
                presenter.addCardStepTwoAccessControl(uid!!, mac_id!!, number, manage_id!!, formate, end_time, start_time)
            } else {
                presenter.addCardStepTwo2(uid!!, mac_id!!, number, manage_id!!, formate, end_time, start_time, 0)
            }
        } else {
            Toast.makeText(requireActivity(), getString(com.soltevel.coslock.R.string.enter_id), Toast.LENGTH_SHORT).show()
        }

        // The keyboard is hidden whether or not the input was valid.
        hideKeyboard(view!!.findViewById<EditText>(R.id.ed_card))
    }

    /**
     * Must run before the user adds a card, since the presenter calls and BLE connect read these
     * fields.
     */
    fun setId(mac_id: String, manage_id: Int, bluetooth: String, is_admin: Int) {
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.bluetooth = bluetooth
        this.is_admin = is_admin
        // Builds the BLE address from mac_id. Each "FALSE" becomes "00", and for bluetooth names
        // containing "COS" the colon-separated groups are reversed.
        mac = mac_id.replace("FALSE", "00")

        if (bluetooth.contains("COS")) {
            var buf = StringBuffer()
            // For example, "11:22:33:44:55:66" splits into six groups, reversed and each followed
            // by ":", giving "66:55:44:33:22:11:" before the trim.
            var split = mac.split(":")
            var r = split.reversed()
            for (str in r) {
                buf.append(str)
                buf.append(":")
            }
            var macTmp = buf.toString()
            // Drops the trailing colon the loop always appends; an empty mac becomes ":" and trims
            // back to "".
            macTmp = macTmp.substring(0, macTmp.length - 1)
            mac = macTmp
        }

    }

    /**
     * isTime mirrors the switch. start and end keep the displayed text, so switching off and on
     * again restores earlier picks.
     */
    var isTime = false
    var start: String? = ""
    var end: String? = ""
    private fun switchOnView() {
        isTime = true
        // Defaults to now, with the end 24 * 60 * 60 * 1000 = 86,400,000 ms later, so the first
        // window spans one day.
        if (Util.isEmpty(start)) {
            start = Util.getFormatDate(Date(), 8)
        }
        if (Util.isEmpty(end)) {
            end = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        }
        view!!.findViewById<TextView>(R.id.tv_from).setText(start)
        view!!.findViewById<TextView>(R.id.tv_to).setText(end)

        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)

        // The picker callback gives the integer time directly, while the string is reread from the
        // TextView the picker updated.
        view!!.findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(requireActivity(), view!!.findViewById<TextView>(R.id.tv_from), start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    start = (view!!.findViewById<TextView>(R.id.tv_from)).text.toString()
                }
            })
        }
        view!!.findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(requireActivity(), view!!.findViewById<TextView>(R.id.tv_to), end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    end = (view!!.findViewById<TextView>(R.id.tv_to)).text.toString()
                }
            })
        }

        view!!.findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        view!!.findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.line_from).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.line_to).visibility = View.VISIBLE
    }

    /**
     * Zeros only the integer times; start and end strings survive for the next switchOnView.
     */
    private fun switchOffView() {
        isTime = false
        start_time = 0
        end_time = 0
        view!!.findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        view!!.findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
        view!!.findViewById<View>(R.id.line_from).visibility = View.GONE
        view!!.findViewById<View>(R.id.line_to).visibility = View.GONE
    }

    override fun addOne(list: List<LockInfo>) {
        setAddView()
    }

    /**
     * The card_id parameter shadows the field of the same name, so the field keeps its value.
     */
    override fun addTwo(list: List<LockInfo>, card_id: Int) {
        presenter.deleteCallback(uid!!, card_id, "add")
    }

    override fun addTwoInAccessControlSuccess() {
        remoteCheckByTcp()
    }

    /**
     * Builds the TCP client once and reuses it on later calls, because releaseAndToast and
     * remoteFail release it but never clear the reference.
     */
    fun remoteCheckByTcp() {
        if (mTcpClient2 == null) {
            mTcpClient2 = TcpClient2("203.0.113.10", 8916, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    // Only what 1001 is handled. obj "1" is success, "3", "4" and "5" each get
                    // their own message, and anything else gets a generic failure message.
                    if (msg.what == 1001) {
                        // Set before the reply code is checked, so any reply, success or failure,
                        // disarms the 30-second remoteFail timer.
                        isRemoteSuccess = true

                        LogUtil.i("api", "data ==== " + msg.obj)
                        var obj = msg.obj
                        if (obj == "1") {
                            // On success, waits 2000 ms before the toast, then finishes the
                            // activity and dismisses the dialog.
                            view!!.findViewById<TextView>(R.id.tv_from).postDelayed({
                                Toast.makeText(requireActivity(), getString(R.string.add_success), Toast.LENGTH_SHORT).show()
                                requireActivity().finish()
                                cancelProgressDialog()
                            }, 2000)
                        } else if (obj == "3") {
                            releaseAndToast("网关掉线")
                        } else if (obj == "4") {
                            releaseAndToast("门锁掉线")
                        } else if (obj == "5") {
                            releaseAndToast("通道被占")
                        } else {
                            releaseAndToast("操作失败")
                        }
                    }
                }
            })

            remoteConnect()
        } else {
            remoteConnect()
        }
    }

    /**
     * Dismisses the dialog before releasing the client, so the dialog closes even if release
     * fails.
     */
    private fun releaseAndToast(msg: String) {
        cancelProgressDialog()
        mTcpClient2!!.release()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    @Throws(InterruptedException::class)
    override fun sync(updateData: BaseData<LockInfo>) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        if (updateData.`is_update` == 1) {
            overLengthList!!.clear()
            order = 1
            overLengthList!!.addAll(updateData.sendLockData)
            info!!.clear()
            info!!.add(updateData.sendLockData[0])

            // If globalConnect returns true, the first item is written after 300 ms. The
            // BLE_CONNECT_SUC branch of acceptEvent also writes info.
            if (MyApp.instance!!.globalConnect(mac, requireActivity().localClassName)) {
                if (info!!.isNotEmpty()) {
                    Thread.sleep(300)
                    MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                }
            }
        }
    }

    var isRemoteSuccess = false

    override fun sync() {
        remoteCheckByTcp()
    }

    override fun notifySuccess() {
        requireActivity().finish()
    }

    /**
     * Picks the prefix: "3_" by default, "4_" for Wi-Fi, and "5_" for lora locks, which overrides
     * Wi-Fi. With lock_id 27, a Wi-Fi lock sends "4_27" and a lora lock sends "5_27".
     */
    fun remoteConnect() {
        LogUtil.i("TcpClient2", "isconnect == " + mTcpClient2!!.connectStatus)
        var remotePrex = "3_"
        if (isWifi == 1) {
            remotePrex = "4_"
        }
        if ((requireActivity() as AddCardActivity).lora_id != "0") {
            remotePrex = "5_"
        }
        // Cleared before sending so only a reply to this request stops the timer armed below.
        isRemoteSuccess = false
        if (!mTcpClient2!!.connectStatus) {
            mTcpClient2!!.connectServerAndSendData(remotePrex + lock_id)
        } else {
            mTcpClient2!!.sendData(remotePrex + lock_id)
        }

        view!!.findViewById<TextView>(R.id.tv_from).postDelayed({
            remoteFail()
        }, 30000)
    }

    /**
     * Acts only if no reply arrived within 30000 ms and onDestroy has not run.
     */
    fun remoteFail() {
        if (!isRemoteSuccess) {
            if (isAlive) {
                cancelProgressDialog()
                mTcpClient2!!.release()
                Toast.makeText(requireActivity(), "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Clearing isAlive keeps a pending remoteFail from touching the destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAlive = false
        mTcpClient2?.release()
    }

    var isAlive = true
    override fun showError(msg: String) {
        cancelProgressDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * opaction is 0 for Wi-Fi and 1 otherwise. Because showSuccess returns early for isWifi 1,
     * calls from there always send 1.
     */
    fun gatewaySync() {
        var opaction = 1
        if (isWifi == 1) {
            opaction = 0
        }
        presenter1.syncPwdAndCard(uid!!, lock_id, opaction, 0, isWifi)
    }

    /**
     * The dialog opened here is dismissed by the BLE disconnect or notify-failure events, or by
     * showError.
     */
    fun syncByBle() {
        showProgressDialog("")
        presenter1.syncManager(uid!!, lock_id.toString())
    }

    /**
     * Wi-Fi locks finish at once. Otherwise the activity's syncWay selects gateway sync, BLE sync,
     * or finishing. Under SYNC_DELAY the activity finishes only when isWifi is 0.
     */
    override fun showSuccess(msg: String) {
        if (isWifi == 1) {
            requireActivity().finish()
            return
        }

        val syncWay = (requireActivity() as BaseActivity).syncWay
        if (syncWay == BaseActivity.SYNC_BY_GATEWAY) {
            gatewaySync()
        } else if (syncWay == BaseActivity.SYNC_BY_BLE) {
            syncByBle()
        } else if (syncWay == BaseActivity.SYNC_DELAY) {
            if (isWifi == 0) {
                requireActivity().finish()
            }
        } else {
            requireActivity().finish()
        }
    }

    var isRemote = false
    /**
     * Holds the whole batch from sync(). order is the 1-based count of items already sent.
     */
    var overLengthList: ArrayList<LockInfo>? = ArrayList()

    val presenter1 by lazy { SyncPresenter() }

    /**
     * Events tagged with another activity's class name are dropped, but an empty className always
     * passes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(InterruptedException::class)
    fun acceptEvent(notify: Notify) {
        if (Util.isEmpty(notify.className)) {
        } else {
            if (notify.className != requireActivity().localClassName) {
                LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(notify))
                return
            }
        }
        if (notify.type == Constants.BLE_SPPORT) {
            // BLE support was confirmed, so a scan starts for the derived mac address.
            MyApp.instance!!.startScanBle(mac, requireActivity().localClassName)
        } else if (notify.type == Constants.BLE_UNSPPORTS) {
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
        } else if (notify.type == Constants.BLE_SCAN_FAIL) {
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
        } else if (notify.type == Constants.BLE_SCAN_SUCCESS) {
        } else if (notify.type == Constants.BLE_CONNECT_SUC) {
            // After a connection, writes the pending single item; if there is none, shows the BLE
            // error dialog.
            if (info!!.isNotEmpty()) {
                Thread.sleep(200)
                MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
            } else {
                (requireActivity() as AddCardActivity).showBleWorngDialog(true)
            }
        } else if (notify.type == Constants.BLE_CONNECT_FAIL) {
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
        } else if (notify.type == Constants.BLE_CONNECT_DISCON) {
            cancelProgressDialog()
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_SUC) {
            showProgressDialog("添加中")

            // One item is finished when currentPro reaches totalPro. With three items, order goes
            // 1→2 (write item 2), then 2→3 (write item 3), then equals size 3, so syncNotify runs
            // and order becomes 4. A single-item batch notifies on its first completion.
            if (notify.currentPro == notify.totalPro) {
                if (notify.currentPro == notify.totalPro) {
                    if (order == overLengthList!!.size) {
                        presenter1.syncNotify(uid!!, lock_id.toString())
                    }
                    if (overLengthList!!.size > 0 && order < overLengthList!!.size) {
                        order++
                        info!!.clear()
                        info!!.add(overLengthList!!.get(order - 1))
                        // Sleeps 1000 ms on the main thread before each further write.
                        Thread.sleep(1000)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_SYNC_MANAGER_SUC, Constants.BLE_SYNC_MANAGER_FAIL)
                        return
                    }
                    order++
                }
            }
        } else if (notify.type == Constants.BLE_SYNC_MANAGER_FAIL) {
            (requireActivity() as AddCardActivity).showBleWorngDialog(true)
        } else if (notify.type == Constants.BLE_NOTIFY_FAIL) {
            cancelProgressDialog()
        }
    }

    /**
     * Set by setId. 0 hides the time frame and makes initView take the window from the text views.
     */
    var is_admin: Int = 0
    var mActivity: AddCardActivity? = null
    var isGateway: Int = 0
    /**
     * Sent to the presenter as integers. Both are 0 when no window is set.
     */
    var start_time: Int = 0
    var end_time: Int = 0

    override fun getLayoutId(): Int
        {
            return com.soltevel.coslock.R.layout.fragment_add_card
        }

    var result = ""
    var step = -1
    /**
     * Derived in setId and used for BLE connect and scan.
     */
    var mac = ""
    var dataLength = 0
    var isStepTwo = false

    /**
     * Created in remoteCheckByTcp and released in onDestroy.
     */
    var mTcpClient2: TcpClient2? = null

}
