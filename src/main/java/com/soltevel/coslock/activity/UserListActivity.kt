/*
 * Shows a paged, pull-to-refresh list of contacts for the stored user id and returns a picked
 * entry to the caller. initView attaches the presenter and asks for the first page, and the
 * presenter answers through showList or showError. showList appends each page to uList, which the
 * adapter shares, so clearing or appending the list only needs a notify.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.UserListAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.ContactBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ContactPresenter
import com.soltevel.coslock.mvp.view.ContactView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_user_list.*

class UserListActivity : BaseActivity(), ContactView.View {

    //MVP架构presenter
    val presenter: ContactPresenter by lazy { ContactPresenter() }

    // Tracks the last page the server reported; showList overwrites it with current_page, and
    // load-more asks for page + 1.
    var page = 1
    var pageSize = 15
    var uid = 0
    val uList = ArrayList<ContactBean>()
    var adapter: UserListAdapter? = null

    override fun initIntentData(intent: Intent) {

    }

    fun initSmart() {
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Refresh resets paging, empties the shared list and notifies before asking for page 1, so
        // showList appends to an empty list rather than after stale rows.
        smartRefresh.setOnRefreshListener {
            page = 1
            pageSize = 10
            uList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getUserList(uid,page,pageSize)
            it.finishRefresh(1000)
        }
        // Does not advance page itself; page moves only when showList reads current_page from the
        // reply.
        smartRefresh.setOnLoadMoreListener {
            presenter.getUserList(uid,page+1,pageSize)
            it.finishLoadMore()
        }
    }

    override fun initView() {

        presenter.attachView(this)

        tv_title.text = getString(R.string.contact)
        iv_back.setOnClickListener {
            finish()
        }

        extendView(naviView)

        // Defaults to 0 when no user id is stored.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        initSmart()
        showProgressDialog("")
        presenter.getUserList(uid,page,pageSize)
    }

    override fun getLayoutId(): Int {
        return com.soltevel.coslock.R.layout.activity_user_list
    }

    override fun showSuccess(msg: String) {
    }

    override fun showList(list: BaseList<ContactBean>) {
        page=list.current_page
        cancelProgressDialog()

        // Load-more is turned off once the current page reaches last_page, e.g. page 3 of 3, and
        // turned back on otherwise.
        if (list.current_page >= list.last_page){
            smartRefresh.setEnableLoadMore(false)
        }else{
            smartRefresh.setEnableLoadMore(true)
        }

        uList.addAll(list.data)
        if ( uList.isEmpty() ) iv_list_empty.visibility = View.VISIBLE
        else iv_list_empty.visibility = View.GONE

        // The adapter is built once, on the first reply, and holds uList itself, so later pages
        // only need notifyDataSetChanged.
        if ( adapter == null ) {
            adapter = UserListAdapter(uList, this)
            adapter?.listener = (object : UserListAdapter.UserLstener{
                override fun onClick(i: Int) {
                    // Hands the clicked value back to the caller as "id" under result code 1001,
                    // then closes.
                    intent.putExtra("id",i)
                    setResult(1001,intent)
                    finish()
                }
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this)
        }
        else {
            adapter?.notifyDataSetChanged()
        }


    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Also closes the progress dialog opened in initView.
        cancelProgressDialog()
    }
}
