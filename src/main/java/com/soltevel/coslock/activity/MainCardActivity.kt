/*
 * Lists master cards page by page and runs two NFC-driven flows, adding a card and deleting one,
 * using four presenters whose callbacks arrive as the view methods below. The screen opens on the
 * add form built by showTime, where the user picks an expiry time, a building or floor scope and a
 * switch. Confirming that form sets isNfcOptNeed, so the next tag id starts the add chain:
 * getCheckData, readNum and checkData, showCheckDataStatus, then cardType and m1Add, and finally
 * showCardData, nfcFinish, m1Notify and notifySuccess. Swiping a row starts the delete chain
 * instead: the tag must match, getCardKey, showKey, readNum increments and writes a counter,
 * nfcFinish, updateCheckData, updateSuccess, m1Delete and deleteSuccess. The flags isNfcOptNeed
 * and isDeleteCard decide which chain the shared NFC callbacks follow.
 */
package com.soltevel.coslock.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.CpuCardAdapter2
import com.soltevel.coslock.adapter.TabAdapter
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.MainCardBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.bean.ParentStatus
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CategoryPresenter
import com.soltevel.coslock.mvp.presenter.MainCardPresenter
import com.soltevel.coslock.mvp.presenter.MangerPresenter2
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.view.CategoryView
import com.soltevel.coslock.mvp.view.MainCardView
import com.soltevel.coslock.mvp.view.ManagerView2
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.bumptech.glide.Glide
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_cpu_card2.*
import kotlinx.android.synthetic.main.layout_dialog_nfc.view.*
import java.math.BigInteger

