/*
 * Shows a paged, pull-to-refresh list of locks near one device. Each page is fetched through the
 * gateway presenter or the Lora presenter, chosen by the type read from the intent. initIntentData
 * must run first so id and type are set; initView then attaches all three presenters, reads the
 * user id and requests page 1. Each page arrives in showLocks, which appends it to deviceList (the
 * same list the adapter displays) and switches load-more and the empty image on or off. A row
 * click sends a remote command, and the swipe item calls setLora; showSuccess and
 * showRemoteSuccess(Int) both clear the list and reload from page 1.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.NearbyLockAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.GatewayPresenter
import com.soltevel.coslock.mvp.presenter.LoraPresenter
import com.soltevel.coslock.mvp.presenter.SetPresenter
import com.soltevel.coslock.mvp.view.GatewayView
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.mvp.view.SetView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

class NearbyLockActivity : BaseActivity(), GatewayView.View, LoraView.View, SetView.View {
    override fun getLayoutId(): Int = R.layout.activity_nearby_lock
    val presenter by lazy { GatewayPresenter() }
    val presenter2 by lazy { LoraPresenter() }
    val presenter3 by lazy { SetPresenter() }
    var page = 1
    var pageSize = 15
    /**
     * Nullable but always filled from getIntExtra with a default of 0, so the id!! in getList
     * holds once initIntentData has run.
     */
    var id: Int? = 0
    var uid = 0
    var adapter: NearbyLockAdapter? = null
    var deviceList: MutableList<DeviceInfo2>? = mutableListOf()
    var type = 0 //0为Gateway 1为Lora

    override fun initIntentData(intent: Intent) {
        intent.run {
            id = getIntExtra("id", 0)
            // Qualified because a bare type inside Intent.run would resolve to the Intent's own
            // type property, not this field.
            this@NearbyLockActivity.type = getIntExtra("type", 0)
        }
    }

    /**
     * Any type other than 0 goes to the Lora presenter; page and pageSize are read at call time,
     * so callers adjust page first.
     */
    fun getList() {
        if (type == 0)
            presenter.nearbyLocks(uid, id!!, page, pageSize)
        else {
            presenter2.nearbyLocks(uid, id!!, page, pageSize)
        }
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        val tv_title = findViewById<TextView>(R.id.tv_title)
        tv_title.text = getString(R.string.near_lock)
        val iv_back = findViewById<ImageView>(R.id.iv_back)
        iv_back.setOnClickListener { finish() }
        // Presenters are attached before the first request so its response has a view to report
        // to.
        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        // The stored user id (0 if absent) must be loaded before getList, which sends it.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        getList()
        findViewById<SmartRefreshLayout>(R.id.smart).setRefreshHeader(MyClassicsHeader(this@NearbyLockActivity))
        findViewById<SmartRefreshLayout>(R.id.smart).setPrimaryColorsId(R.color.white)
        // Load-more starts off; showLocks turns it on only when the server reports pages beyond
        // the current one.
        findViewById<SmartRefreshLayout>(R.id.smart).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smart).setRefreshFooter(MyClassicsFooter(this@NearbyLockActivity).setSpinnerStyle(SpinnerStyle.Scale))
        findViewById<SmartRefreshLayout>(R.id.smart).setOnRefreshListener {
            page = 1
            // The shared list is emptied and the adapter notified before the request, because
            // showLocks appends rather than replaces.
            deviceList!!.clear()
            adapter?.notifyDataSetChanged()
            getList()
            // The spinner is closed after a fixed delay whether or not the response has arrived.
            findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh(1000)
        }
        findViewById<SmartRefreshLayout>(R.id.smart).setOnLoadMoreListener {
            // The page is advanced before the request, so each response is appended as the next
            // page.
            page++
            getList()
            it.finishLoadMore()
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recycler).setSwipeMenuCreator { leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int ->
            val relieveBindItem = SwipeMenuItem(this@NearbyLockActivity)
                .setBackground(R.color.red)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(AndroidSizeUtil.dp2px(this@NearbyLockActivity, 80F))
                .setHeight(AndroidSizeUtil.dp2px(this@NearbyLockActivity, 80F))
            // This label replaces the one set in the builder chain, so the item shows the delete
            // string.
            relieveBindItem.setText(getString(R.string.delete))
            // Only the row at position 0 gets a swipe item.
            if (position == 0) {
                rightMenu!!.addMenuItem(relieveBindItem) // 添加菜单到右侧。
            }
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recycler).setSwipeMenuItemClickListener {
            it.closeMenu()
            val adapterPosition = it.adapterPosition // RecyclerView的Item的position。
            // The adapter position indexes deviceList directly, since that list instance is the
            // one given to the adapter.
            val item = deviceList!![adapterPosition]
            presenter3.setLora(uid, item.lock_id, "")
        }

    }

    override fun showGateList(list: BaseList<GateBean>) {

    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        // Example: current_page 1, last_page 1 on page 1 with rows marks no more data, with no
        // rows disables load-more; current_page 1, last_page 3 enables it.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    findViewById<SmartRefreshLayout>(R.id.smart).setNoMoreData(true)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smart).setEnableLoadMore(false)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smart).setNoMoreData(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.smart).setEnableLoadMore(true)
        }
        // Appending keeps earlier pages; page 1 is correct only because every reload path clears
        // the list first.
        deviceList!!.addAll(list.data)
        if (deviceList!!.isEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
        }
        // The adapter is built once, on the first response, around the same list instance, so
        // later pages need only a notify.
        if (adapter == null) {
            adapter = NearbyLockAdapter(this@NearbyLockActivity, deviceList!!, type)
            adapter!!.listener = (object : NearbyLockAdapter.OnClickListener {
                override fun onClick(bean: DeviceInfo2) {
                    // type is read at click time, so the command goes through the same presenter
                    // as the list request.
                    if (type == 0) {
                        presenter.remoteByGateway(uid, bean.lock_id, bean.mac_id)
                    } else {
                        presenter2.remoteByGateway(uid, bean.lock_id, bean.mac_id)
                    }
                }
            })
            findViewById<SwipeMenuRecyclerView>(R.id.recycler).adapter = adapter!!
            findViewById<SwipeMenuRecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this@NearbyLockActivity, RecyclerView.VERTICAL, false)
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    override fun showInfo(info: GateBean) {

    }

    override fun showSet(device: Device) {
        TODO("Not yet implemented")
    }

    override fun showDta(data: List<LockInfo>, type: Int, opentype: Int) {
        TODO("Not yet implemented")
    }

    override fun callback(setType: Int, result: Int, value: Int) {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {
        // Reloads from page 1 with an emptied list, as a pull-to-refresh does, but without the
        // spinner.
        page = 1
        deviceList!!.clear()
        adapter?.notifyDataSetChanged()
        getList()
    }

    override fun showRemoteSuccess() {

    }

    override fun showRemoteSuccess(isWifi: Int) {
        // A successful remote command reuses the full reload path.
        showSuccess("")
    }

    override fun upgradeSetSuccess() {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        // Base handling runs first, then the message is shown as a short toast.
        super.showError(msg)
        val toast = Toast.makeText(this@NearbyLockActivity, msg, Toast.LENGTH_SHORT)
        toast.show()
    }
}
