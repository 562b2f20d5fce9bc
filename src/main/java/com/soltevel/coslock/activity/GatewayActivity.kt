/*
 * Shows the user's gateways as a paged list with swipe-to-delete, loaded through GatewayPresenter
 * and delivered back in showGateList. Load-more raises page, while pull-to-refresh, onRestart and
 * showSuccess each clear gList, set page to 1 and request again. showGateList appends each page to
 * gList, sets the footer's load-more state and builds the adapter on the first delivery. showError
 * steps page back after a failed load-more.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.GatewayAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GatewayPresenter
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import kotlinx.android.synthetic.main.activity_gateway.*

class GatewayActivity: BaseActivity(), GatewayView.View {

    val presenter by lazy { GatewayPresenter() }
    // Backs the adapter and every position lookup, so each change to it is followed by an adapter
    // notification.
    var gList: ArrayList<GateBean>? = ArrayList<GateBean>()
    var page = 1
    val pageSize = 15
    var uid = 0
    var adapter: GatewayAdapter? = null
    // True only between a load-more request and its reply, so showError knows whether the page
    // increment should be undone.
    private var loadingMore = false

    override fun getLayoutId(): Int = R.layout.activity_gateway

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        // The presenter is attached before the first request is issued.
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.gatewayList(uid, page, pageSize)

        tv_title.text = getString(R.string.gateway2)

        iv_back.setOnClickListener { finish() }

        iv_add.setOnClickListener { goPage(GatewayListActivity::class.java) }

        smartRefreshAdd.setRefreshHeader(MyClassicsHeader(this))
        smartRefreshAdd.setPrimaryColorsId(R.color.white)

        smartRefreshAdd.setEnableLoadMore(true)
        smartRefreshAdd.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        smartRefreshAdd.setOnRefreshListener {
            // Emptied before the page-1 request so the reply replaces the list instead of being
            // appended to old rows.
            gList!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            loadingMore = false
            presenter.gatewayList(uid, page, pageSize)
            // Closes the header after a fixed 1000 ms, whether or not the reply has arrived.
            it.finishRefresh(1000)
        }
        smartRefreshAdd.setOnLoadMoreListener {
            // Raised before the request; if page 3 fails, showError drops it back to 2 so the next
            // pull asks for page 3 again.
            page++
            loadingMore = true
            presenter.gatewayList(uid, page, pageSize)
            it.finishLoadMore()
        }

        val swipeMenuCreator =
            SwipeMenuCreator { leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int ->
                val deleteItem: SwipeMenuItem = SwipeMenuItem(this)
                    .setBackground(R.color.red)
                    .setText(getString(R.string.delete))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(AndroidSizeUtil.dp2px(this, 80f))
                    .setHeight(AndroidSizeUtil.dp2px(this, 84f))
                deleteItem.setText(getString(R.string.delete))
                // Gives each row a single right-side delete item.
                rightMenu!!.addMenuItem(deleteItem)
            }
        recyclerView.setSwipeMenuCreator(swipeMenuCreator)
        recyclerView.setSwipeMenuItemClickListener(object: SwipeMenuItemClickListener{
            override fun onItemClick(menuBridge: SwipeMenuBridge?) {
                menuBridge!!.closeMenu()
                val adapterPosition = menuBridge.adapterPosition
                // The adapter position indexes gList directly because the adapter is built on that
                // same list.
                var gate_id = gList!![adapterPosition].gateway_id

                presenter.deleteLock(uid, gate_id)
            }
        })
    }

    override fun showGateList(list: BaseList<GateBean>) {
        loadingMore = false
        // A last_page of 1 with an empty first page disables load-more; a non-empty last page only
        // marks no more data; earlier pages re-enable load-more.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefreshAdd.setNoMoreData(true)
                } else {
                    smartRefreshAdd.setEnableLoadMore(false)
                }
            } else {
                smartRefreshAdd.setNoMoreData(true)
            }
        } else {
            smartRefreshAdd.setEnableLoadMore(true)
        }
        gList!!.addAll(list.data)
        // The empty image reflects the accumulated list, not just this page.
        if (gList!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // Built on the first delivery only, with row taps opening GatewayInfoActivity with the
        // gateway id under "id"; later deliveries only notify.
        if (adapter == null) {
            adapter = GatewayAdapter(this, gList!!)
            adapter!!.setOnItemClickListener(object : GatewayAdapter.OnItemClickLisenter {
                override fun setOnItemClickLisenter(view: View, position: Int) {
                    var bundle = Bundle()
                    bundle.putInt("id", gList!![position].gateway_id)
                    goPage(GatewayInfoActivity::class.java, bundle)
                }
            })
            recyclerView.adapter = adapter!!
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess(isWifi: Int) {
        TODO("Not yet implemented")
    }

    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun upgradeSetSuccess() {
        TODO("Not yet implemented")
    }

    // Reloads from page 1 whenever the activity returns after being stopped, such as after coming
    // back from the add or info pages.
    override fun onRestart() {
        super.onRestart()
        gList!!.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid, page, pageSize)
    }

    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    // Any success message from the presenter, such as the one after a delete, triggers a full
    // reload from page 1.
    override fun showSuccess(msg: String) {
        gList!!.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.gatewayList(uid, page, pageSize)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Page 1 is never decremented, so a failed first load keeps page at 1.
        if (loadingMore && page > 1) {
            page--
        }
        loadingMore = false
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
