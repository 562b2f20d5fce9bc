/*
 * Runs a four-tab management screen whose current tab is held in type. Tabs 1 and 2 list password
 * entries from one unpaged request, filtered by kind. Tab 3 lists M1 cards and tab 4 lists CPU
 * cards, each in pages of 25, and all four tabs share one RecyclerView whose adapter is swapped in
 * each time a list arrives. Swiping a password row deletes it through the presenter, but a card
 * row is deleted only after the physical card is scanned over NFC. For M1 cards the steps are
 * idGet, getCardKey, showKey, readNum, the write, nfcFinish, updateSuccess, m1Delete and
 * deleteSuccess; for CPU cards they are idGet, onReadCardType, connectAndClearCpuFile,
 * decodeFinish and deleteCard, with the target card kept in deleteCard3 or deleteCard4 between
 * these callbacks.
 */
package com.soltevel.coslock.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.CpuCardAdapter
import com.soltevel.coslock.adapter.CpuCardAdapter2
import com.soltevel.coslock.adapter.ManagerCardAdapter
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.BaseMixActivity
import com.soltevel.coslock.bean.CpuCardBean
import com.soltevel.coslock.bean.MainCardBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CpuPresenter
import com.soltevel.coslock.mvp.presenter.MainCardPresenter
import com.soltevel.coslock.mvp.presenter.ManagerPresenter
import com.soltevel.coslock.mvp.presenter.NfcPresenter
import com.soltevel.coslock.mvp.view.CpuView
import com.soltevel.coslock.mvp.view.MainCardView
import com.soltevel.coslock.mvp.view.ManagerView
import com.soltevel.coslock.mvp.view.NfcView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import kotlinx.android.synthetic.main.activity_manager_card.*

import java.math.BigInteger

class ManagerCardActivity : BaseMixActivity(), ManagerView.View, MainCardView.View, CpuView.View,NfcView.View {

    var  adapter: ManagerCardAdapter? = null

    var isNfcOptNeed: Boolean = false

    var adapter3: CpuCardAdapter2? = null
    var adapter4: CpuCardAdapter? = null

    /**
     * Row picked for deletion: deleteCard4 for tab 4, deleteCard3 for tab 3. The NFC callbacks
     * read it with !!, so the swipe handler must set it before the card is scanned.
     */
    var deleteCard4: CpuCardBean? = null
    var deleteCard3: MainCardBean? = null

    /**
     * uid is loaded from preferences in initInfo. page is 1-based; every reload resets it to 1 and
     * only load-more increments it.
     */
    var uid: Int = 0
    var page: Int = 1
    val pageSize = 25

    var avatar = ""
    var phone = ""
    var name = ""

    /**
     * mList backs ManagerCardAdapter for tabs 1 and 2. type is the tab code from 1 to 4, and
     * initView sets it to 1.
     */
    var mList: ArrayList<PassBean> = arrayListOf()
    var type: Int? = 1

    /**
     * Lists behind tab 3 (cList) and tab 4 (cList4). showCardList2 and showCardList append to
     * them, so each caller clears them before asking for page 1.
     */
    var cList: ArrayList<MainCardBean> = arrayListOf()
    var cList4: ArrayList<CpuCardBean> = arrayListOf()

    /**
     * Presenters are created lazily: presenter serves password entries, presenter3 M1 cards,
     * presenter4 CPU cards, and presenter5 sends sync data after an NFC write.
     */
    val presenter: ManagerPresenter by lazy {
        ManagerPresenter()
    }

    val presenter3: MainCardPresenter by lazy {
        MainCardPresenter()
    }

    val presenter4: CpuPresenter by lazy {
        CpuPresenter()
    }

    val presenter5: NfcPresenter by lazy {
        NfcPresenter()
    }

    var isDeleteCard = false//删除时调用NFC

    var dialog: Dialog? = null

    /**
     * syncDataAfterAdd holds the incremented value that readNum writes to the card and nfcFinish
     * later sends to the server. datas is the write list that showKey rebuilds with a single entry
     * at 52, and key is the card key passed to showKey.
     */
    var  syncDataAfterAdd = ""
    var datas: ArrayList<NfcWriteBean> = arrayListOf()

