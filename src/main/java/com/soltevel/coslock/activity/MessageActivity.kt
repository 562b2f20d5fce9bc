/*
 * Shows the user's messages as a paged list with pull-to-refresh, load-more and swipe-to-delete.
 * initView attaches the presenter, configures the refresh layout and the swipe menu, then requests
 * page 1. showMessageList appends each delivered page to mList, which the adapter shares, and it
 * updates page and the load-more state from the server's paging fields. A delete shows a progress
 * dialog. showSuccess closes the dialog, clears the list and reloads from page 1. Because results
 * are only ever appended, every path that restarts from page 1 must clear mList first.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.MessageAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.MessageBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MessagePresenter
import com.soltevel.coslock.mvp.view.MessageView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity:BaseActivity(), MessageView.View {
    override fun getLayoutId(): Int = R.layout.activity_message
    val presenter by lazy { MessagePresenter() }
    // Declared nullable but set from the stored user id in initView, and every presenter call
    // unwraps it with !!.
    var uid :Int? = 0
    var page = 1
    var pageSize = 15
    var adapter: MessageAdapter? = null
    // The adapter is built around this same list, so changes to it need notifyDataSetChanged to
    // appear.
    var mList: ArrayList<MessageBean>? = ArrayList()
    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        tv_title!!.text = getString(R.string.message2)
        iv_back!!.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        if (Util.isChinese(this) && UserPreference.getInt(UserPreference.BIND, 0) == 0){
            fl_wx!!.visibility = View.VISIBLE
            fl_wx!!.setOnClickListener { goPage(WxBindActivity::class.java) }
        }
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefresh.setOnRefreshListener {
            // The reset and clear come before the request because showMessageList appends, and
            // stale rows would otherwise stay. The header closes after 1000 ms whether or not data
            // has arrived.
            page = 1
            pageSize = 15
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.getMessageList(uid!!, page, pageSize)
            it.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            // Request the next page; page advances in showMessageList when it arrives. The footer
            // closes at once without waiting for data.
            presenter.getMessageList(uid!!, page + 1, pageSize)
            it.finishLoadMore()
        }
        // A single menu item is added; its label is switched to "delete" after adding
        val mSwipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, _ ->
            val resetItem = SwipeMenuItem(this).setBackground(R.color.red)
                    .setText(getString(R.string.reset))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(this,80f))
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu!!.addMenuItem(resetItem)
            resetItem.setText(getString(R.string.delete))
        }
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator)
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            val adapterPosition = menuBridge!!.adapterPosition
            menuBridge.closeMenu()
            showProgressDialog("")
            presenter.deleteMessage(uid!!, mList!![adapterPosition].message_id)
        }
        // The first load asks for page 1 with 15 items.
        presenter.getMessageList(uid!!, page, pageSize)
    }

    override fun showMessageList(list: BaseList<MessageBean>) {
        // The next load-more asks for current_page + 1, so page follows the server rather than a
        // local count.
        page = list.current_page
        // On the last page: a non-empty first page marks no more data, an empty first page turns
        // load-more off entirely, and a later page marks no more data. Otherwise load-more is
        // enabled, for example when current_page is 2 and last_page is 3.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty())
                    smartRefresh.setNoMoreData(true)
                else
                    smartRefresh.setEnableLoadMore(false)
            } else
                smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        mList!!.addAll(list.data)
        // The empty image depends on the whole accumulated list, not just on this page.
        if (mList!!.isEmpty()) {
            iv_list_empty!!.visibility = View.VISIBLE
        } else
            iv_list_empty!!.visibility = View.GONE
        // The adapter and layout manager are created on the first response only. Later responses
        // just notify the existing adapter.
        if (adapter == null) {
            adapter = MessageAdapter(this, mList!!)
            recyclerView!!.adapter = adapter
            recyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else
            adapter!!.notifyDataSetChanged()
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        // This runs after a delete and repeats the refresh reset, so the list is rebuilt from page
        // 1.
        page = 1
        pageSize = 15
        mList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.getMessageList(uid!!, page, pageSize)
    }
}
