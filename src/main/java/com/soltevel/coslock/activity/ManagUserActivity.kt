/*
 * Shows the users attached to one lock in a paged list, where each row can be swiped to delete,
 * using UserListPresenter for the data. The lock id comes from the intent and the current user id
 * from UserPreference, and both go into every getUserList and removeUser request. Pull-to-refresh
 * and a Notify event with SETTING_USER_SUC both clear userList and reload from page 1, while
 * load-more asks for the next page. showUserList appends each page it receives and builds the
 * adapter only once. A delete stores the swiped position in adapterPosition so that showSuccess
 * can drop that row when the presenter reports success.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ManagerUserAdapter
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Notify
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.mvp.presenter.UserListPresenter
import com.soltevel.coslock.mvp.view.UserListView
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ManagUserActivity : BaseActivity(), UserListView.View {

    /**
     * Created in showUserList the first time the list holds any user; until then the refresh
     * handlers skip the notify through the safe call.
     */
    var adapter: ManagerUserAdapter? = null
    var lock_id: Int = 0
    var uid: Int = 0
    val presenter: UserListPresenter by lazy { UserListPresenter() }
    /**
     * The adapter holds this same list instance, so clearing or appending here and then notifying
     * is what changes the rows on screen.
     */
    var userList = mutableListOf<UserInfo>()
    /**
     * The last page number the server returned, set in showUserList and reset to 1 before each
     * full reload.
     */
    var page = 1
    var pageSize = 15


    /**
     * lock_id falls back to 0 when the extra is missing, and uid falls back to 0 when no user id
     * is stored.
     */
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock_id", 0)
        uid = UserPreference.getInt(UserPreference.USERID, 0)

    }

    override fun initView() {
        // Paired with the unregister in onDestroy, so acceptEvent only receives Notify events
        // while the screen exists.
        EventBus.getDefault().register(this)
        presenter.attachView(this)

        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        initSlide()
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener { refreshLayout ->
            userList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.getUserList(uid, lock_id, page, pageSize)
            // Ends the refresh animation after a 1000 ms delay, whether or not the request has
            // returned by then.
            refreshLayout.finishRefresh(1000)
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            // Request the next page; page advances in showUserList when it arrives. After the
            // first load this asks for page 2, giving items 16 to 30.
            presenter.getUserList(uid, lock_id, page + 1, pageSize)
            it.finishLoadMore()
        }
        // The initial load always starts at page 1 with 15 items per page.
        presenter.getUserList(uid, lock_id, page, pageSize)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acceptEvent(notify: Notify) {
        // Only the success status triggers a reload; any other Notify status is ignored.
        if (notify.status == Constants.SETTING_USER_SUC) {
            userList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.getUserList(uid, lock_id, page, pageSize)
        }
    }

    private fun initSlide() {
        // Every row gets the same single delete item on its right side, 140 wide and as tall as
        // the row.
        val mSwipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val deleteItem = SwipeMenuItem(this@ManagUserActivity).setText("删除").setBackgroundColor(resources.getColor(R.color.red))
                    .setTextColor(Color.WHITE).setTextSize(15).setWidth(140).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)

            rightMenu.addMenuItem(deleteItem)
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(mSwipeMenuCreator)
        /**
         * 设置左滑事件
         */
        val mSwipeMenuItemClickListener = SwipeMenuItemClickListener { menuBridge ->
            menuBridge.closeMenu();
            // Kept in a field so that showSuccess, called later by the presenter, knows which row
            // to remove.
            adapterPosition = menuBridge.adapterPosition; // 当前Item的position。
            // The row's uid is converted with toInt before it is sent, and its manage_id is passed
            // unchanged.
            presenter.removeUser(uid, lock_id, userList.get(adapterPosition).uid.toInt(), userList.get(adapterPosition).manage_id)
        }
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(mSwipeMenuItemClickListener)
    }

    override fun showUserList(list: BaseList<UserInfo>) {
        // Example: if current_page is 3 and last_page is 3, load-more is marked as having no more
        // data; if current_page is 1 and last_page is 3, load-more stays enabled.
        page = list.current_page
        if (list.current_page >= list.last_page) {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        // A null or empty page leaves userList unchanged.
        if (list.data != null && list.data.size > 0) {
            userList.addAll(list.data)
        }

        // While userList is empty no adapter is created, so an empty first response leaves the
        // RecyclerView without one.
        if (userList.size > 0) {

            if (adapter == null) {
                this.adapter = ManagerUserAdapter(this, userList)
                findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = this.adapter

                this.adapter!!.setOnItemClickListener(object : ManagerUserAdapter.OnItemClickLisenter {
                    override fun setOnItemClickLisenter(view: View, position: Int) {
                        var bundle = Bundle()
                        // The settings screen gets the whole UserInfo under "userinfo", along with
                        // the same lock id.
                        bundle.putSerializable("userinfo", userList[position])
                        bundle.putInt("lock_id", lock_id)
                        goPage(UserSettingActivity::class.java, bundle)
                    }
                })
            } else {
                this.adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_manageuser
    }

    /**
     * Stays -1 until a delete menu item has been clicked.
     */
    var adapterPosition = -1

    override fun showSuccess(msg: String) {
        // Uses the position stored by the most recent delete click.
        userList.removeAt(adapterPosition)
        adapter!!.notifyDataSetChanged()

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()

    }

}
