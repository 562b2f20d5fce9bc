/*
 * Shows a paged list of lock-opening history for the stored user id. initView attaches the
 * presenter, wires pull-to-refresh and load-more, and fetches page 0. The presenter answers
 * through showHistory, which merges each page into hList and creates the adapter on the first
 * non-empty result. The page field is shared state: it must be set before each checkHistory call
 * so that showHistory knows whether to clear the list.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LockRecordAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CHPresenter
import com.soltevel.coslock.mvp.view.CHView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_check_history.*

class CheckHistoryActivity : BaseActivity(), CHView.View {

    val presenter by lazy { CHPresenter() }

    var uid: Int? = 0
    var page: Int = 0
    val pageSize: Int = 15
    var hList: ArrayList<OpenLockHistory>? = arrayListOf<OpenLockHistory>()
    var adapter: LockRecordAdapter? = null

    override fun showHistory(list: BaseList<OpenLockHistory>) {
        // Once current_page reaches last_page, the footer stops offering further loads; for
        // example, current_page 3 with last_page 3 marks no more data.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        // The first page replaces the list contents; later pages are appended to them.
        if (page == 0) hList!!.clear()
        hList!!.addAll(list.data)
        // If the first response is empty and no adapter exists yet, nothing is attached, so the
        // list stays blank until a later response carries rows.
        if (hList!!.isNotEmpty() || adapter != null) {
            if (adapter == null) {
                adapter = LockRecordAdapter(this, hList!!)
                // Rows open nothing here
                adapter!!.listener = object : LockRecordAdapter.UserClick {
                    override fun onClick(manage_id: Int, lock_id: Int) {}
                }
                recyclerView.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun initView() {
        presenter.attachView(this)

        extendView(naviView)

        tv_title!!.text = getString(R.string.check_history)

        iv_back!!.setOnClickListener {
            finish()
        }

        // Falls back to 0 when no user id is stored, and that 0 is then sent as the uid.
        uid = UserPreference.getInt(UserPreference.USERID, 0)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        //设置 Header
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setEnableRefresh(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        //刷新
        smartRefresh.setOnRefreshListener { refreshlayout ->
            page = 0
            presenter.checkHistory(uid!!, page, pageSize)
            // The header closes after 300 ms without waiting for the response.
            smartRefresh.finishRefresh(300)
        }
        //加载更多
        smartRefresh.setOnLoadMoreListener { refreshLayout ->
            page += 1
            presenter.checkHistory(uid!!, page, pageSize)
            refreshLayout.finishLoadMore()
        }
        // Loads the first page, page 0 with 15 rows, once the listeners are wired.
        presenter.checkHistory(uid!!, page, pageSize)

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_check_history
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
    }

}
