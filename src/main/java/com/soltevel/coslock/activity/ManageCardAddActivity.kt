/*
 * Lets the user pick devices, filtered by room category, and passes their lock ids to
 * ManageCardNFCActivity together with the time extra this screen was started with. initView
 * attaches to an MvPresenter and requests page 1 of devices for category "0"; pull-to-refresh and
 * load-more repeat that request with the current selectId. showGroupList fills a horizontal
 * category strip whose taps change selectId and reload page 1. showDeviceList merges each device
 * page into dList, which both the adapter and the next-button handler read, and the checkbox
 * callbacks keep count, countMax and isAll in step with the checked devices.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.GroupAdapter2
import com.soltevel.coslock.adapter.ManageRoomAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.ManageCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MvPresenter
import com.soltevel.coslock.mvp.view.MvView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class ManageCardAddActivity : BaseActivity(), MvView.View {

    var gAdapter: GroupAdapter2? = null
    var dAdapter: ManageRoomAdapter? = null
    var isAll = false
    var uid = 0
    /**
     * Page numbers start at 1 here, and a pageSize of 1000 is sent with every device request.
     */
    var page = 1
    val pageSize = 1000
    /**
     * count is the number of checked devices and countMax the number kept in dList after
     * filtering; isAll follows whether they are equal.
     */
    var count = 0
    var countMax = 0
    val presenter by lazy {
        MvPresenter()
    }
    var gList = ArrayList<Category>()
    var dList = ArrayList<Device>()
    /**
     * Room category id used to filter devices, where "0" keeps all of them; showDeviceList calls
     * toInt on it for every device, so it has to stay numeric.
     */
    var selectId = "0"
    /**
     * Forwarded unchanged to the next screen under the key "time".
     */
    var time:String? = ""
    override fun initIntentData(intent: Intent) {
        time = intent.getStringExtra("time")
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        presenter.attachView(this)
        val iv_search = findViewById<ImageView>(R.id.iv_search)
        iv_search.setOnClickListener {
            finish()
        }
        val tv_tittle = findViewById<TextView>(R.id.tv_tittle)
        tv_tittle.text = getString(R.string.admins_set)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        val tv_next = findViewById<TextView>(R.id.tv_next)
        tv_next.setOnClickListener {
            // lockId is every checked device's lock_id joined by commas, e.g. ids 3 and 7 give
            // "3,7". If nothing is checked lockId stays empty and the toast is shown.
            val sbd = StringBuffer()
            dList.forEach {
                if (it.isChecked == "1") {
                    sbd.append(it.lock_id).append(",")
                }
            }
            val buffer = sbd.toString()
            var lockId = ""
            if (buffer.isNotEmpty()) {
                lockId = buffer.substring(0,buffer.length -1)
            }
            if (lockId.isEmpty()){
                Toast.makeText(this,getString(R.string.select_at_least_one_device),Toast.LENGTH_SHORT).show()
            }else{
                val bundle = Bundle()
                bundle.putString("time",time)
                bundle.putString("lock",lockId)
                goPage(ManageCardNFCActivity::class.java,bundle)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white) //设置主题颜色
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            // Refresh resets to page 1 and empties dList at once, so the list is blank until the
            // response arrives; finishRefresh runs right away, not when the data comes back.
            page = 1
            dList.clear()
            dAdapter?.notifyDataSetChanged()
            presenter.getManageRoom(uid, page, pageSize, selectId)
            it.finishRefresh()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            // The next page is requested for the current category, and showDeviceList appends it
            // because page is no longer 1.
            page++
            it.finishLoadMore()
            presenter.getManageRoom(uid, page, pageSize, selectId)
        }
        // The first load uses category "0", which is also selectId's starting value.
        presenter.getManageRoom(uid, page, pageSize, "0")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_manage_card_add
    }

    override fun showCardList(list: BaseList<ManageCardBean>) {

    }

    override fun showGroupList(groupList: List<Category>) {
        gList.clear()
        gList.addAll(groupList)
        if (gAdapter == null) {
            gAdapter = GroupAdapter2(this, gList)
            findViewById<RecyclerView>(R.id.groupRecyclerView).adapter = gAdapter
            findViewById<RecyclerView>(R.id.groupRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            // The listener is attached only when the adapter is first created; later group lists
            // reuse it and just refresh the strip.
            gAdapter!!.listener = (object : GroupAdapter2.GroupTouchListener {
                override fun onTouch(id: String) {
                    // Storing the id makes refresh, load-more and the filter in showDeviceList all
                    // use the new category.
                    selectId = id
                    showProgressDialog("")
                    // Requests the first page of the new category.
                    page = 1
                    presenter.getManageRoom(uid, page, pageSize, selectId)
                }
            })
        }
        gAdapter!!.notifyDataSetChanged()
    }

    override fun showDeviceList(list: BaseList<Device>) {
        // The dialog opened here is closed again by showNotify at the end of this method.
        showProgressDialog("")
        // Load-more stays enabled only while pages remain beyond current_page; for example,
        // current_page 2 with last_page 2 turns it off.
        if (list.current_page >= list.last_page) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        val listAdd = list.data
        // A first-page response replaces dList; a later page is appended to it.
        if (page == 1) {
            dList.clear()
        }
        listAdd.forEach {
            // With selectId "3", only devices whose room_category_id is 3 are kept; with "0",
            // every device is kept.
            if (it.room_category_id == selectId.toInt() || selectId == "0") {
                dList.add(it)
            }
        }
        // countMax counts the devices kept after filtering, and newly loaded devices start
        // unchecked. onCheck sets isAll once count reaches countMax.
        countMax = dList.size
        // count restarts only on page 1, so checks made on earlier pages still count against the
        // larger countMax.
        if (page == 1) {
            count = 0
        }
        // listAdd holds the same objects that were added to dList, so clearing isChecked here also
        // unchecks the new devices in the list.
        listAdd.forEach {
            it.isChecked = ""
        }
        if (dAdapter == null) {
            dAdapter = ManageRoomAdapter(this, dList)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = dAdapter
            // Callbacks get the adapter position, which indexes dList directly because the adapter
            // was built over dList.
            dAdapter!!.listener = (object : ManageRoomAdapter.CheckBoxListener {
                override fun onCheck(i: Int, position: Int) {
                    dList[position].isChecked = "1"
                    // For example, with countMax 3, the third check makes count 3 and sets isAll.
                    count++
                    if (count == countMax) {
                        this@ManageCardAddActivity.isAll = true
                    }
                }

                override fun onClose(i: Int, position: Int) {
                    dList[position].isChecked = ""
                    // Any uncheck that leaves count unequal to countMax clears isAll.
                    count--
                    if (count != countMax) {
                        this@ManageCardAddActivity.isAll = false
                    }
                }

            })
        } else {
            dAdapter!!.notifyDataSetChanged()
        }
        showNotify()
    }
    /**
     * Also closes the dialog opened by showDeviceList or by a category tap.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
    }
    /**
     * Closes the progress dialog, sets isAll to whether any device in dList has isChecked "0", and
     * redraws the list. Devices just loaded carry isChecked "", so they never make isAll true
     * here.
     */
    fun showNotify(){
        cancelProgressDialog()
        var isExist = false
        dList.forEach {
            if (it.isChecked == "0") {
                isExist = true
            }
        }
        if (isExist) {
            isAll = true
        } else {
            isAll = false
        }
        cancelProgressDialog()
        // dAdapter is non-null at this point because showDeviceList creates it before calling this
        // method.
        dAdapter!!.notifyDataSetChanged()
    }

    override fun showNfcDatas(list: List<NfcBean>) {

    }

    override fun showSuccess(msg: String) {

    }

    override fun encrypt(bean: EncryptBean) {

    }
}
