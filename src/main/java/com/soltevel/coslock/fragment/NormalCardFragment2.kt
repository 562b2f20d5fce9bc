/*
 * Runs a two-step flow that adds a card to a lock over Bluetooth, combining server calls through
 * AddCardPresenter with Bluetooth events received from EventBus. The host calls setId first.
 * initView then either starts step one at once, when is_admin is 0, or waits for the next button.
 * addOne connects to the lock and writes the step-one packets. The lock's notification bytes are
 * gathered in result, parsed and sent as step two, and addTwo writes the server's reply back to
 * the lock. The fields step, isWrited, isStepTwo, result and dataLength carry the flow's progress
 * across these callbacks.
 */
package com.soltevel.coslock.fragment

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.view.View
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.AddCardPresenter
import com.soltevel.coslock.mvp.view.AddCardView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ProtocalUtils
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @desc :添加卡
 */
class NormalCardFragment2 : BaseFragment(), AddCardView.View {
    override fun getLayoutId() = R.layout.fragment_add_card2
    /**
     * Read from preferences in initView, with a default of 0.
     */
    var uid: Int? = 0
    var mac_id: String? = ""
    var bluetooth: String? = ""
    var manage_id: Int? = 0
    /**
     * Toggled by switch1; when it is false, both time limits go to the server as 0.
     */
    var isTime: Boolean = false
    var start_time: Int = 0
    var end_time: Int = 0
    var start: String? = ""
    var end: String? = ""
    /**
     * Set by setId; the value 0 makes initView skip the first screen and call addCardStepOne
     * immediately.
     */
    var is_admin: Int = 0
    val presenter: AddCardPresenter by lazy { AddCardPresenter() }
    var mActivity: AddCardActivity? = null
    var info: ArrayList<LockInfo>? = arrayListOf()
    var info2: ArrayList<LockInfo>? = arrayListOf()
    /**
     * Stays -1 until addOne sets it to 1 and addTwo sets it to 2. BLE_CONNECT_SUC writes only in
     * step 1, and BLE_NOTIFY_SUC clears the buffer in step 1 but calls deleteCallback in step 2.
     */
    var step: Int = -1
    /**
     * Set once the step-one packets are written, so they are written either directly in addOne or
     * on BLE_CONNECT_SUC, not both.
     */
    var isWrited: Boolean = false
    /**
     * Hex text of the notification packets gathered so far; cleared by BLE_NOTIFY_SUC in step 1.
     */
    var result: String = ""
    /**
     * Hex length of the first packet of a reply, or 0 before any packet arrives; a later, shorter
     * packet marks the end of the reply.
     */
    var dataLength: Int = 0
    /**
     * Address used for scanning, derived from mac_id by setId; mac_id itself still goes to the
     * server and to globalConnect.
     */
    var mac: String = ""

