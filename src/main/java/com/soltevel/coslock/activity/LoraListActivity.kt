/*
 * Shows the signed-in user's gateways as a paged list with pull-to-refresh, load-more,
 * swipe-to-delete and tap-through to details. initView attaches the presenter and asks it for page
 * 1, and each result comes back through showGateList. showGateList records the page, sets the
 * footer's load-more state, appends the rows to gList and builds the adapter on the first result.
 * Pull-to-refresh, onRestart and showSuccess all clear gList, reset page to 1 and request again,
 * because showGateList only ever appends.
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
import com.soltevel.coslock.adapter.LoraAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LoraPresenter
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import java.util.ArrayList

class LoraListActivity : BaseActivity(), LoraView.View {


    /**
     * Created lazily on first use; initView attaches this view to it before the first request is
     * sent.
     */
    val presenter by lazy { LoraPresenter() }

    /**
     * Holds the current_page from the last response, so a load-more asks for page + 1.
     */
    var page = 1

    var pageSize = 20

    var uid: Int? = 0

    /**
     * The same list instance is given to LoraAdapter, so any clear or addAll here must be followed
     * by notifyDataSetChanged.
     */
    var gList = ArrayList<GateBean>()

    var adapter: LoraAdapter? = null

    override fun initView() {
        val navi_view = findViewById<View>(R.id.naviView)
        extendView(navi_view)
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.lora)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            goPage(AddLoraActivity::class.java)
        }
        // Falls back to 0 when no user id is stored, and that value is still sent to the
        // presenter.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The first request goes out before the refresh layout is configured, and its result
        // arrives in showGateList.
        presenter.gatewayList(uid!!, page, pageSize)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // The list is cleared and the adapter notified before the reload, so the view never shows
        // old rows that the new page 1 would duplicate.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnRefreshListener { refreshlayout: RefreshLayout ->
            gList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            presenter.gatewayList(uid!!, page, pageSize)
            // This ends the spinner after 1000 ms whether or not the response has arrived.
            refreshlayout.finishRefresh(1000)
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setOnLoadMoreListener {
            // Request the next page; page advances in showGateList when the result arrives and is
            // appended to gList.
            presenter.gatewayList(uid!!, page + 1, pageSize)
            // The load-more footer closes at once, and new rows appear only when showGateList
            // runs.
            it.finishLoadMore()
        }

        // 创建菜单：
        val mSwipeMenuCreator =
            SwipeMenuCreator { _, rightMenu, pos ->
                val deleteItem = SwipeMenuItem(this)
                    .setBackground(R.color.red)  //设置背景
                    .setText(getString(R.string.delete)) //标语
                    .setTextColor(-0x1)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                    .setHeight(AndroidSizeUtil.dp2px(this, 84f))
                deleteItem.setText(getString(R.string.delete))
                // Each row's right swipe menu holds this one delete item, so every menu position
                // maps to delete.
                rightMenu!!.addMenuItem(deleteItem)
            }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(mSwipeMenuCreator)
        val mSwipeMenuItemClickListener = SwipeMenuItemClickListener { menuBridge ->
            menuBridge!!.closeMenu()
            val adapterPosition = menuBridge.adapterPosition
            // adapterPosition indexes gList directly because the adapter was built from this same
            // list.
            val gateway_id = gList[adapterPosition].gateway_id
            presenter.deleteLock(uid!!, gateway_id)
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(mSwipeMenuItemClickListener)

    }

    override fun getLayoutId(): Int = R.layout.activity_lora_list

    override fun initIntentData(intent: Intent) {

    }

    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showGateList(list: BaseList<GateBean>) {
        // Adopting the server's page makes a successful load-more advance the counter. For
        // example, page 1 of last_page 3 leads to a request for 2, and the response sets page to
        // 2.
        page = list.current_page
        // With current_page 1, last_page 1 and no rows, load-more is turned off. With rows, or on
        // a later last page, it is marked as having no more data. Otherwise load-more is
        // re-enabled.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setNoMoreData(true)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(false)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setNoMoreData(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshAdd).setEnableLoadMore(true)
        }
        // Appends without checking for duplicates, so every page-1 request must be preceded by
        // gList.clear().
        gList.addAll(list.data)
        // The empty placeholder follows the whole accumulated list, not just this page.
        if (gList.isEmpty() == true) {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
        }
        // The adapter, click handler and layout manager are set only once; later pages just notify
        // the existing adapter.
        if (adapter == null) {
            adapter = LoraAdapter(
                this, gList
            )
            adapter?.setOnItemClickListener(object : LoraAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    val bundle = Bundle()
                    // 设备ID
                    bundle.putInt("id", gList[position].gateway_id)
                    bundle.putInt(
                        "type",
                        1
                    )

                    goPage(GatewayInfoActivity::class.java, bundle)
                }

            })
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Reloads from page 1 whenever the screen comes back from another activity, such as
     * AddLoraActivity or GatewayInfoActivity.
     */
    override fun onRestart() {
        super.onRestart()
        gList.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid!!, page, pageSize)
    }

    /**
     * The message is ignored; the list is rebuilt from page 1 in the same way as a
     * pull-to-refresh.
     */
    override fun showSuccess(msg: String) {
        gList.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid!!, page, pageSize)
    }

    /**
     * Also shows the base class's error handling message to the user as a short toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
