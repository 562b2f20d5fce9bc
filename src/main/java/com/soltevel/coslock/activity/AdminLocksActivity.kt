/*
 * Shows the signed-in user's devices in pages from DeviceListPresenter and keeps only those where
 * the user is admin. The user ticks devices one by one through the adapter callbacks, or all at
 * once with the all button. The next button passes the count and the joined mac ids of the ticked
 * devices to MoveLocksAdminActivity. The devices list, the isAllChoose flag and the page counter
 * are shared by the click handlers, the refresh listeners, showDeviceList and the adapter. The
 * presenter must be attached before the first request so that its results reach this view.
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
import com.soltevel.coslock.adapter.LocksAdapter
import com.soltevel.coslock.adapter.RoomGroupAdapter2
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

/*
管理员转让所有锁下所有设备
 */
class AdminLocksActivity : BaseActivity(), DeviceListView.View {
    /**
     * Created lazily and attached in initView; results come back through showDeviceList, showError
     * or showSuccess.
     */
    val presenter by lazy { DeviceListPresenter() }


    override fun getLayoutId(): Int = R.layout.activity_admin_locks

    override fun refreshUserInfo(info: UserInfo) {}

    override fun initIntentData(intent: Intent) {}

    var uid: Int? = 0
    var isAllChoose = false
    /**
     * Holds only admin devices, gathered across every loaded page; the adapter is built over this
     * same list object, so changes here show after a notify.
     */
    var devices: MutableList<Device>? = mutableListOf()

    /**
     * Page numbers start at 1; load-more raises the number and refresh sets it back to 1.
     */
    var page = 1
    val pageSize = 100

    var adapter: LocksAdapter? = null
    var gAdapter: RoomGroupAdapter2? = null
    var room_category_id = ""
    var gList: MutableList<Category>? = mutableListOf()
    var lockNum = 0
    var time: String? = ""
    var is_check: Int? = 0

    override fun initView() {
        presenter.attachView(this)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        val back = findViewById<ImageView>(R.id.iv_back)
        back.setOnClickListener {
            finish()
        }
        val title = findViewById<TextView>(R.id.tv_title)
        title.text = getString(R.string.locks)
        val tvAll = findViewById<TextView>(R.id.tv_all)

        // Works as a toggle. When isAllChoose is true, every device is set to "0" and the button
        // goes back to its plain state; otherwise every device is set to "1".
        tvAll.setOnClickListener {
            devices!!.forEach {
                it.isChecked = if (isAllChoose) "0" else "1"
            }
            if (isAllChoose) {
                showNotChoose()
            } else {
                showAllChoose()
            }
            adapter!!.notifyDataSetChanged()
        }
        val tvNext = findViewById<TextView>(R.id.tv_next)
        tvNext.setOnClickListener {
            val bundle = Bundle()
            // For example, if devices A and B are ticked, sb becomes "A,B," and count becomes 2,
            // and the substring below cuts the trailing comma to give "A,B".
            var sb = StringBuffer()
            var count = 0
            devices!!.forEach {
                if (it.isChecked == "1") {
                    count++
                    sb.append(it.mac_id).append(",")
                }
            }
            val mac = sb.toString()
            // mac is empty only when no device is ticked, since each ticked device adds at least a
            // comma.
            if (mac.isEmpty()) {
                Toast.makeText(this, getString(R.string.select_at_least_one_device), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            bundle.putInt("count", count)
            val str = mac.substring(0, mac.length - 1)
            bundle.putString("mac", str)
            // Finishing first means this screen does not stay on the back stack behind the next
            // one.
            finish()
            goPage(MoveLocksAdminActivity::class.java, bundle)
        }
        // Falls back to 0 when no user id has been stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 0)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))

        // Clears the lists and notifies the adapter before asking for page 1 again, so old rows
        // are not shown twice; the spinner stops after one second, whether or not a response has
        // arrived.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            devices!!.clear()
            gList!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 2)
            it.finishRefresh(1000)
        }
        // finishLoadMore is called right after the request is made, not when the data arrives.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            page++
            presenter.getDeviceList(uid!!, page, pageSize, room_category_id, 2)
            it.finishLoadMore()
        }
    }

    fun showAllChoose() {
        isAllChoose = true
        findViewById<TextView>(R.id.tv_all).setBackgroundResource(R.drawable.shape_corner24_red2)
        // The button text depends on Util.isChinese, choosing between cancel_all and cancel.
        findViewById<TextView>(R.id.tv_all).text = if (Util.isChinese(this)) getString(R.string.cancel_all) else getString(R.string.cancel)
    }

    fun showNotChoose() {
        isAllChoose = false
        findViewById<TextView>(R.id.tv_all).setBackgroundResource(R.drawable.shape_corner24_bf)
        findViewById<TextView>(R.id.tv_all).text = getString(R.string.all_choose)
    }

    override fun showDeviceList(list: BaseList<Device>) {
        // Sets the footer state. For example, current 1 of last 3 keeps load-more on. A final page
        // with no rows on page 1 turns load-more off completely, and any other final page shows
        // no-more-data.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isEmpty()) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        // Every incoming device starts unticked, and only those with is_admin == 1 are added, so a
        // page can add fewer rows than pageSize, or none at all.
        list.data.forEach {
            it.isChecked = "0"
            if (it.is_admin == 1) {
                devices!!.add(it)
            }
        }
        // The empty image follows the whole gathered list, not just the latest page.
        if (devices!!.isEmpty()) {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_list_empty).visibility = View.GONE
        }
        // The adapter and listener are set up only once; later pages just refresh the existing
        // adapter.
        if (adapter == null) {
            adapter = LocksAdapter(this, devices!!)
            adapter!!.listener = (object : LocksAdapter.CheckBoxListener {
                override fun onCheck(mac: String, position: Int) {
                    devices!![position].isChecked = "1"
                    adapter!!.notifyItemChanged(position)
                    // Once every device is ticked, the button switches to its cancel state.
                    val isAll = devices!!.all {
                        it.isChecked == "1"
                    }
                    if (isAll) {
                        showAllChoose()
                    }
                }

                override fun onClose(mac: String, position: Int) {
                    devices!![position].isChecked = "0"
                    adapter!!.notifyItemChanged(position)
                    // Unticking any device always turns off the all-chosen state.
                    showNotChoose()
                }

            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showGroupList(groupList: List<Category>) {}

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // A success report from the presenter just closes the screen.
        finish()
    }

    override fun deleteSuccess(data: String) {}
}