    var key: String = ""


    /**
     * Pull-to-refresh resets page to 1, clears the current tab's list and notifies its adapter so
     * old rows disappear before the new request. finishRefresh(1000) closes the header after one
     * second, whether or not data has arrived.
     */
    fun initSmart() {
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)//是否启用上拉加载功能
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener { refreshlayout ->
            page = 1
            if(type == 3){
                cList.clear()
                adapter3?.notifyDataSetChanged()
                getCardList3()
            }else if(type == 4){
                cList4.clear()
                adapter4?.notifyDataSetChanged()
                presenter4.getCardList(uid, page, pageSize)
            }else{
                mList.clear()
                adapter?.notifyDataSetChanged()
                presenter.getPassList(uid)
            }
            refreshlayout.finishRefresh(1000)
        }
        // Load-more moves to the next page and requests it: tab 3 uses the M1 request and every
        // other tab uses the CPU request. Tabs 1 and 2 switch load-more off in showPass.
        smartRefresh.setOnLoadMoreListener {
            page++
            if(type != 3){
                presenter4.getCardList(uid, page, pageSize)
            }else{
                getCardList3()
            }
            it.finishLoadMore()
        }
    }
    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)
        tv_tittle.text = getString(R.string.general2)

        iv_back.setOnClickListener {
            finish()
        }

        // The add button routes by tab. Tabs 1 and 2 open UpdatePasswordNoteActivity with the
        // extra "manager_card" or "manager_password", tab 3 opens MainCardActivity and tab 4 opens
        // CpuCardActivity. onRestart reloads the tab when the user returns.
        iv_add.setOnClickListener {
            if (type == 1) {
                val bundle = Bundle()
                bundle.putString("type", "manager_card")
                goPage(UpdatePasswordNoteActivity::class.java, bundle)
            } else if (type == 2) {
                val bundle = Bundle()
                bundle.putString("type", "manager_password")
                goPage(UpdatePasswordNoteActivity::class.java, bundle)
            } else if (type == 3) {
                goPage(MainCardActivity::class.java)
            } else {
                goPage(CpuCardActivity::class.java)
            }
        }

        // Each tab handler acts only when the user switches to a different tab. It moves the
        // highlight, clears the list and requests fresh data; the paged tabs 3 and 4 also reset
        // page to 1.
        ll_tl.setOnClickListener {
            if (type != 1) {
                type = 1
                showCard()
                mList.clear()
                adapter?.notifyDataSetChanged()
                presenter.getPassList(uid)
            }

        }
        ll_forever.setOnClickListener {

            if (type != 2) {
                type = 2
                showPwd()
                mList.clear()
                adapter?.notifyDataSetChanged()
                presenter.getPassList(uid)
            }

        }
        ll_single.setOnClickListener {
            if (type != 3) {
                type = 3
                showM1()

                page = 1
                cList.clear()
                adapter3?.notifyDataSetChanged()
                getCardList3()

            }

        }
        ll_custom.setOnClickListener {
            if (type != 4) {
                // NFC is initialised on entering tab 4, before type changes and before any CPU
                // card delete is started.
                initNfc()
                type = 4
                showCpu()

                page = 1
                cList4.clear()
                adapter4?.notifyDataSetChanged()
                presenter4.getCardList(uid, page, pageSize)
            }

        }

        initInfo()
        iniRecycler()
        initSmart()
        initListener()



        // The views are attached before the first getPassList call so the callbacks have somewhere
        // to deliver. type is forced to 1, so the screen opens on the first tab.
        presenter.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        type = 1

        showCard()

        presenter.getPassList(uid)
    }

    private fun initListener(){
        // These NFC callbacks drive both card delete flows, and each checks type to tell which
        // card is being deleted.
        setListener(object : NfcListener{
            override fun idGet(id: String) {
                // The scanned id is compared with the stored card number ignoring case, so "a1b2"
                // matches "A1B2". On a match, an M1 card goes on to fetch its key (continued in
                // showKey), while a CPU card only sets isCpuCardIdRight and waits for
                // onReadCardType. On a mismatch the flag is cleared and a toast is shown.
                var formatCardNum = if (type != 3){
                    deleteCard4!!.card_num
                }else{
                    deleteCard3!!.card_num
                }
                if (id.uppercase() == formatCardNum.uppercase()){
                    if (type != 3){
                        isCpuCardIdRight = true
                    }else{
                        presenter3.getCardKey(uid)
                    }
                }else{
                    isCpuCardIdRight = false
                    Toast.makeText(this@ManagerCardActivity, getString(R.string.card_wrong), Toast.LENGTH_SHORT).show()
                }
            }

            override fun readNum(number: String) {
                if(type == 3) {
                    LogUtil.i("api", "number == ${number}")
                    // The value read is parsed as hex, increased by one and turned back into
                    // uppercase hex: "0F" becomes 16, then "10", and "FF" becomes "100", one digit
                    // longer. That string goes through NfcUtil.dataRepair, replaces the syncdata
                    // of the single entry built in showKey, and is written only when datas has
                    // that entry.
                    var f = BigInteger(number, 16).add(BigInteger.ONE)
                    var f2 = f.toString(16).uppercase()
                    if (datas.isNotEmpty()) {
                        syncDataAfterAdd = NfcUtil.dataRepair(f2)
                        datas[0].syncdata = syncDataAfterAdd
                        writeDataInSameSectionAndSetSkip(key, datas, 0)
                    }
                }
            }

            override fun onReadCardType(type: Int) {
                if (this@ManagerCardActivity.type == 4){
                    if (isCpuCardIdRight && type == CPU_CARD){
                        connectAndClearCpuFile(this@ManagerCardActivity.deleteCard4!!.card_num)
                    }
                }
            }

            override fun nfcOn() {

            }

            override fun onError(code: Int) {
                if (code == NFC_CARD_WRONG){
                    Toast.makeText(this@ManagerCardActivity, getString(R.string.not_your_card), Toast.LENGTH_SHORT).show()
                }
            }

            // Last step on the CPU card: close the NFC dialog, end the write session, then delete
            // deleteCard4 on the server.
            override fun decodeFinish() {
                if (type == 4){
                    dialog?.let {
                        it.dismiss()
                    }
                    finishWrite()
                    presenter4.deleteCard(uid, deleteCard4!!.id)
                }
            }

            override fun encryptFinish() {

            }

            override fun onEncode(isFinish: Boolean) {

            }

            override fun onCardDecoded() {
            }

            // Once the M1 write completes, the new sync value is sent to the server for this card.
            // Its success arrives in updateSuccess, which carries out the actual delete.
            override fun nfcFinish() {
                if (type == 3){
                    //刷卡成功后更新syncdata
                    presenter5.updateCheckData(uid,deleteCard3!!.card_num!!,syncDataAfterAdd)
                }
            }

        })

    }



    /**
     * Requests the M1 page held in page, with the shared page size.
     */
    private fun getCardList3(){
        presenter3.m1List(uid,page,pageSize)
    }


    private fun initInfo() {

        // The display name falls back to the nickname when the real name is empty. showPass passes
        // name, phone and avatar to ManagerCardAdapter.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        name = UserPreference.getString(UserPreference.REALNAME, "")!!
        if (Util.isEmpty(name)) {
            name = UserPreference.getString(UserPreference.NICKNAME, "")!!
        }
        phone = UserPreference.getString(UserPreference.MOBILE, "")!!
        avatar = UserPreference.getString(UserPreference.AVATAR, "")!!

    }

    private fun iniRecycler() {
        // The button height is chosen from the tab at menu creation so it matches that tab's row
        // height: 82dp for M1, 84dp for CPU and 74dp otherwise. The label set in the builder is
        // then overwritten with the delete string.
        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val deleteItem = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 80f))
            if (type == 3) {
                deleteItem.height = AndroidSizeUtil.dp2px(this, 82f)
            } else if (type == 4) {
                deleteItem.height = AndroidSizeUtil.dp2px(this, 84f)
            } else {
                deleteItem.height = AndroidSizeUtil.dp2px(this, 74f)
            }
            deleteItem.text = getString(R.string.delete)
            rightMenu.addMenuItem(deleteItem)
        }
        // The swiped index is looked up in the current tab's list, so that list must match what
        // the adapter shows. Card rows only record the card and open the NFC dialog, and the
        // delete waits for a scan. Password rows are deleted at once behind a progress dialog,
        // which showSuccess or showError closes.
        recyclerView.setSwipeMenuItemClickListener(SwipeMenuItemClickListener { bridge ->
            bridge.closeMenu()
            val adapterPosition: Int = bridge.getAdapterPosition()
            if (type == 3) {
                deleteCard3 = cList[adapterPosition]
                initNfc()
                isDeleteCard = true
                isNfcOptNeed = true
                showNfcDialog()
            } else if (type == 4) {
                deleteCard4 = cList4[adapterPosition]
                isCpuCardIdRight = false
                initNfc()
                showNfcDialog()
            } else {
                val bean = mList.get(adapterPosition)
                presenter.deletePass(uid, bean.manager_id)
                showProgressDialog("")
            }
        })
    }

    /**
     * The dialog is built once and reused; later calls only show it again. Cancel closes it
     * without clearing deleteCard3 or deleteCard4.
     */
    fun showNfcDialog() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.TransparentDialog)


            val parent =
                LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc, null)
            parent.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dialog?.let {
                    it.dismiss()
                }
            }

            dialog?.setContentView(parent)
            dialog?.show()
        }
        else {
            dialog?.show()
        }
    }

    override fun handleData(bean: NfcBean) {

    }

    override fun showOrder(order: Int) {

    }

    override fun showCardData(data: NfcBean) {

    }

    override fun showCode(code: Int, time: String) {

    }

    override fun writeData(bean: NfcBean, order: Int) {

    }

    override fun showCheckDataStatus(status: Int) {

    }

    override fun notifySuccess() {

    }

    override fun showLockAesKeys(keys: List<String>) {

    }

    override fun cardType(isOut: String?) {

    }

    /**
     * idGet sets this to true only when the scanned CPU card id matches deleteCard4. Each CPU
     * swipe resets it to false, so an earlier match cannot start clearing a different card.
     */
    var isCpuCardIdRight = false

    /**
     * The server returns every entry in one list. Tab 1 keeps entries of type 3 and tab 2 entries
     * of type 1, and the same number reaches the adapter through i. Load-more is switched off
     * because this list is not paged.
     */
    override fun showPass(list: List<PassBean>) {
        mList.clear()

        for (item in list) {
            if (type == 1 && item.type == 3) {
                mList.add(item)
            }
            if (type == 2 && item.type == 1) {
                mList.add(item)
            }
        }
        if (mList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        smartRefresh.setEnableLoadMore(false)//是否启用上拉加载功能

        val i = if (type == 1) {
            3
        } else {
            1
        }

        // The adapter and layout manager are set again each time because the card tabs install
        // their own adapters on the same RecyclerView.
        if (adapter == null) {
            adapter = ManagerCardAdapter(this, mList, avatar, name, phone, i)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        } else {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapter?.setTypeAndNotify(i)
        }
    }



    /**
     * Reloads the current tab from page 1 after a successful operation.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        page = 1
        if (type == 3) {
            cList.clear()
            adapter3?.notifyDataSetChanged()
            getCardList3()
        } else if(type == 4){
            cList4.clear()
            adapter4?.notifyDataSetChanged()
            presenter4.getCardList(uid, page, pageSize)
        }else{
            mList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getPassList(uid)
        }
    }


    /**
     * Final step of the M1 delete: the M1 list is reloaded from page 1.
     */
    override fun deleteSuccess() {


        page = 1
        cList.clear()
        adapter3?.notifyDataSetChanged()
        getCardList3()


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_manager_card
    }

    override fun initIntentData(intent: Intent) {

    }





    /**
     * Runs after an M1 id matches. It stores the key, rebuilds datas with one entry at 52 holding
     * defaultNumber, then reads 52; the value read comes back in readNum.
     */
    override fun showKey(key: String) {
        this.key = key
        datas.clear()
        datas.add(NfcWriteBean(52,defaultNumber))

        readData(key, 52)
    }

    /**
     * When current_page has reached last_page, the list is marked as having no more data, unless
     * the first page is empty, in which case load-more is switched off entirely. With last_page 3,
     * pages 1 and 2 keep load-more on and page 3 marks the end. Rows are appended, so page 1
     * depends on the caller having cleared cList.
     */
    override fun showCardList2(list: BaseList<MainCardBean>) {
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

        cList.addAll(list.data)

        if (cList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }

        if (adapter3 == null) {
            adapter3 = CpuCardAdapter2(this, cList)
            recyclerView.adapter = adapter3
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            recyclerView.adapter = adapter3
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapter3?.notifyDataSetChanged()
        }

    }


    /**
     * Applies the same paging and empty-view rules to CPU cards, using cList4 and CpuCardAdapter.
     */
    override fun showCardList(list: BaseList<CpuCardBean>) {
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

        cList4.addAll(list.data)

        if (cList4.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        if (adapter4 == null) {
            adapter4 = CpuCardAdapter(this, cList4)
            recyclerView.adapter = adapter4
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            recyclerView.adapter = adapter4
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapter4?.notifyDataSetChanged()
        }
    }


    /**
     * The server accepted the new sync value, so the NFC dialog closes and the M1 card is deleted
     * on the server; deleteSuccess follows.
     */
    override fun updateSuccess() {
        dialog?.let {
            it.dismiss()
        }
        presenter3.m1Delete(uid,deleteCard3!!.id)
    }

    /**
     * Also closes the progress dialog that a password delete opened.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }

    /**
     * Reloads the current tab from page 1 whenever the activity comes back, for example after one
     * of the add screens.
     */
    override fun onRestart() {
        super.onRestart()
        page = 1

        if (type == 3) {
            cList.clear()
            adapter3?.notifyDataSetChanged()
            getCardList3()
        } else if(type == 4){
            cList4.clear()
            adapter4?.notifyDataSetChanged()
            presenter4.getCardList(uid, page, pageSize)
        }else{
            mList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getPassList(uid)
        }
    }

    /**
     * Tab highlight: the selected tab gets 16sp bold text with its indicator view visible.
     * Unselected tabs get 14sp normal text with the indicator invisible, so it still keeps its
     * layout space.
     */
    private fun showTL() {
        tv_tl.textSize = 16f
        tv_tl.typeface = Typeface.DEFAULT_BOLD
        v_tl.visibility = View.VISIBLE
    }

    private fun hideTL() {
        tv_tl.textSize = 14f
        tv_tl.typeface = Typeface.DEFAULT
        v_tl.visibility = View.INVISIBLE
    }

    private fun showF() {
        tv_forever.textSize = 16f
        tv_forever.typeface = Typeface.DEFAULT_BOLD
        v_forever.visibility = View.VISIBLE
    }

    private fun hideF() {
        tv_forever.textSize = 14f
        tv_forever.typeface = Typeface.DEFAULT
        v_forever.visibility = View.INVISIBLE
    }

    private fun showS() {
        tv_single.textSize = 16f
        tv_single.typeface = Typeface.DEFAULT_BOLD
        v_single.visibility = View.VISIBLE
    }

    private fun hideS() {
        tv_single.textSize = 14f
        tv_single.typeface = Typeface.DEFAULT
        v_single.visibility = View.INVISIBLE
    }

    private fun showC() {
        tv_custom.textSize = 16f
        tv_custom.typeface = Typeface.DEFAULT_BOLD
        v_custom.visibility = View.VISIBLE
    }

    private fun hideC() {
        tv_custom.textSize = 14f
        tv_custom.typeface = Typeface.DEFAULT
        v_custom.visibility = View.INVISIBLE
    }

    /**
     * Highlights exactly one tab: showCard for tab 1, showPwd for tab 2, showM1 for tab 3 and
     * showCpu for tab 4.
     */
    private fun showCard() {
        showTL()
        hideC()
        hideS()
        hideF()
    }

    private fun showPwd() {
        hideTL()
        hideC()
        hideS()
        showF()
    }

    private fun showM1() {
        hideTL()
        hideC()
        showS()
        hideF()
    }

    private fun showCpu() {
        hideTL()
        showC()
        hideS()
        hideF()
    }




}
