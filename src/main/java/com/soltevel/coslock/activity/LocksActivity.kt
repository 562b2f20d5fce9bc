/*
 * Lets an admin pick locks from a paged, floor-filterable list and write per-lock key data for
 * them onto a CPU card over NFC. Selected lock ids go to CpuPresenter.getCpuData; the keys come
 * back through showLockAesKeys, which fills the shared hexs command list and opens the NFC screen.
 * The CpuCardListener callbacks from BaseCpuActivity then drive the card: a readiness check
 * through NfcPresenter.isOut, two more commands appended once the card id is read, the whole list
 * written, and addCpuCard reported at the end. Building and floor tabs filled from
 * CategoryPresenter2 set room_category_id, which every getDeviceList request carries.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.GroupAdapter
import com.soltevel.coslock.adapter.LocksAdapter
import com.soltevel.coslock.adapter.RoomGroupAdapter2
import com.soltevel.coslock.base.BaseCpuActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.CpuCardBean
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CategoryPresenter2
import com.soltevel.coslock.mvp.presenter.CpuPresenter
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.view.CategoryView2
import com.soltevel.coslock.mvp.view.CpuView
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.bumptech.glide.Glide
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_second_list2.*
import java.io.IOException
import java.util.Locale

class LocksActivity : BaseCpuActivity(), DeviceListView.View, CpuView.View, NfcView.View,
    CategoryView2.View {

    /**
     * All four presenters are created lazily and attached in initView before any request is sent,
     * so their callbacks arrive on this activity.
     */
    val presenter: DeviceListPresenter by lazy { DeviceListPresenter() }
    val presenter1: CpuPresenter by lazy { CpuPresenter() }
    val presenter2: NfcPresenter by lazy { NfcPresenter() }
    val presenter3: CategoryPresenter2 by lazy { CategoryPresenter2() }

    /**
     * Read from UserPreference in initView before the first list request; the click and card
     * callbacks that use uid!! only run after that.
     */
    var uid: Int? = 0
    var adapter: LocksAdapter? = null
    var isAllChoose = false
    /**
     * Accumulates locks across pages, so refresh and filter changes must clear it first; isChecked
     * holds "1" for selected and "0" otherwise.
     */
    var devices: MutableList<Device>? = mutableListOf()
    var page = 1
    val pageSize = 100
    /**
     * Empty until the filter is used, "0" after clearing or picking a building, and the chosen
     * floor's id as text after picking a floor.
     */
    var room_category_id = ""
    var gList: MutableList<Category>? = mutableListOf()
    var gAdapter: RoomGroupAdapter2? = null

    var mCard_num = ""

    var time: String? = ""
    var code: String? = ""
    var is_check: Int? = 0
    var nike: String? = ""
    var nike_to_card: String? = ""

    /**
     * getStringExtra returns null for a missing extra, and code, time and nike are later unwrapped
     * with !! in the card callbacks, so callers need to supply them.
     */
    override fun initIntentData(intent: Intent) {
        time = intent.getStringExtra("time")
        code = intent.getStringExtra("code")
        is_check = intent.getIntExtra("check", 0)
        nike = intent.getStringExtra("nike")
        nike_to_card = intent.getStringExtra("card")
        LogUtil.i("api", "nike ==$nike     tocad === $nike_to_card")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_second_list2
    }

    override fun initView() {
        presenter.attachView(this)
        presenter1.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)

        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_title.text = getString(R.string.locks)

        // Opening the filter panel rebinds the clear and confirm buttons and requests both
        // building and floor categories again, up to 1000 of each.
        groupListener = View.OnClickListener {
            fl_groupList.visibility = View.VISIBLE
            tab_recycler.visibility = View.GONE
            ll_group.visibility = View.VISIBLE
            ll_button.visibility = View.VISIBLE
            tv_clear.setOnClickListener {
                room_category_id = "0"
                builderAdapter?.setChoose(-1)
                floorAdapter?.setChoose(-1)
                floorList!!.clear()
                notifyFloorAdapter()
                chooseGroupName = defaultGroupName
                chooseBuildName = defaultBuildName
                tv_s_group.text = defaultGroupName
                tv_f_group.text = defaultBuildName
                refreshAndGetDeviceList()
            }
            tv_sure.setOnClickListener {

                // A building pick alone leaves room_category_id at "0", so without a floor the
                // list is unfiltered and the building label is reset to match.
                if (chooseGroupName == defaultGroupName) {
                    chooseBuildName = defaultBuildName
                }

                tv_f_group.text = chooseBuildName
                tv_s_group.text = chooseGroupName
                refreshAndGetDeviceList()
            }
            presenter3.parentCategoryList(uid!!, 1, 1000)
            presenter3.categoryList(uid!!, 1, 1000)
        }

        defaultGroupName = getString(R.string.all_floor)
        defaultBuildName = getString(R.string.all_build)
        chooseBuildName = defaultBuildName
        chooseGroupName = defaultGroupName
        fl_f_group.setOnClickListener(groupListener!!)
        fl_s_group.setOnClickListener(groupListener!!)

        // Expected order: isOut is checked when the card is ready, onReadId appends two commands
        // to the hexs list built by showLockAesKeys, onReadStart writes them all, and onFinish
        // reports the card with lockNum locks.
        setListener(object : CpuCardListener {
            override fun onIsopReady() {
                presenter2.isOut(uid = uid!!, mCard_num)
            }

            override fun onConnect() {

            }

            override fun onReadId(card_num: String) {
                mCard_num = card_num
                // Appended after the key commands, so these two entries are always written last;
                // mCard_num must be set first because it is part of the data.
                hexs.add("00D6890080" + dealTemp(code!! + mCard_num + nike_to_card))
                hexs.add("00B0890080")
            }

            @Throws(IOException::class)
            override fun onReadStart() {
                writeHexStr(hexs, false)
            }

            override fun onWriteSuccess() {

            }

            override fun onWriteFail() {

            }

            override fun onClear() {

            }

            override fun onCardWrong() {
                val toast = Toast.makeText(this@LocksActivity, getString(R.string.not_your_card), Toast.LENGTH_SHORT)
                toast.show()
            }

            // lockNum here is the count fixed when the write was started from the all_choose
            // button.
            override fun onFinish() {
                presenter1.addCpuCard(uid!!, mCard_num, lockNum, time!!, is_check!!, nike!!)
            }
        })

        // Toggles every loaded lock to the opposite of the current all-chosen state, then flips
        // the button to match.
        all_choose2.setOnClickListener {
            devices!!.forEach {
                it.isChecked = if (isAllChoose) "0" else "1"
            }
            if (isAllChoose) showNotChoose() else showAllChoose()
            adapter!!.notifyDataSetChanged()
        }

        all_choose.setOnClickListener {
            var macs = StringBuffer()
            var lockCount = 0

            // Only the first 256 checked locks are collected
            for (device in devices!!) {
                if (device.isChecked != "1") {
                    continue
                }
                lockCount++
                if (lockCount == 257) {
                    break
                }
                macs.append(device.lock_id).append(",")
            }
            // lockCount only reaches 257 when more than 256 locks are checked; the loop breaks
            // before appending the 257th. With 300 checked, lockNum becomes 256 and a toast warns;
            // with exactly 256 checked, lockNum is 256 and no toast appears.
            if (lockCount == 257) {
                lockNum = 256
                Toast.makeText(this, getString(R.string.choose_too_much_locks), Toast.LENGTH_SHORT)
                    .show()
            } else {
                lockNum = lockCount
            }

            val macArray = String(macs)
            if (Util.isEmpty(macArray)) {
                Toast.makeText(this, getString(R.string.choose_no_lock), Toast.LENGTH_SHORT).show()
            } else {
                iv_list_empty.visibility = View.GONE
                // Drops the trailing comma added by the loop, so "a,b," is sent as "a,b".
                val mac = macArray.substring(0, macArray.length - 1)
                LogUtil.i("api", "count ==== $lockCount -----   macs ===== $mac")
                presenter1.getCpuData(uid!!, mac)
            }
        }

        // The initial request passes 0 as its last argument, while refresh, load-more and filter
        // requests pass 2.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getDeviceList(uid = uid!!, page, pageSize, room_category_id, 0)

        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Clears the accumulated devices before reloading page 1, because showDeviceList appends
        // rather than replaces.
        smartRefresh.setOnRefreshListener {
            devices!!.clear()
            gList!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 2)
            it.finishRefresh(1000)
        }

        // Bumps page before the request; showDeviceList appends the new page to devices.
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 2)
            it.finishLoadMore()
        }
    }

    fun showAllChoose() {
        isAllChoose = true
        all_choose2.setBackgroundResource(R.drawable.shape_corner24_red2)
        all_choose2.text = if (Util.isChinese(this)) getString(R.string.cancel_all) else
            getString(R.string.cancel)
    }

    /**
     * Number of locks included in the current card write, capped at 256 by the all_choose handler.
     */
    var lockNum = 0

    /**
     * Used after a filter change so results for the new room_category_id start from page 1 with an
     * empty list.
     */
    private fun refreshAndGetDeviceList() {
        devices!!.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        getDeviceList()
    }

    private fun getDeviceList() {
        presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 2)
    }

    fun showNotChoose() {
        isAllChoose = false
        all_choose2.setBackgroundResource(R.drawable.shape_corner24_bf)
        all_choose2.text = getString(R.string.all_choose)
    }

    /**
     * Receiving a list also hides the filter panel, so confirming or clearing the filter closes it
     * once results arrive.
     */
    override fun showDeviceList(list: BaseList<Device>) {
        fl_groupList.visibility = View.GONE
        // On the last page: an empty first page turns load-more off entirely, while any other case
        // just marks that no more data exists. Otherwise load-more is re-enabled for the next
        // page.
        if (list.current_page >= list.last_page) {
            if (page == 1) {

                if (list.data.isEmpty()) {
                    smartRefresh.setEnableLoadMore(false)
                } else {
                    smartRefresh.setNoMoreData(true)
                }

            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
            smartRefresh.setNoMoreData(false)
        }

        list.data.forEach {

            // The last character of lock_type is the lock model
            val t = it.lock_type.substring(it.lock_type.length - 1)
            // For example, a lock_type ending in "5" is kept, while one ending in "3" is skipped.
            val b = when (t.toInt()) {
                4, 5, 6, 8, 9 -> true
                else -> false
            }
            // New items always arrive unchecked, and only locks that are admin-enabled and of the
            // accepted models are added to devices.
            it.isChecked = "0"
            if (it.is_admin == 1 && b) {
                devices!!.add(it)
            }
        }
        if (devices!!.isEmpty()) iv_list_empty.visibility =
            View.VISIBLE else iv_list_empty.visibility = View.GONE
        // The flag stays true only if every item in devices is checked, so any unchecked lock
        // shows the not-chosen button state.
        var b = true
        devices!!.forEach {
            if (it.isChecked != "1") {
                b = false
                return@forEach
            }
        }
        if (b) showAllChoose() else showNotChoose()

        // The adapter is built once around the same devices list object, so later pages only need
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = LocksAdapter(this, devices!!)
            adapter!!.listener = (object : LocksAdapter.CheckBoxListener {

                // Checking an item re-scans the whole list and switches the button to the
                // all-chosen state when nothing is left unchecked.
                override fun onCheck(mac: String, position: Int) {
                    devices!![position].isChecked = "1"
                    adapter!!.notifyItemChanged(position)
                    var b = true
                    devices!!.forEach {
                        if (it.isChecked != "1") {
                            b = false
                            return@forEach
                        }
                    }
                    if (b) showAllChoose()
                }

                // Any unchecked item means the list is no longer fully chosen, so no scan is
                // needed.
                override fun onClose(mac: String, position: Int) {
                    devices!![position].isChecked = "0"
                    adapter!!.notifyItemChanged(position)
                    showNotChoose()
                }
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The activity closes when either showOrder or showSuccess is delivered.
     */
    override fun showOrder(order: Int) {
        finish()
    }

    override fun showCode(code: Int, time: String) {

    }

    override fun updateSuccess() {
        TODO("Not yet implemented")
    }

    override fun refreshUserInfo(info: UserInfo) {

    }

    override fun showGroupList(groupList: List<Category>) {

    }


    override fun showSuccess(msg: String) {
        finish()
    }

    override fun deleteSuccess(data: String) {

    }

    var buildId = 0

    var tabAdapter: GroupAdapter? = null
    var builderAdapter: GroupAdapter? = null
    var floorAdapter: GroupAdapter? = null

    var tabType = 0

    override fun handleData(bean: NfcBean) {

    }

    override fun writeData(bean: NfcBean, order: Int) {

    }

    /**
     * Pairs a display name with a category id for the building and floor lists.
     */
    data class TabHolder(var tabName: String, var tabId: Int)

    var roomList: MutableList<RoomBean>? = mutableListOf()
    var roomShowList: MutableList<RoomBean>? = mutableListOf()

    var buildList: MutableList<TabHolder>? = mutableListOf()

    /**
     * Every floor category received; floorList holds only the floors whose parent_id is the chosen
     * building.
     */
    var allFloorList: MutableList<Category>? = mutableListOf()
    var floorList: MutableList<TabHolder>? = mutableListOf()

    var statusList: MutableList<TabHolder>? = mutableListOf()

    var tabList: MutableList<String>? = mutableListOf()
    var btabList: MutableList<String>? = mutableListOf()
    var ftabList: MutableList<String>? = mutableListOf()
    var groupListener: View.OnClickListener? = null

    var defaultBuildName = ""
    var chooseBuildName = ""
    var defaultGroupName = ""
    var chooseGroupName = ""

    /**
     * Commands for the card, filled by showLockAesKeys and onReadId and written in order by
     * onReadStart.
     */
    var hexs = mutableListOf<String>()
    /**
     * Starts NFC and swaps the options and confirm areas for the card prompt with its animation.
     */
    fun showNfc() {
        initNfc()
        fl_opt.visibility = View.GONE
        ll_sure.visibility = View.GONE
        fl_nfc.visibility = View.VISIBLE
        Glide.with(this).asGif().load(R.mipmap.gif_card2).into(iv_card)
    }

    override fun showCardList(list: BaseList<CpuCardBean>) {

    }

    /**
     * Joins the keys into chunks of 32, each becoming one command whose block number is the chunk
     * counter in hex. For example, 70 keys give full chunks 1 and 2 plus a third from the
     * remaining 6 keys, which also passes through dealTemp. The list is cleared first, so each
     * call starts a new command set.
     */
    override fun showLockAesKeys(keys: List<String>) {
        val cpuDatas = StringBuffer()
        var index = 0
        var count = 0
        hexs.clear()
        // Every 32 keys form one write command; the block number is the hex counter
        keys.forEach {
            val b = it.toUpperCase(Locale.ROOT)
            cpuDatas.append(b)
            index += 1
            if (index == 32) {
                count += 1
                hexs.add("00D68" + count.toString(16) + "0080" + String(cpuDatas))
                cpuDatas.setLength(0)
                index = 0
            }
        }
        if (!Util.isEmpty(String(cpuDatas))) {
            count += 1
            hexs.add("00D68" + count.toString(16) + "0080" + dealTemp(String(cpuDatas)))
        }
        showNfc()
    }

    override fun showCheckDataStatus(status: Int) {

    }

    /**
     * Only "1" shows the wrong-card toast; any other value, including null, goes on to optCard.
     */
    @Throws(IOException::class)
    override fun cardType(isOut: String?) {
        when (isOut) {
            "1" -> {
                val toast = Toast.makeText(this, getString(R.string.not_your_card), Toast.LENGTH_SHORT)
                toast.show()
            }
            else -> optCard()
        }
    }

    /**
     * A new floor set clears the visible floors, so a building has to be picked again to list
     * them.
     */
    override fun showCategoryList(list: List<Category>) {
        allFloorList!!.clear()
        allFloorList!!.addAll(list)
        floorList!!.clear()
        notifyFloorAdapter()
    }

    override fun showBuildList(list: List<Category>) {
        buildList!!.clear()
        list.forEach {
            buildList!!.add(TabHolder(it.name, it.room_category_id))
        }
        notifyBuilderAdapter()
    }

    /**
     * Rebuilds the name list the adapter holds by reference, so the same list object must be
     * cleared and refilled rather than replaced.
     */
    private fun notifyBuilderAdapter() {
        btabList!!.clear()
        buildList!!.forEach {
            btabList!!.add(it.tabName)
        }
        if (builderAdapter == null) {
            builderAdapter = GroupAdapter(this, btabList!!, false)
            builderAdapter!!.setListener(object : GroupAdapter.GroupTouchListener {
                override fun onClick(position: Int) {
                    // Choosing a building resets any floor choice and room_category_id, then lists
                    // floors whose parent_id equals its id; with building id 5, only categories
                    // with parent_id 5 appear.
                    buildId = buildList!![position].tabId
                    floorAdapter?.setChoose(-1)
                    chooseBuildName = buildList!![position].tabName
                    chooseGroupName = defaultGroupName
                    room_category_id = "0"
                    floorList!!.clear()
                    allFloorList!!.forEach {
                        val parent_id = it.parent_id
                        if (parent_id != null && parent_id == buildId) {
                            floorList!!.add(TabHolder(it.name, it.room_category_id))
                        }
                    }
                    notifyFloorAdapter()
                }
            })
            tab_recycler1.adapter = builderAdapter
            tab_recycler1.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            builderAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Uses the same refill-in-place pattern as notifyBuilderAdapter, keeping ftabList aligned by
     * position with floorList.
     */
    private fun notifyFloorAdapter() {
        ftabList!!.clear()
        floorList!!.forEach {
            ftabList!!.add(it.tabName)
        }
        if (floorAdapter == null) {
            floorAdapter = GroupAdapter(this, ftabList!!, true)
            floorAdapter!!.setListener(object : GroupAdapter.GroupTouchListener {
                override fun onClick(position: Int) {
                    // A floor pick only records the choice; the list reloads when the confirm
                    // button is pressed.
                    chooseGroupName = floorList!![position].tabName
                    room_category_id = floorList!![position].tabId.toString()
                }
            })
            tab_recycler2.adapter = floorAdapter
            tab_recycler2.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            floorAdapter!!.notifyDataSetChanged()
        }

    }

}
