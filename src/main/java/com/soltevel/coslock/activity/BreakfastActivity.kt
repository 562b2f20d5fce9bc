/*
 * Shows a paged breakfast list for the stored user ID in a RecyclerView inside a pull-to-refresh
 * layout. initView attaches the presenter, wires the refresh and load-more listeners and requests
 * page 1. The presenter replies through showBreakfast, which appends each page to the one list the
 * adapter reads, so a refresh must clear that list before requesting again.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.BreakfastsAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.BreakfastInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.BreakfastListPresent
import com.soltevel.coslock.mvp.view.BreakfastListView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_breakfast.*

class BreakfastActivity : BaseActivity(), BreakfastListView.View {

    var adapter: BreakfastsAdapter? = null
    val presenter by lazy { BreakfastListPresent() }
    var uid: Int? = 0
    var page = 1
    var pageSize = 10

    // Backing list handed to the adapter by reference, so pages are appended here rather than
    // replaced.
    var list: ArrayList<BreakfastInfo>? = ArrayList()
    override fun getLayoutId(): Int {
        return R.layout.activity_breakfast
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        extendView(naviView)

        presenter.attachView(this)
        tv_title.text = getString(R.string.breakfast)
        iv_back.setOnClickListener {
            finish()
        }
        // Falls back to 0 when no user ID is stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Clearing and notifying first removes old rows before the new page arrives. Page size
        // becomes 15 here, so after any refresh, load-more also asks for 15 per page instead of
        // the initial 10.
        smartRefresh.setOnRefreshListener {
            list!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.getBreakfastList(uid!!, page, pageSize)
            // The spinner closes after 1000 ms whether or not the response has arrived.
            it.finishRefresh(1000)
        }

        smartRefresh.setOnLoadMoreListener {
            // Increments before requesting, so the first load-more after the initial load asks for
            // page 2.
            page++
            presenter.getBreakfastList(uid!!, page, pageSize)
            it.finishLoadMore(1000)
        }

        presenter.getBreakfastList(uid!!, page, pageSize)

    }


    override fun showBreakfast(list: BaseList<BreakfastInfo>) {
        // For example, current_page 3 with last_page 3 shows the no-more-data footer.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        this.list!!.addAll(list.data)
        if (this.list!!.isNotEmpty()) {
            fl_no_data.visibility = View.GONE
        } else {
            fl_no_data.visibility = View.VISIBLE
        }
        // Created only on the first response and bound to the same list, so later pages just need
        // a notify.
        if (adapter == null) {
            adapter = BreakfastsAdapter(this, this.list!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }

        adapter!!.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