    override fun initView() {
        // Unregistered in onDestroy, so acceptEvent receives events only between these two calls.
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        view!!.findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                switchOnView()
            } else {
                switchOffView()
            }
        }
        view!!.findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Reads the shown times again so that edits made through the pickers are used.
            if (isTime) {
                start = view!!.findViewById<TextView>(R.id.tv_from).text.toString()
                end = view!!.findViewById<TextView>(R.id.tv_to).text.toString()
                start_time = Util.String2Integer(start!!, 8)
                end_time = Util.String2Integer(end!!, 8)
            } else {
                start_time = 0
                end_time = 0
            }
            presenter.addCardStepOne(uid!!, mac_id!!, manage_id!!, start_time, end_time)
        }
        mActivity = requireActivity() as AddCardActivity?
        if (is_admin == 0) {
            setAddView()
            if (isTime) {
                start = view!!.findViewById<TextView>(R.id.tv_from).text.toString()
                end = view!!.findViewById<TextView>(R.id.tv_to).text.toString()
                start_time = Util.String2Integer(start!!, 8)
                end_time = Util.String2Integer(end!!, 8)
            } else {
                start_time = 0
                end_time = 0
            }
            presenter.addCardStepOne(uid!!, mac_id!!, manage_id!!, start_time, end_time)
        }

    }

    private fun setAddView() {
        // Swaps the first layout for the progress layout, hides the activity's tab and plays the
        // card gif in iv_status.
        val llFirst = view!!.findViewById<LinearLayout>(R.id.ll_first)
        llFirst.visibility = View.GONE
        val llSecond = view!!.findViewById<LinearLayout>(R.id.ll_second)
        llSecond.visibility = View.VISIBLE
        (requireActivity() as AddCardActivity).hideTab()
        Glide.with(requireActivity()).asGif().load(R.mipmap.gif_card1).into(view!!.findViewById<ImageView>(R.id.iv_status))
    }

    /**
     * Replaces the status text and image with the success state.
     */
    fun setTwoView() {
        val tvStatus = view!!.findViewById<TextView>(R.id.tv_status)
        tvStatus.text = getString(R.string.card_add_success)
        val ivStatus = view!!.findViewById<ImageView>(R.id.iv_status)
        ivStatus.setImageResource(R.drawable.right)
    }

    /**
     * Must run before initView, because initView and addOne use mac_id and manage_id with !!. The
     * replacement turns, for example, AA:FALSE:CC into AA:00:CC.
     */
    fun setId(mac_id: String, manage_id: Int, bluetooth: String, is_admin: Int) {
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.bluetooth = bluetooth
        this.is_admin = is_admin
        mac = mac_id.replace("FALSE", "00")
        // COS locks use the MAC address in reversed byte order
        if (bluetooth.contains("COS")) {
            // For example, AA:BB:CC becomes CC:BB:AA; the loop leaves a trailing colon, which the
            // substring removes.
            val split = mac.split(":")
            val sb = StringBuffer()
            for (s in split.asReversed()) {
                sb.append(s).append(":")
            }
            val substring = sb.toString()
            mac = substring.substring(0, substring.length - 1)
        }
    }


    /**
     * Set by the first parsed reply so addCardStepTwo is sent only once. After that, showError
     * also writes to the status view, and BLE_ADD_CARD_ONE_SUC no longer calls setAddView.
     */
    var isStepTwo = false

    private fun switchOnView() {
        isTime = true
        // Earlier values are kept; the first time, start is now and end is 24 hours later (3600 *
        // 24 * 1000 = 86,400,000 ms).
        if (Util.isEmpty(start)) {
            start = Util.getFormatDate(Date(), 8)
        }
        if (Util.isEmpty(end)) {
            end = Util.getFormatDate(System.currentTimeMillis() + 3600 * 24 * 1000, 8)
        }
        view!!.findViewById<TextView>(R.id.tv_from).text = start
        view!!.findViewById<TextView>(R.id.tv_to).text = end
        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)
        // Each picker writes the chosen text into its TextView and passes the value as an int, so
        // the text field and the int field stay in step.
        view!!.findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(requireActivity(), view!!.findViewById<TextView>(R.id.tv_from), start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    start = view!!.findViewById<TextView>(R.id.tv_from).text.toString()
                }

            })
        }
        view!!.findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(requireActivity(), view!!.findViewById<TextView>(R.id.tv_to), end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    end = view!!.findViewById<TextView>(R.id.tv_to).text.toString()
                }
            })
        }
        view!!.findViewById<FrameLayout>(R.id.fl_from).visibility = View.VISIBLE
        view!!.findViewById<FrameLayout>(R.id.fl_to).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.line_from).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.line_to).visibility = View.VISIBLE
    }

    /**
     * Only hides the pickers; start and end keep their text, so turning the switch back on shows
     * the same range.
     */
    private fun switchOffView() {
        isTime = false
        view!!.findViewById<FrameLayout>(R.id.fl_from).visibility = View.GONE
        view!!.findViewById<FrameLayout>(R.id.fl_to).visibility = View.GONE
        view!!.findViewById<View>(R.id.line_from).visibility = View.GONE
        view!!.findViewById<View>(R.id.line_to).visibility = View.GONE
    }

    /**
     * An empty list does nothing and leaves step unchanged. If globalConnect returns true, the
     * packets are written after a 200 ms wait, using the step-one result codes. Otherwise the
     * write waits for BLE_CONNECT_SUC in acceptEvent.
     */
    override fun addOne(list: List<LockInfo>) {
        info!!.clear()
        info!!.addAll(list)
        if (info!!.isNotEmpty()) {
            step = 1
            val isSuccess = MyApp.instance!!.globalConnect(mac_id!!, requireActivity().localClassName)
            if (isSuccess) {
                if (step == 1) {
                    if (info!!.isNotEmpty()) {
                        Thread.sleep(200)
                        isWrited = true
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice!!, info!!, Constants.BLE_ADD_CARD_ONE_SUC, Constants.BLE_ADD_CARD_ONE_FAIL)
                    }
                }
            }
            // Shown whether or not the write started; it is closed by a failure event or by
            // BLE_NOTIFY_SUC.
            showProgressDialog("连接锁中")
        }
    }

    override fun addTwoInAccessControlSuccess() {
        TODO("Not yet implemented")
    }

    var card_id: Int = 0

    /**
     * Stores card_id for the deleteCallback sent on BLE_NOTIFY_SUC in step 2. Then it writes the
     * server's packets to the connected lock, using the step-two result codes.
     */
    override fun addTwo(list: List<LockInfo>, card_id: Int) {
        info!!.clear()
        info!!.addAll(list)
        this.card_id = card_id
        if (info!!.isNotEmpty()) {
            step = 2
            Thread.sleep(200)
            MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice, info!!, Constants.BLE_ADD_CARD_TWO_SUC, Constants.BLE_ADD_CARD_TWO_FAIL)
            showProgressDialog("正在写入数据")
        }
    }

    /**
     * Before step two only a toast appears; after it, the status view also shows the message with
     * the denied icon.
     */
    override fun showError(msg: String) {
        cancelProgressDialog()
        if (isStepTwo) {
            val tvStatus = view!!.findViewById<TextView>(R.id.tv_status)
            tvStatus.text = msg
            val ivStatus = view!!.findViewById<ImageView>(R.id.iv_status)
            ivStatus.setImageResource(R.drawable.tab1_denied)
        }
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

    }

    /**
     * Any success reported by the presenter closes the activity.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        requireActivity().finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Events that name a different activity are ignored; events with an empty className are
        // handled.
        if (!Util.isEmpty(notify.className) && notify.className != requireActivity().localClassName) {
            LogUtil.i("api", "数据来自上一个界面 , className = " + notify.className + " notify == " + GsonUtils.toJson(notify))
            return
        }
        when (notify.type) {
            // Scans for mac, the possibly reversed address from setId, not for mac_id.
            Constants.BLE_SPPORT -> {
                MyApp.instance!!.startScanBle(mac, requireActivity().localClassName)

            }
            Constants.BLE_UNSPPORTS -> {
                val c = getString(R.string.bluetooth_not_support)
                Toast.makeText(requireActivity(), c, Toast.LENGTH_SHORT).show()
                cancelProgressDialog()
            }
            Constants.BLE_SCAN_FAIL -> {
                Toast.makeText(requireActivity(), R.string.davice_not_find, Toast.LENGTH_SHORT).show()
                cancelProgressDialog()
            }
            // Scanning stops before the app connects to the device that was found.
            Constants.BLE_SCAN_SUCCESS -> {
                MyApp.instance!!.cancelScanBle()
                MyApp.instance!!.connectBle(notify.device!!, requireActivity().localClassName)
            }
            Constants.BLE_CONNECT_SUC -> {
                if (step == 1) {
                    LogUtil.i("api", "isis === $isWrited")
                    // isWrited prevents a second write when addOne has already written the
                    // packets.
                    if (info!!.isNotEmpty() && !isWrited) {
                        isWrited = true
                        Thread.sleep(200)
                        MyApp.instance!!.writeIntoDevice(MyApp.globalLock!!.bledevice!!, info!!, Constants.BLE_ADD_CARD_ONE_SUC, Constants.BLE_ADD_CARD_ONE_FAIL)
                    }
                }
            }
            Constants.BLE_CONNECT_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_CONNECT_DISCON -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_CARD_ONE_SUC -> {
                // currentPro equals totalPro once the last packet is written; only then are
                // notifications enabled to read the lock's reply.
                if (notify.currentPro == notify.totalPro) {
                    if (!isStepTwo) setAddView()
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)

                }
            }
            Constants.BLE_ADD_CARD_ONE_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_ADD_CARD_TWO_SUC -> {

                if (notify.currentPro == notify.totalPro) {
                    MyApp.instance!!.notifyData(MyApp.globalLock!!.bledevice)

                }
            }
            Constants.BLE_ADD_CARD_TWO_FAIL -> {
                cancelProgressDialog()
            }
            Constants.BLE_NOTIFY_FAIL -> {
                cancelProgressDialog()
            }
            // A reply can span several packets. A packet that is not shorter than dataLength sets
            // dataLength to its own hex length and is appended; a shorter packet is appended and
            // triggers parsing. For example, a 20-byte first packet gives dataLength 40, and a
            // following 6-byte packet (12 hex characters) completes the reply.
            Constants.BLE_NOTIFY_DATA -> {
                val bytes = notify.byteData
                val dataHex = ByteTool.bytesToHex(bytes!!)
                LogUtil.i("api", "data = " + dataHex)
                LogUtil.i("api", "re === $result")
                if (dataHex.length < dataLength) {
                    result += ByteTool.bytesToHex(bytes)
                    LogUtil.i("api", "re === $result")

                    // Hex characters 14 and 15 form the eighth byte of the combined reply; the
                    // value 10 selects model 1, and any other value selects model 2.
                    val type = result.substring(14, 16) //判断类型
                    LogUtil.i("api", "type === $type")

                    val parse16ToObject = ProtocalUtils.parse16ToObject(result)

                    val map = parse16ToObject.mapStr!!
                    for (s in map.entries) {
                        LogUtil.i("api", "value = " + s.value + "  id == " + parse16ToObject.id)
                        // The times are recomputed from the shown text, so step two sends the same
                        // limits as step one.
                        if (isTime) {
                            start_time = Util.String2Integer(start!!, 8)
                            end_time = Util.String2Integer(end!!, 8)
                        } else {
                            start_time = 0
                            end_time = 0
                        }
                        var model1 = 2
                        if (type == "10") {
                            model1 = 1
                        } else {
                            model1 = 2
                        }
                        // Only the first map entry of the first parsed reply leads to
                        // addCardStepTwo; later entries are only logged.
                        if (!isStepTwo) {
                            isStepTwo = true
                            presenter.addCardStepTwo(uid!!, mac_id!!, s.value, manage_id!!, model1, end_time, start_time)
                        }
                    }
                } else {
                    dataLength = dataHex.length
                    result += ByteTool.bytesToHex(bytes)
                }
            }
            // In step 1, result and dataLength are cleared so that the reply is gathered from an
            // empty buffer. In step 2, card_id is reported to the server with the tag add.
            Constants.BLE_NOTIFY_SUC -> {
                cancelProgressDialog()
                if (step == 1) {
                    result = ""
                    dataLength = 0
                } else if (step == 2) {
                    presenter.deleteCallback(uid!!, card_id, "add")
                }
            }
            else -> {

            }
        }
    }
}