class MainCardActivity : BaseNfcActivity(), MainCardView.View, CategoryView.View, NfcView.View,
    ManagerView2.View {
    val presenter: MainCardPresenter by lazy { MainCardPresenter() }
    val presenter2: CategoryPresenter by lazy { CategoryPresenter() }
    val presenter3: NfcPresenter by lazy { NfcPresenter() }
    val presenter4: MangerPresenter2 by lazy { MangerPresenter2() }

    /**
     * Read from UserPreference in initView; every presenter call unwraps it with !!.
     */
    var uid: Int? = 0
    /**
     * Reset to 1 whenever the list is reloaded, and incremented by load-more before each request.
     */
    var page = 1
    var pageSize = 25
    /**
     * Gate for idGet: tag reads are ignored until the add form is confirmed or a delete is
     * requested, and nfcFinish clears it again.
     */
    var isNfcOptNeed = false

    /**
     * Shared with CpuCardAdapter2, so it is cleared and refilled in place; swipe positions index
     * straight into it.
     */
    var cList: ArrayList<MainCardBean>? = ArrayList()
    var dialog: Dialog? = null

    /**
     * Expiry time text shown in tv_out; i_time holds the same value parsed when the form is
     * confirmed.
     */
    var end = ""
    var is_check = 0
    var i_time = 0

    /**
     * 0 means the building popup and 1 the floor popup; it decides which list showCategoryList
     * rebuilds and which ids a tab click updates.
     */
    var tabType = 0
    var buildId = 0
    var floorId = 0
    var isShow = false
    /**
     * Scope of the new card: 0 for all, 1 for building, 2 for floor; it is sent to m1Add as
     * selectType + 1 and picks the id and label in cardType.
     */
    var selectType = 0
    var adapter: CpuCardAdapter2? = null
    var tabAdapter: TabAdapter? = null

    /**
     * Index 0 always holds a placeholder with id 0, added by initBuildList or initFloorList, which
     * the click handler treats as "all".
     */
    var buildList: MutableList<TabHolder>? = ArrayList()
    var floorList: MutableList<TabHolder>? = ArrayList()
    var card_num = ""
    /**
     * Incremented counter written during a delete; it is later sent to updateCheckData once the
     * write finishes.
     */
    var syncDataAfterAdd = ""
    /**
     * The same instance is handed to TabAdapter, so it is cleared and refilled rather than
     * reassigned.
     */
    var tabList: MutableList<String>? = ArrayList()

    var bName = ""
    var fName = ""
    /**
     * Sync data from showCardData, kept so that notifySuccess can report it after the card is
     * written.
     */
    var syncData = ""

    /**
     * Write list and card key for the delete path; both are filled by showKey and used in readNum.
     */
    var datas = ArrayList<NfcWriteBean>()
    var key = ""

    override fun writeData(bean: NfcBean, order: Int) {}

    var isCardRight = false
    var isCheckStep = false

    /**
     * Set by the swipe menu; readNum, nfcFinish and updateSuccess all branch on it, and
     * updateSuccess clears it.
     */
    var isDeleteCard = false
    var deleteCard: MainCardBean? = null

    fun showTime() {
        iv_add.visibility = View.GONE
        ll_time.visibility = View.VISIBLE
        fl_nfc.visibility = View.GONE
        smartRefresh.visibility = View.GONE
        tv_tittle.text = getString(R.string.add_feature_card)

        is_check = 0
        sw.isChecked = false

        // Default expiry is one day ahead of now; the same format code 8 is used later to parse it
        // back.
        end = Util.getFormatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000, 8)
        tv_out.text = end
        fl_to.setOnClickListener {
            // The picker is seeded with the text currently shown, so it reopens at the last value
            // chosen.
            end = tv_out.text.toString()

            Util.onHourMimuteTimePicker(this, tv_out, end)
        }

        // Resets both lists to their placeholder-only state before any categories are loaded.
        initList()

        sw.setOnCheckedChangeListener { buttonView, isChecked ->
            is_check = if (isChecked) 1 else 0
        }

        // Toggles the popup: a second click closes it, otherwise it requests parent categories
        // (page 1, size 100), and the reply opens the popup through showCategoryList.
        fl_building.setOnClickListener {
            tabType = 0
            if (isShow) {
                showTabView(false)
            } else {
                presenter2.parentCategoryList(uid!!, 1, 100)
            }
        }

        fl_floor.setOnClickListener {
            // Floors can only be picked after a specific building, because buildId stays 0 for
            // "all".
            if (buildId == 0) return@setOnClickListener
            tabType = 1
            if (isShow) {
                showTabView(false)
            } else {
                presenter2.categoryList(uid!!, 1, 100)
            }
        }

        tv_sure.setOnClickListener {
            showTabView(false)
            // Parsed back with the same format code used to produce the default text.
            i_time = Util.String2Integer(tv_out.text.toString(), 8)
            iv_add.visibility = View.GONE
            tv_tittle.visibility = View.GONE
            smartRefresh.visibility = View.GONE
            ll_time.visibility = View.GONE
            fl_nfc.visibility = View.VISIBLE
            Glide.with(this).asGif().load(R.mipmap.gif_card2).into(iv_card)
            // Arms idGet so the next tag presented starts the add chain.
            isNfcOptNeed = true
        }

    }

    fun showTabView(isShow: Boolean) {
        this.isShow = isShow
        if (!isShow) {
            fl_groupList.visibility = View.GONE
        } else {
            fl_groupList.visibility = View.VISIBLE
            val location = IntArray(2)
            when (tabType) {
                0 -> {
                    fl_building.getLocationOnScreen(location)
                }
                1 -> {
                    fl_floor.getLocationOnScreen(location)
                }
            }
            // Places the popup relative to the tapped button's on-screen y, minus 110dp; for any
            // other tabType the location stays at 0,0.
            fl_groupList.y = location[1].toFloat() - AndroidSizeUtil.dp2px(this, 110f)
        }
    }

    fun initList() {
        initBuildList()
        initFloorList()
    }

    fun initBuildList() {
        // Cleared first so that repeated category loads do not stack duplicate entries.
        buildList!!.clear()
        buildList!!.add(TabHolder("全部楼栋", 0))
    }

    fun initFloorList() {
        floorList!!.clear()
        floorList!!.add(TabHolder("全部楼层", 0))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_cpu_card2
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        extendView(naviView)

        // All presenters are attached before showTime and getCardList can trigger requests.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)

        tv_tittle.text = "总卡"
        iv_back.setOnClickListener { finish() }

        showTime()

        // Read after showTime, which only registers listeners, so no request has used the initial
        // 0.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        initSmart()
        initRecycler()

        setListener(object : BaseNfcActivity.NfcListener {
            override fun nfcOn() {
            }

            override fun idGet(id: String) {
                if (isNfcOptNeed) {
                    if (isDeleteCard) {
                        // Only a tag whose id equals the selected row's card_num continues to the
                        // key request; any other tag just shows a toast.
                        if (id == deleteCard!!.card_num) {
                            presenter.getCardKey(uid!!)
                        } else {
                            val toast = Toast.makeText(this@MainCardActivity, "卡名不匹配", LENGTH_SHORT)
                            toast.show()
                        }
                    } else {
                        // Kept for m1Add, m1Notify and updateCheckData later in the add chain.
                        card_num = id
                        isCheckStep = true
                        presenter3.getCheckData(uid!!)
                    }
                }
            }

            override fun onEncode(isFinish: Boolean) {
            }

            // Runs after a write completes: a delete reports the new counter, while an add
            // restores the list views and notifies the server.
            override fun nfcFinish() {
                if (isDeleteCard) {
                    presenter3.updateCheckData(uid!!, deleteCard!!.card_num, syncDataAfterAdd)
                } else {
                    iv_add.visibility = View.VISIBLE
                    smartRefresh.visibility = View.VISIBLE
                    tv_tittle.visibility = View.VISIBLE
                    iv_back.visibility = View.VISIBLE
                    ll_time.visibility = View.GONE
                    fl_nfc.visibility = View.GONE

                    presenter.m1Notify(uid!!, card_num)
                }
                // Cleared on both paths so a later tag is ignored until a new operation is armed.
                isNfcOptNeed = false
            }

            override fun onError(code: Int) {
                if (code == NFC_NOT_SUPPORT) { //手机不支持NFC功能

                    val toast = Toast.makeText(
                        this@MainCardActivity,
                        getString(R.string.nfc_not_support),
                        LENGTH_SHORT
                    )
                    toast.show()

                } else if (code == NFC_KEY_WRONG) {
                    val toast = Toast.makeText(
                        this@MainCardActivity,
                        getString(R.string.nfc_card_read_fail),
                        LENGTH_SHORT
                    )
                    toast.show()

                } else if (code == NFC_CARD_WRONG) {
                    val toast = Toast.makeText(
                        this@MainCardActivity,
                        getString(R.string.not_your_card),
                        LENGTH_SHORT
                    )
                    toast.show()

                } else if (code == NFC_CARD_TYPE_WRONG) {
                    val toast = Toast.makeText(this@MainCardActivity, "非m1卡", LENGTH_SHORT)
                    toast.show()

                } else {
                    val toast = Toast.makeText(this@MainCardActivity, "未知错误", LENGTH_SHORT)
                    toast.show()
                }
            }

            override fun readNum(number: String) {
                if (isDeleteCard) {
                    LogUtil.i("api", "number == $number")

                    // Increment the hex counter read from the card before writing it back
                    var asi = BigInteger(number, 16)
                    // Example: number "00FF" becomes 255 + 1 = 256 and then "100", which is passed
                    // through NfcUtil.dataRepair before writing.
                    var after = asi.add(BigInteger.ONE).toString(16).uppercase()

                    // datas is filled only by showKey; while it is empty nothing is written and
                    // nfcFinish will not follow.
                    if (datas.isNotEmpty()) {
                        syncDataAfterAdd = NfcUtil.dataRepair(after)
                        datas[0].syncdata = syncDataAfterAdd
                        writeDataInSameSectionAndSetSkip(key, datas, 0)
                    }
                } else {
                    // On the add path the value read from the card is sent for server-side
                    // checking, which answers through showCheckDataStatus.
                    presenter3.checkData(uid!!, card_num!!, number)
                }
            }

        })

        getCardList()

    }

    override fun onResume() {
        super.onResume()
        // Re-runs NFC setup on every resume, not only the first time.
        initNfc()
    }

    private fun getCardList() {
        presenter.m1List(uid!!, page, pageSize)
    }

    fun initSmart() {
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Pull-to-refresh clears the shared list and notifies the adapter before requesting page
        // 1, so showCardList2 can simply append.
        smartRefresh.setOnRefreshListener { refreshlayout ->
            page = 1
            cList!!.clear()
            adapter?.notifyDataSetChanged()
            getCardList()
            // The header is closed after a fixed 1000 ms instead of waiting for the response.
            refreshlayout.finishRefresh(1000)
        }
        // page is advanced before the request; showCardList2 appends the result to what is already
        // shown.
        smartRefresh.setOnLoadMoreListener { refreshlayout ->
            page++
            getCardList()
            refreshlayout.finishLoadMore()
        }
    }

    fun initRecycler() {
        recyclerView.setSwipeMenuCreator { _, rightMenu, _ ->
            val deleteItem = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText("删除")
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 80.0f))
                .setHeight(AndroidSizeUtil.dp2px(this, 82.0F)) // 菜单高度。
            deleteItem.text = "删除"
            rightMenu!!.addMenuItem(deleteItem)
        }


        recyclerView.setSwipeMenuItemClickListener { bridge ->
            bridge!!.closeMenu()
            val position = bridge.adapterPosition
            // Valid because the adapter shows cList in the same order.
            deleteCard = cList!![position]
            // NFC is re-initialised and both flags are set before the dialog opens, so the next
            // tag takes the delete path.
            initNfc()
            isDeleteCard = true
            isNfcOptNeed = true
            showNfcDialog()
        }
    }

    fun showNfcDialog() {
        // The dialog is built once and reused; cancel only dismisses it and leaves isDeleteCard
        // and isNfcOptNeed as they were.
        if (dialog == null) {
            dialog = Dialog(this, R.style.TransparentDialog)
            val deleteDialog = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc, null)
            deleteDialog.tv_cancel.setOnClickListener {
                dialog!!.dismiss()
            }
            dialog!!.setContentView(deleteDialog)
            dialog!!.show()
        } else {
            dialog!!.show()
        }
    }



    /**
     * Any success reloads the list from page 1 and discards the rows already shown.
     */
    override fun showSuccess(msg: String) {
        page = 1
        cList!!.clear()
        adapter?.notifyDataSetChanged()
        getCardList()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, LENGTH_SHORT)
        toast.show()
    }

    override fun showCategoryList(list: List<Category>) {
        if (tabType == 0) {
            initBuildList()
            for (i in list) {
                // Building ids are room_category_id values and become buildId when a tab is
                // clicked.
                buildList!!.add(TabHolder(i.name!!, i.room_category_id))
            }
            tabList!!.clear()
            for (bean in buildList!!) {
                tabList!!.add(bean.tabName)
            }
        } else {
            initFloorList()
            for (i in list) {
                // With no building chosen every category is listed; otherwise only those whose
                // parent_id equals buildId are kept, so with buildId 3, entries with parent 3 stay
                // and those with parent 5 or null are dropped.
                if (buildId == 0) {
                    floorList!!.add(TabHolder(i.name!!, i.room_category_id))
                    continue
                }
                if (i.parent_id != null) {
                    if (i.parent_id == buildId) {
                        floorList!!.add(TabHolder(i.name!!, i.room_category_id))
                    }
                }
            }
            tabList!!.clear()
            for (bean in floorList!!) {
                tabList!!.add(bean.tabName)
            }
        }
        notifyAdapter()
    }

    private fun notifyAdapter() {
        // The adapter is created once and bound to tabList; later loads only notify it. The click
        // handler reads tabType when the click happens, not when the adapter is created.
        if (tabAdapter == null) {
            tabAdapter = TabAdapter(this, tabList!!)
            tabAdapter!!.setListener(object : TabAdapter.TabClickListener {
                override fun onClick(position: Int) {
                    when (tabType) {
                        0 -> {
                            buildId = buildList!![position].tabId
                            bName = buildList!![position].tabName
                            tv_building.text = bName
                            // Choosing a real building resets the floor to its "all" placeholder,
                            // so floorId becomes 0 and the scope becomes building.
                            if (position != 0) {
                                selectType = 1
                                tv_floor.setText(floorList!![0].tabName)
                                floorId = floorList!![0].tabId
                            } else {
                                // Choosing "all" buildings keeps floor scope only if a floor id is
                                // still set.
                                selectType = if (floorId == 0) 0 else 2
                            }
                        }
                        1 -> {
                            floorId = floorList!![position].tabId
                            fName = floorList!![position].tabName
                            tv_floor.text = fName
                            if (position != 0) {
                                selectType = 2
                            } else {
                                // Clearing the floor falls back to building scope when a building
                                // is chosen, otherwise to 0.
                                selectType = if (buildId == 0) 0 else 1
                            }
                        }
                    }
                    showTabView(false)
                }
            })
            tab_recycler.adapter = tabAdapter
            tab_recycler.layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            tabAdapter!!.notifyDataSetChanged()
        }
        showTabView(true)
    }

    override fun showCardData(data: NfcBean) {
        val mDatas = ArrayList<NfcWriteBean>()
        // Saved for notifySuccess; the write then uses the key and the single section entry from
        // the response.
        syncData = data.syncdata!!
        mDatas.add(NfcWriteBean(data.section, data.syncdata))
        writeDataInSameSectionAndSetSkip(data.key, mDatas, 0)
    }

    override fun deleteSuccess() {
        // Dismisses the delete dialog if it exists, then reloads from page 1.
        if (dialog != null) dialog!!.dismiss()
        page = 1
        cList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.m1List(uid!!, page, pageSize)
    }

    override fun notifySuccess() {
        // Reports the sync data written in showCardData, shows a toast and closes the screen.
        presenter3.updateCheckData(uid!!, card_num, syncData)
        val toast = Toast.makeText(this, "添加成功", LENGTH_SHORT)
        toast.show()
        finish()
    }

    override fun showOrder(order: Int) {
        TODO("Not yet implemented")
    }

    override fun showCardList2(list: BaseList<MainCardBean>) {
        // Example: current_page 1 and last_page 1 with 3 rows marks no more data; the same page
        // with 0 rows turns load-more off entirely.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
        }

        cList!!.addAll(list.data)
        if (adapter == null) {
            adapter = CpuCardAdapter2(this, cList!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showStatue(status: ParentStatus) {
        TODO("Not yet implemented")
    }

    override fun showRoomList(list: BaseList<RoomBean>) {
        TODO("Not yet implemented")
    }

    override fun addSuccess() {
        TODO("Not yet implemented")
    }

    override fun handleData(bean: NfcBean) {
        LogUtil.i("api", "section = ${bean.section}")
        // The result of this read arrives in readNum.
        readData(bean.key, bean.section)
    }

    override fun showKey(key: String) {
        // The key is stored for the write in readNum; datas gets a section-52 entry whose value
        // readNum replaces with the incremented counter.
        this.key = key

        datas.clear()
        datas.add(NfcWriteBean(52, defaultNumber))
        readData(key, 52)
    }

    override fun showCheckDataStatus(status: Int) {
        // 0 continues to the external-card check through cardType, 1 fetches the manager contact
        // for showManager, and any other status does nothing.
        when (status) {
            0 -> {
                presenter3.isOut(uid!!, card_id!!)
            }
            1 -> {
                presenter4.getManager(uid!!, uid!!)
            }
        }
    }

    override fun cardType(isOut: String?) {
        // A card reported as "1" only gets a toast; otherwise it is added.
        if (isOut == "1") {
            val toast = Toast.makeText(this, "外部卡", LENGTH_SHORT)
            toast.show()
        } else {
            // Example: selectType 2 with bName "A" and fName "3F" sends floorId, type 3 and the
            // label "<card_num>-A3F".
            var id = when (selectType) {
                0 -> 0
                1 -> buildId
                else -> floorId
            }

            var tabName = when (selectType) {
                0 -> "全部"
                1 -> bName
                else -> bName + fName
            }

            presenter.m1Add(uid!!, card_num!!, selectType + 1, i_time, id, is_check, "$card_num-$tabName")
        }
    }

    override fun showRoom(room: RoomBean) {
        TODO("Not yet implemented")
    }

    override fun showManager(mobile: String) {
        // The manager mobile number from getManager is appended to the message.
        val toast = Toast.makeText(this, "卡片异常，请联系客服经理$mobile", LENGTH_SHORT)
        toast.show()
    }

    override fun updateSuccess() {
        // Only the delete path acts here: the flag is cleared, then the server record of the
        // selected row is deleted, and deleteSuccess reloads the list.
        if (isDeleteCard) {
            isDeleteCard = false
            presenter.m1Delete(uid!!, deleteCard!!.id)
        }
    }

    /**
     * A popup entry: its display name and the category id chosen when it is clicked, with 0 for
     * the placeholder.
     */
    data class TabHolder(var tabName: String, var tabId: Int)
}
