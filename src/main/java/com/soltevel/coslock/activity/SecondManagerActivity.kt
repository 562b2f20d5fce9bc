/*
 * Pages through the staff list 25 at a time into sList, the list StaffAdapter was created with.
 * Pull-to-refresh, a finished delete and every return to the page go through reload, which starts
 * again at page 1 on an emptied list. Load-more asks for the next page, and showStaffList appends
 * whatever arrives. A delete takes the staff_id of the row at the swiped position.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.StaffAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.StaffBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.StaffPresenter
import com.soltevel.coslock.mvp.view.StaffView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_second_manager.*

/**
 * Staff of the hotel: lists them page by page, adds one (SecondAddActivity) and deletes one from
 * the swipe menu.
 */
class SecondManagerActivity : BaseActivity(), StaffView.View {

    val presenter: StaffPresenter by lazy { StaffPresenter() }

    var uid = 0
    // The page last requested, starting at 1; load-more raises it before the request, and reload
    // sets it back to 1.
    var page = 1
    val pageSize = 25
    var sList: MutableList<StaffBean> = ArrayList()
    var adapter: StaffAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_second_manager
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle.text = "员工管理"
        iv_back.setOnClickListener { finish() }
        iv_add.setOnClickListener { goPage(SecondAddActivity::class.java) }

        // Each row gets one red delete item on the right, 80 dp wide and 72 dp high.
        recyclerView.setSwipeMenuCreator { _, rightMenu, _ ->
            val deleteItem = SwipeMenuItem(this).setBackground(R.color.red)
                .setText(getString(R.string.delete))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                .setHeight(AndroidSizeUtil.dp2px(this, 72f))
            rightMenu!!.addMenuItem(deleteItem)
        }
        recyclerView.setSwipeMenuItemClickListener { bridge ->
            bridge!!.closeMenu()
            showProgressDialog("")
            // The swiped row's adapter position is used directly as an index into sList, the list
            // the adapter was created with.
            presenter.deleteStaff(uid, sList[bridge.adapterPosition].staff_id)
        }

        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            reload()
            // finishRefresh(1000) only ends the header animation after a delay; it does not wait
            // for the reply to reload.
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.staffList(uid, pageSize, page)
            // The footer is closed at once, and the new rows arrive later in showStaffList.
            it.finishLoadMore()
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.staffList(uid, pageSize, page)
    }

    private fun reload() {
        page = 1
        sList.clear()
        // The adapter is told about the emptied list right away, before the new first page
        // arrives.
        adapter?.notifyDataSetChanged()
        smartRefresh.setNoMoreData(false)
        presenter.staffList(uid, pageSize, page)
    }

    override fun showStaffList(list: BaseList<StaffBean>) {
        // For example, current_page 3 of last_page 3 marks no more data, while a first page with
        // no rows switches load-more off altogether; any page short of the last turns it back on.
        if (list.current_page >= list.last_page) {
            if (page == 1 && list.data.isEmpty()) {
                smartRefresh.setEnableLoadMore(false)
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        sList.addAll(list.data)
        // iv_list_empty shows only when no rows have been loaded on any page so far.
        iv_list_empty.visibility = if (sList.isEmpty()) View.VISIBLE else View.GONE
        if (adapter == null) {
            adapter = StaffAdapter(this, sList)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onDelete() {
        cancelProgressDialog()
        reload()
    }

    /**
     * Back from SecondAddActivity the list is loaded again, so a new staff member appears.
     */
    override fun onRestart() {
        super.onRestart()
        reload()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // Staff rooms and locks are not managed on this screen.
    override fun showDeviceList(deviceList: BaseList<Device>) {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun onRoomChange(isAll: Boolean, size: Int) {
    }

    override fun showSuccess(msg: String) {
    }
}
