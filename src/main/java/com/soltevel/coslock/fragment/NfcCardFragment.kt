/*
 * Runs the card-issuing screen inside AddCardActivity. It collects a validity window, an optional
 * phone number, a nickname, and either extra access-control doors or elevator floors, then drives
 * a multi-step NFC exchange. The host activity reports card events through the NfcListener set in
 * onResume, and five presenters answer through the View callbacks implemented here; the steps are
 * linked by shared fields such as isNext, isCheckStep, nowOrder and the a* door fields rather than
 * by direct calls. Write orders decide the target: order 0, or any order above aCount, means the
 * main lock from setData, while orders 1..aCount mean the checked doors in list order.
 */
package com.soltevel.coslock.fragment

import android.app.Dialog
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddCardActivity
import com.soltevel.coslock.activity.UserListActivity
import com.soltevel.coslock.adapter.LadderControlAdapter
import com.soltevel.coslock.adapter.StaffRoomAdapter
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.LadderControlHolder
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.ParentStatus
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.bean.UserRoomInfoBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.LadderPresenter
import com.soltevel.coslock.mvp.presenter.MangerPresenter2
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.presenter.UserPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.mvp.view.ManagerView2
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.mvp.view.UserView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide
import java.io.IOException
import java.util.Locale

class NfcCardFragment : BaseFragment(), NfcView.View, UserView.View, DeviceListView.View,
    ManagerView2.View, LadderView.View {
    val presenter: NfcPresenter by lazy { NfcPresenter() }
    val presenter2: UserPresenter by lazy { UserPresenter() }
    val presenter3: DeviceListPresenter by lazy { DeviceListPresenter() }
    val presenter4: MangerPresenter2 by lazy { MangerPresenter2() }
    val presenter5: LadderPresenter by lazy { LadderPresenter() }
    /**
     * Set from UserPreference in initView with default 0, and dereferenced with !! in every
     * presenter call.
     */
    var uid: Int? = 0
    /**
     * Gates idGet and readNum so card events are ignored until confirm is pressed. It is set
     * before the nickname length check, so it stays true even when that check rejects the input.
     */
    var isNext = false
    /**
     * Access-control doors filled by showDeviceList. isChecked holds the string "1" for a chosen
     * door and "0" otherwise.
     */
    var aList: ArrayList<Device>? = ArrayList()
    var adapter: StaffRoomAdapter? = null
    /**
     * 1 when the sw switch is on, else 0. It is passed unchanged to sendCard, addPassenger and
     * sendLadderCard.
     */
    var isCheck = 0
    /**
     * lock_id, mac_id, manage_id and manage_uid identify the main lock set by setData. manage_id
     * is parsed with toInt() before sendCard, so it must hold digits.
     */
    var lock_id = 0
    var mac_id = ""
    var card_id = ""
    var manage_id = "0"
    var manage_uid = 0
    /**
     * Thirty-two zero characters. They serve as nickname padding and as the number sent by
     * cardType and showOrder when no value was read from the card.
     */
    val defaultNumber = "00000000000000000000000000000000"
    /**
     * After confirm this is always 32 uppercase characters, written to block 53 in the main-lock
     * branch of writeData.
     */
    var nike_to_card = "00000000000000000000000000000000"
    /**
     * Comma-separated chosen floor numbers without a trailing comma, for example "3,5", built on
     * confirm in ladder mode.
     */
    var floor = ""
    var mobile = ""
    var aCount = 0        //已选中的门锁数量
    /**
     * The door currently being issued, copied from a checked Device by readNum, cardType or
     * showOrder. nfcFinish uses these fields while nowOrder is between 1 and aCount.
     */
    var aLock_id = 0
    var aMac_id = ""
    var aManager_id = 0
    var aManager_uid = 0
    var isFirst = true
    var isCircle = false
    /**
     * Assigned in onResume, so setNfc, writeData and the NFC callbacks depend on onResume having
     * run first.
     */
    var mActivity: AddCardActivity? = null
    /**
     * Formatted text of the time fields. tv_in starts from start and tv_out from end; each picker
     * reseeds its value from the current field text.
     */
    var start = ""
    var end = ""
    var ladderAdapter: LadderControlAdapter? = null
    var ladderList: ArrayList<LadderControlHolder>? = ArrayList()
    /**
     * Stores the main lock used for order 0 and for orders above aCount. The host calls it;
     * nothing in this class does.
     */
    fun setData(lock_id: Int, mac_id: String, manage_id: String, manage_uid: Int) {
        this.lock_id = lock_id
        this.mac_id = mac_id
        this.manage_id = manage_id
        this.manage_uid = manage_uid
        LogUtil.i("api",
            "lock_id = " + lock_id + " mac_id = " + mac_id + " manage_id = " + manage_id + " manage_uid = " + manage_uid)
    }

    override fun onResume() {
        super.onResume()
        // Ladder mode swaps the nickname frame for the floor grid and requests the floor list,
        // which arrives in showLadderList. This reads activity directly because mActivity is only
        // assigned below.
        if ((activity as AddCardActivity).isLadder == 1) {
            requireView().findViewById<TextView>(R.id.tv_lable_ladder).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_ladder).visibility =
                View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fl_nick).visibility =
                View.GONE
            presenter5.getLadderList(uid!!, lock_id)
        }
        mActivity = requireActivity() as AddCardActivity
        // A new listener replaces the previous one on every resume.
        mActivity!!.setListener(object : BaseNfcActivity.NfcListener {
            override fun nfcOn() {
            }

            // nowOrder was last set by writeData or a writeData overload. With aCount 3, nowOrder
            // 0 or 4 reports the main lock, while nowOrder 2 reports the door held in the a*
            // fields. b comes from tv_out and e from tv_in.
            override fun nfcFinish() {
                val start = requireView().findViewById<TextView>(R.id.tv_out).text.toString()
                val b = Util.String2Integer(start, 8)
                val end = requireView().findViewById<TextView>(R.id.tv_in).text.toString()
                val e = Util.String2Integer(end, 8)
                val phone = requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
                if (nowOrder == 0 || nowOrder > aCount) {
                    presenter.addPassenger(uid!!,
                        card_id,
                        b,
                        0,
                        isCheck,
                        lock_id,
                        mac_id,
                        manage_id,
                        manage_uid,
                        phone,
                        e,
                        nowOrder)
                } else {
                    presenter.addPassenger(uid!!,
                        card_id,
                        b,
                        0,
                        isCheck,
                        aLock_id,
                        aMac_id,
                        aManager_id.toString(),
                        aManager_uid,
                        phone,
                        e,
                        nowOrder)
                }
            }

            // Maps the activity's NFC error constants to toasts; any other code shows a generic
            // message.
            override fun onError(code: Int) {
                when (code) {
                    mActivity!!.NFC_NOT_SUPPORT -> Toast.makeText(requireActivity(),
                        getString(R.string.nfc_not_support), Toast.LENGTH_SHORT).show()
                    mActivity!!.NFC_KEY_WRONG -> Toast.makeText(requireActivity(),
                        getString(R.string.nfc_card_read_fail), Toast.LENGTH_SHORT).show()
                    mActivity!!.NFC_CARD_WRONG -> Toast.makeText(requireActivity(),
                        getString(R.string.not_your_card), Toast.LENGTH_SHORT).show()
                    mActivity!!.NFC_CARD_TYPE_WRONG -> Toast.makeText(requireActivity(),
                        "非m1卡", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(requireActivity(), "未知错误", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onEncode(isFinish: Boolean) {}
            // The first card event after confirm. It stores the card id and sets isCheckStep, so
            // the following readNum is used for checkData instead of issuing.
            override fun idGet(id: String) {
                if (!isNext) return
                card_id = id
                isCheckStep = true
                presenter.getCheckData(uid!!)
                Log.i("onNewIntent", "card_id = $card_id")
            }

            // Takes three routes: during the check step it forwards the number to checkData; in
            // normal mode it issues to the first checked door or to the main lock; in ladder mode
            // it issues the chosen floors.
            override fun readNum(number: String) {
                LogUtil.i("api", "isne === $isNext")
                if (!isNext) return
                if (isCheckStep) {
                    presenter.checkData(uid!!, card_id, number)
                    return
                }
                if (mActivity!!.isLadder != 1) {
                    val b =
                        Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(),
                            8)
                    val bb =
                        Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_in).text.toString(),
                            8)
                    // With doors chosen, the first checked door is issued as order 1, and
                    // showOrder chains the remaining doors and then the main lock. month and day
                    // read the same fields as b and bb.
                    if (aCount != 0) {
                        val month =
                            Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(),
                                8)
                        val day =
                            Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_in).text.toString(),
                                8)
                        nowOrder = 1
                        for (deviceBean in aList!!) {
                            if (deviceBean.isChecked == "1") {
                                aLock_id = deviceBean.lock_id
                                aMac_id = deviceBean.mac_id
                                aManager_id = deviceBean.manage_id
                                aManager_uid = deviceBean.manage_uid
                                break
                            }
                        }
                        presenter.sendCard(uid!!,
                            month,
                            isCheck,
                            aLock_id,
                            aMac_id,
                            aManager_id,
                            number,
                            day,
                            card_id,
                            1)
                    } else {
                        // With no doors checked, only the main lock is issued, with order 0.
                        presenter.sendCard(uid!!,
                            b,
                            isCheck,
                            lock_id,
                            mac_id,
                            manage_id.toInt(),
                            number,
                            bb,
                            card_id,
                            0)
                    }
                } else {
                    val month =
                        Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(),
                            8)
                    // Ladder issuing sends only the tv_out value plus the mobile and floor
                    // captured on confirm.
                    presenter5.sendLadderCard(uid!!,
                        lock_id,
                        month,
                        isCheck,
                        mobile,
                        card_id,
                        floor)
                }
            }
        })
    }

    /**
     * Lists the rooms already tied to the phone number and asks whether to continue. Sure proceeds
     * to setNfc; cancel leaves the form open.
     */
    fun showInfoDialog(roomList: List<UserRoomInfoBean>) {
        val dialog = Dialog(requireActivity(), R.style.TransparentDialog)
        val dialogView: View =
            LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_layout_retry, null)
        val sureView = dialogView.findViewById<TextView>(R.id.fl_sure)
        val cancelView = dialogView.findViewById<TextView>(R.id.fl_cancel)
        val conView = dialogView.findViewById<TextView>(R.id.tv_content)
        val titleView = dialogView.findViewById<TextView>(R.id.tv_title)
        val info = StringBuffer()
        // Each room is labelled by its note, or by its bluetooth value when the note is empty, and
        // is followed by the douhao separator.
        for (bean in roomList) {
            if (!Util.isEmpty(bean.note)) {
                info.append(bean.note)
            } else {
                info.append(bean.bluetooth)
            }
            info.append(getString(R.string.douhao))
        }
        val string = info.toString()
        titleView.text = getString(R.string.hint)
        // The substring drops the final character, the trailing separator. This needs a non-empty
        // roomList, which showRooms guarantees.
        conView.text = getString(R.string.user_have) + string.substring(0,
            string.length - 1) + getString(R.string.ask_con)
        sureView.setOnClickListener {
            setNfc()
            dialog.dismiss()
        }
        cancelView.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Handles the UserListActivity result started from iv_click with request 1002. The "id" extra
     * becomes the phone text, and 0 if the extra is absent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        when (requestCode) {
            1002 -> {
                val id = data.getIntExtra("id", 0)
                requireView().findViewById<EditText>(R.id.et_mobile)
                    .setText(id.toString(), TextView.BufferType.EDITABLE)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_nfc
    }

    /**
     * Presenters are attached before any request so replies have a view. Loading the door list
     * here means aList may be empty until showDeviceList answers.
     */
    override fun initView() {
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        setTimeView()
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter3.getAccessControlList(uid!!, 1, 100) // the doors the card may also open (showDeviceList)
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // aCount above 3 is rejected, so at most three extra doors are written.
            if (aCount > 3) {
                Toast.makeText(requireActivity(), "门禁数量不能超过三个", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            mobile = requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
            isNext = true
            hideKeyboard(requireView().findViewById<EditText>(R.id.et_mobile))
            val nike = requireView().findViewById<EditText>(R.id.et_nike)
            val s = nike.text.toString()
            // Example: if strToGbk_str returns 8 characters, cha is the last 24 zeros of
            // defaultNumber, giving 32 characters. A result longer than 32 is rejected before
            // substring could fail.
            val nikeList = ByteTool.strToGbk_str(s)
            if (nikeList.length > 32) {
                Toast.makeText(requireActivity(), getString(R.string.nike_is_long), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val cha = defaultNumber.substring(nikeList.length)
            nike_to_card = (nikeList + cha).uppercase(Locale.ROOT)
            // With a phone number, issuing waits for showRooms; without one, the reader starts at
            // once.
            if (mActivity!!.isLadder != 1) {
                if (Util.isEmpty(mobile)) {
                    setNfc()
                } else {
                    presenter2.getUserRooms(uid!!, mobile)
                    showProgressDialog("")
                }
            } else {
                // Example: chosen floors 3 and 5 give "3,5," and then floor "3,5". Choosing no
                // floor blocks issuing.
                val sb = StringBuffer()
                for (holder in ladderList!!) {
                    if (holder.isChoose) {
                        sb.append(holder.number)
                        sb.append(",")
                    }
                }
                val s1 = sb.toString()
                if (s1.isEmpty()) {
                    Toast.makeText(requireActivity(), "梯控nfc发卡必须选择楼层", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                floor = sb.substring(0, sb.toString().length - 1)
                if (Util.isEmpty(mobile)) {
                    setNfc()
                } else {
                    presenter2.getUserRooms(uid!!, mobile)
                    showProgressDialog("")
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_click).setOnClickListener {
            startActivityForResult(Intent(requireContext(), UserListActivity::class.java),
                1002)
        }
        requireView().findViewById<Switch>(R.id.sw)
            .setOnCheckedChangeListener { _, isChecked -> isCheck = if (isChecked) 1 else 0 }
    }

    /**
     * The default window runs from two hours ago (7200 * 1000 ms) to 24 hours ahead (86400 * 1000
     * ms).
     */
    private fun setTimeView() {
        start = Util.getFormatDate(System.currentTimeMillis() - 7200 * 1000,
            8)
        end = Util.getFormatDate(System.currentTimeMillis() + 86400 * 1000,
            8)
        requireView().findViewById<TextView>(R.id.tv_in).text = start
        requireView().findViewById<TextView>(R.id.tv_out).text = end
        requireView().findViewById<FrameLayout>(R.id.fl_from).setOnClickListener {
            val s = requireView().findViewById<TextView>(R.id.tv_in).text.toString()
            start = s
            Util.onHourMimuteTimePicker(requireActivity(),
                requireView().findViewById(R.id.tv_in),
                start)
        }
        requireView().findViewById<FrameLayout>(R.id.fl_to).setOnClickListener {
            val s = requireView().findViewById<TextView>(R.id.tv_out).text.toString()
            end = s
            Util.onHourMimuteTimePicker(requireActivity(),
                requireView().findViewById(R.id.tv_out),
                end)
        }
    }

    /**
     * True only between idGet and showCheckDataStatus; while true, readNum goes to checkData.
     */
    var isCheckStep = false
    /**
     * Passes the key and section from the presenter to the activity's dealData.
     */
    override fun handleData(bean: NfcBean) {
        LogUtil.i("api", "key = " + bean.key + " section = " + bean.section)
        mActivity!!.dealData(bean.key, bean.section)
    }

    /**
     * The order of the write in progress. writeData sets it and nfcFinish reads it to choose which
     * lock addPassenger reports.
     */
    var nowOrder = 0
    @Throws(IOException::class)
    override fun writeData(bean: NfcBean, order: Int) {
        nowOrder = order
        val b =
            Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(), 8)
        val bb = Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_in).text.toString(), 8)
        if (order == 0 || order > aCount) {
            // Block 54 holds the main-lock MAC without colons, then "0000", then the tv_in and
            // tv_out integers in hex. Block 53 holds nike_to_card.
            val lTwo = NfcBean(bean.key,
                54,
                mac_id.replace(":", "") + "0000" + Integer.toHexString(bb) + Integer.toHexString(b))
            val lThree = NfcBean(bean.key,
                53,
                nike_to_card)
            LogUtil.i("api", "beanJson === " + GsonUtils.toJson(lTwo) + " --- " + GsonUtils.toJson(lThree))
            if (mActivity!!.isLadder != 1) {
                mActivity!!.writeDatas(bean, lTwo, lThree, 0)
            } else {
                mActivity!!.writeUnKnowData(bean, 2)
            }
            // Check data is updated with the bean's syncdata only after a main-lock write, not
            // after each door write.
            presenter.updateCheckData(uid!!, card_id, bean.syncdata)
        } else {
            // Door writes shift the section by mode and order. For example, section 10 with order
            // 2 becomes 15 in normal mode and 7 in ladder mode.
            bean.section =
                (if (mActivity!!.isLadder != 1) bean.section + 3 else bean.section - 5) + order
            mActivity!!.writeUnKnowData(bean, 1)
        }
    }

    @Throws(IOException::class)
    override fun writeData(bean: NfcBean) {
        nowOrder = 0
        mActivity!!.writeData(bean)
    }

    /**
     * Clears any progress dialog shown while waiting for getUserRooms before showing the message.
     */
    override fun showError(msg: String) {
        cancelProgressDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * When isOut is "1" the card is read through readCard. Otherwise issuing starts as in readNum,
     * but with defaultNumber in place of a value read from the card.
     */
    override fun cardType(isOut: String?) {
        if (isOut == "1") {
            presenter.readCard(uid!!)
        } else {
            if (mActivity!!.isLadder != 1) {
                if (aCount != 0) {
                    val b = Util.String2Integer(
                        requireView().findViewById<TextView>(R.id.tv_out).text.toString(), 8
                    )
                    val bb = Util.String2Integer(
                        requireView().findViewById<TextView>(R.id.tv_in).text.toString(), 8
                    )
                    nowOrder = 1
                    for (deviceBean in aList!!) {
                        if (deviceBean.isChecked == "1") {
                            aLock_id = deviceBean.lock_id
                            aMac_id = deviceBean.mac_id
                            aManager_id = deviceBean.manage_id
                            aManager_uid = deviceBean.manage_uid
                            break
                        }
                    }
                    presenter.sendCard(
                        uid!!,
                        b,
                        isCheck,
                        aLock_id,
                        aMac_id,
                        aManager_id,
                        defaultNumber,
                        bb,
                        card_id,
                        1
                    )
                } else {
                    val b = Util.String2Integer(
                        requireView().findViewById<TextView>(R.id.tv_out).text.toString(), 8
                    )
                    val bb = Util.String2Integer(
                        requireView().findViewById<TextView>(R.id.tv_in).text.toString(), 8
                    )
                    presenter.sendCard(
                        uid!!,
                        b,
                        isCheck,
                        lock_id,
                        mac_id,
                        manage_id.toInt(),
                        defaultNumber,
                        bb,
                        card_id,
                        0
                    )
                }
            } else {
                val b = Util.String2Integer(
                    requireView().findViewById<TextView>(R.id.tv_out).text.toString(), 8
                )
                presenter5.sendLadderCard(
                    uid!!,
                    lock_id,
                    b,
                    isCheck,
                    mobile,
                    card_id,
                    floor
                )
            }
        }
    }

    /**
     * Ends the check step. Status 0 continues with isOut for the card, status 1 asks for the
     * manager, whose number showManager displays, and other values stop the flow.
     */
    override fun showCheckDataStatus(status: Int) {
        isCheckStep = false
        when (status) {
            0 -> presenter.isOut(uid!!, card_id)
            1 -> presenter4.getManager(uid!!, uid!!)
        }
    }

    /**
     * Chains the writes. With aCount 3: order 1 picks the second checked door and sends order 2;
     * order 2 picks the third and sends order 3; order 3 equals aCount, so the main lock is sent
     * as order 4; order 4 exceeds aCount, so the screen shows success and finishes. With aCount 0,
     * order 0 finishes at once.
     */
    override fun showOrder(order: Int) {
        LogUtil.i("api", "o === " + order + "    c ==== " + aCount)
        if (order == aCount || order > aCount) {
            if (aCount != 0 && order <= aCount) {
                val b =
                    Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(),
                        8)
                val bb =
                    Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_in).text.toString(),
                        8)
                presenter.sendCard(uid!!,
                    b,
                    isCheck,
                    lock_id,
                    mac_id,
                    manage_id.toInt(),
                    defaultNumber,
                    bb,
                    card_id,
                    order + 1)
            } else {
                Toast.makeText(requireActivity(), getString(R.string.card_add_success), Toast.LENGTH_SHORT).show()
                mActivity!!.finish()
            }
        } else {
            val b =
                Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_out).text.toString(),
                    8)
            val bb =
                Util.String2Integer(requireView().findViewById<TextView>(R.id.tv_in).text.toString(),
                    8)
            var deviceBean: Device? = null
            // pick the order-th checked device
            var i = 0
            for (device in aList!!) {
                if (device.isChecked != "1") {
                    continue
                }
                if (i != order) {
                    i++
                    continue
                }
                deviceBean = device
                break
            }
            deviceBean?.let {
                aLock_id = it.lock_id
                aMac_id = it.mac_id
                aManager_id = it.manage_id
                aManager_uid = it.manage_uid
            }
            presenter.sendCard(uid!!,
                b,
                isCheck,
                aLock_id,
                aMac_id,
                aManager_id,
                defaultNumber,
                bb,
                card_id,
                order + 1)
        }
    }

    override fun showSetSuccess(position: Int) {
    }

    override fun showStatue(status: ParentStatus) {
    }

    /**
     * An empty room list means the phone is unused, so issuing starts directly; otherwise the user
     * must confirm in showInfoDialog.
     */
    override fun showRooms(roomList: List<UserRoomInfoBean>) {
        cancelProgressDialog()
        if (roomList.isEmpty()) {
            setNfc()
        } else {
            showInfoDialog(roomList)
        }
    }

    /**
     * Each loaded device starts unchecked. The list and recycler appear only when at least one
     * device exists.
     */
    override fun showDeviceList(deviceList: BaseList<Device>) {
        aList!!.clear()
        for (deviceBean in deviceList.data) {
            deviceBean.isChecked = "0"
            aList!!.add(deviceBean)
        }
        if (aList!!.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_lable).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler).visibility =
                View.VISIBLE
        }
        if (adapter == null) {
            adapter = StaffRoomAdapter(requireActivity(), aList!!)
            // These callbacks are the only places that change aCount and the isChecked flags,
            // keeping them in step as the user toggles doors.
            adapter!!.listener = (object : StaffRoomAdapter.CheckBoxListener {
                override fun onCheck(type: Int, position: Int) {
                    aList!![position].isChecked = "1"
                    aCount++
                    LogUtil.i("api", "a === $aCount")
                }

                override fun onClose(type: Int, position: Int) {
                    aList!![position].isChecked = "0"
                    aCount--
                    LogUtil.i("api", "a === $aCount")
                }
            })
            requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter!!
            requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
                LinearLayoutManager(requireActivity(),
                    LinearLayoutManager.VERTICAL,
                    false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showGroupList(groupList: List<Category>) {
        TODO("Not yet implemented")
    }

    override fun refreshUserInfo(info: UserInfo) {
        TODO("Not yet implemented")
    }

    override fun showManager(mobile: String) {
        Toast.makeText(requireActivity(),
            "卡片异常，请联系客服经理$mobile", Toast.LENGTH_SHORT).show()
    }

    override fun deleteSuccess(data: String) {
        TODO("Not yet implemented")
    }

    /**
     * Switches from the form to the tap-card animation, hides the activity tabs, and calls
     * mActivity.init(), after which the NFC listener starts receiving events.
     */
    fun setNfc() {
        requireView().findViewById<ScrollView>(R.id.ll_data).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fl_nfc).visibility = View.VISIBLE
        (requireActivity() as AddCardActivity).hideTab()
        Glide.with(requireActivity()).asGif().load(R.mipmap.gif_card2)
            .into(requireView().findViewById<ImageView>(R.id.iv_card))
        mActivity!!.init()
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * Rebuilding the list keeps earlier choices by floor number, so a refresh does not clear
     * selected floors. A floor is enabled when its status is not "0".
     */
    override fun showLadderList(list: List<LadderBean>) {
        val chosen = ladderList!!.filter { it.isChoose }.map { it.number }
        ladderList!!.clear()
        for (bean in list) {
            ladderList!!.add(LadderControlHolder(bean.text,
                bean.status != "0",
                false,
                bean.number).also { it.isChoose = bean.number in chosen })
        }
        notifyLadderAdapter()
    }

    /**
     * Creates the adapter once on an 8-column grid and only notifies it on later calls. Tap and
     * long press both toggle a floor, with the position bounds-checked first.
     */
    private fun notifyLadderAdapter() {
        if (ladderAdapter == null) {
            ladderAdapter = LadderControlAdapter(requireActivity(), ladderList!!)
            ladderAdapter!!.setListener(object : LadderControlAdapter.LadderChooseListener {
                override fun onChoose(position: Int) {
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }

                override fun onLongClick(position: Int) {
                    //长按
                    if (position in 0 until ladderList!!.size) {
                        ladderList!![position].isChoose = !ladderList!![position].isChoose
                        ladderAdapter!!.notifyItemChanged(position)
                    }
                }
            })
            requireView().findViewById<RecyclerView>(R.id.rv_ladder).adapter = ladderAdapter!!
            requireView().findViewById<RecyclerView>(R.id.rv_ladder).layoutManager =
                GridLayoutManager(requireActivity(), 8)
        } else {
            ladderAdapter!!.notifyDataSetChanged()
        }
    }

    override fun updateSuccess() {
    }
}
