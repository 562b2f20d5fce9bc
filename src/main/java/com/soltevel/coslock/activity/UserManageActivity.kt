/*
 * Shows a lock's users in two tabs, normal and admin, and pages them in from SearchUserPresenter.
 * Every fetch goes through searchUserData with uid, lock_id, the tab flag is_admin, page and
 * pageSize. The reply lands in showUserList, which appends to userList and sets page from the
 * server. userList is the same list object the adapter shows, so it is only cleared or appended to
 * in place. A delete goes through deleteManager, and showSuccess clears the list and reloads page
 * 1 of the current tab.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.UserInfoAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.SearchUserPresenter
import com.soltevel.coslock.mvp.view.SearchUserView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.soltevel.coslock.view.WrapContentLinearLayoutManager
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import kotlinx.android.synthetic.main.activity_user_manage.*

/**
 * 用户管理
 */
class UserManageActivity : BaseActivity(), SearchUserView.View{
    var lock_id = 0
    var con: Configuration? = null
    var uid: Int? = 0
    val presenter by lazy {
        SearchUserPresenter()
    }
    var pageSize = 15
    var page = 1
    var is_admin = 0//当前列表 1 管理员 0 普通用户
    var adapter:UserInfoAdapter?=null
    // This instance is handed to UserInfoAdapter, so assigning a new list here would leave the
    // adapter showing the old one.
    var userList: MutableList<UserBean>? = mutableListOf()
    var isAdmin = 0 //是否是管理员 0否 1是
    var isAccessControl = 0
    var isLadder = 0 //是否启用梯控
    // p, c and f hold the "password", "card" and "fingerprint" extras and are only forwarded to
    // the screens opened from here.
    var p: Int? = 0
    var c: Int? = 0
    var f: Int? = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_user_manage
    }

    // Missing extras give 1 for p, f and c, and 0 for lock_id, admin, isAccessControl and
    // isLadder.
    override fun initIntentData(intent: Intent) {
        p = intent.getIntExtra("password",1)
        f = intent.getIntExtra("fingerprint",1)
        c = intent.getIntExtra("card",1)
        lock_id = intent.getIntExtra("lock_id",0)
        isAdmin = intent.getIntExtra("admin",0)
        isAccessControl = intent.getIntExtra("isAccessControl",0)
        isLadder = intent.getIntExtra("isLadder", 0)
        LogUtil.i("api","p =" +p +" c = " + c +" f = " +f)
    }

    override fun onResume() {
        super.onResume()
        MyApp.instance!!.disConnectBle()
    }

    override fun initView() {
        naviView.let { extendView(it) }
        tv_tittle!!.text = getString(R.string.authority_manage)
        iv_back.setOnClickListener {
            finish()
        }
        //添加用户
        naviView.let { extendView(it) }
        // This passes lock_id under "id" and p/c/f under their full names, while the row tap below
        // uses the short keys "p", "c" and "f".
        iv_add.setOnClickListener{
            val bundle = Bundle()
            bundle.putInt("id",lock_id)
            bundle.putInt("password",p!!)
            bundle.putInt("card",c!!)
            bundle.putInt("fingerprint",f!!)
            bundle.putInt("isAccessControl", isAccessControl)
            goPage(PhoneAuthorityActivity::class.java,bundle)
        }
        //下拉刷新
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        //上拉加载
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale)
        )
        // Refresh always restarts at page 1 of the current tab. finishRefresh(1000) closes the
        // header after a fixed delay, whether or not the reply has arrived.
        smartRefresh.setOnRefreshListener { refreshlayout ->
            userList!!.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            presenter.searchUserData(uid!!,lock_id,is_admin,page,pageSize)
            refreshlayout.finishRefresh(1000)
        }
        smartRefresh.setOnLoadMoreListener {
            // The next page is asked for; page moves forward in showUserList when the reply comes.
            presenter.searchUserData(uid!!,lock_id,is_admin,page+1,pageSize)
            // The footer is closed at once. The list only grows later, when showUserList runs.
            it.finishLoadMore()
        }
        recyclerView.layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL,false)
        // Every row gets the same single red delete item, 80dp wide and 110dp tall.
        recyclerView.setSwipeMenuCreator { _, revMenu, _ ->
            val item = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.delete))
                .setTextColor(Color.WHITE)
                .setTextSize(14)
                .setWidth(AndroidSizeUtil.dp2px(this,80f))
                .setHeight(AndroidSizeUtil.dp2px(this,110f))
            revMenu!!.addMenuItem(item)
        }
        //滑动菜单点击事件
        recyclerView.setSwipeMenuItemClickListener(object : SwipeMenuItemClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge?) {
                menuBridge!!.closeMenu()
                // adapterPosition indexes userList directly, which relies on the adapter showing
                // userList in the same order.
                val bean = userList!![menuBridge.adapterPosition]
                LogUtil.i("api","is === " + isAdmin + "  is2 ==== " + is_admin)
                // Only a caller without admin rights who is on the admin tab is blocked. For
                // example, isAdmin 0 with is_admin 1 shows the toast, while isAdmin 0 with
                // is_admin 0 goes on to delete.
                if(isAdmin != 1&& is_admin == 1){
                    Toast.makeText(this@UserManageActivity,getString(R.string.no_power),Toast.LENGTH_SHORT).show()
                    return
                }
                // manage_id is sent as a string. A successful reply reaches showSuccess, which
                // reloads the list.
                presenter.deleteManager(uid!!,"${bean.manage_id}",lock_id)
            }
        })
        // uid must be read before the first search, and attachView must come before searchUserData
        // so the reply has a view to reach.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        // The first load always asks for normal users (0), which matches is_admin's starting
        // value.
        presenter.searchUserData(uid!!,lock_id,0,page,pageSize)

        ll_normal.setOnClickListener {
            is_admin = 0
            setNormalView()
        }
        ll_admin.setOnClickListener {
            is_admin = 1
            setAdminView()
        }
    }

    override fun showUserList(list: BaseList<UserBean>) {
        // The page number comes from the reply, not the request. For example, load-more asks for
        // page 2, current_page comes back as 2, and the next load-more asks for 3.
        page = list.current_page
        // The no-more-data flag is set on the last page. The else branch clears it and turns
        // loading back on after a refresh to an earlier page.
        if(list.current_page >= list.last_page){
            smartRefresh.setNoMoreData(true)
        }else{
            smartRefresh.setNoMoreData(false)
            smartRefresh.setEnableLoadMore(true)
        }
        //初始化适配器
        if (adapter == null) {
            adapter = UserInfoAdapter(this, userList!!)
            recyclerView.adapter = adapter

            adapter!!.listener = (object : UserInfoAdapter.OnRootClickListener{
                override fun onClick(manage_id: Int, mobile_password_power:Int) {
                    LogUtil.i("api","is === " + isAdmin + "  is2 ==== " + is_admin)
                    // This is the same rights check as the swipe delete: admin-tab rows can be
                    // edited only when isAdmin is 1.
                    if(isAdmin != 1&& is_admin == 1){
                        Toast.makeText(this@UserManageActivity,getString(R.string.no_power),Toast.LENGTH_SHORT).show()
                        return
                    }
                    val bundle = Bundle()
                    bundle.putInt("id",lock_id)
                    // manage_id and mobile_password_power come from the tapped row, through
                    // UserInfoAdapter's callback.
                    bundle.putInt("mId",manage_id)
                    bundle.putInt("p",p!!)
                    bundle.putInt("c",c!!)
                    bundle.putInt("f",f!!)
                    bundle.putInt("mobile_password_power",mobile_password_power)
                    bundle.putInt("isAccessControl", isAccessControl)
                    bundle.putInt("isLadder", isLadder)
                    LogUtil.i("api","isLadder == " + isLadder)
                    goPage(AuthorityManageActivity::class.java,bundle)
                }
            })
        }
        // Data is appended, never replaced. Page-1 loads depend on their callers clearing userList
        // first, and load-more depends on it not being cleared.
        userList!!.addAll(list.data)
        adapter!!.notifyDataSetChanged()
        // The empty image follows the whole accumulated list, not just the latest page.
        if (userList!!.isEmpty()) {
            iv_list_empty!!.visibility = View.VISIBLE
        } else {
            iv_list_empty!!.visibility = View.GONE
        }
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    // Any success message resets to page 1 of the tab currently shown and fetches it again.
    override fun showSuccess(msg: String) {
        page = 1
        pageSize = 15
        userList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.searchUserData(uid!!,lock_id,is_admin,page,pageSize)
    }

    // The page value is left as the caller set it. setNormalView resets it to 1 before calling.
    private fun getNormalUserList(){
        userList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.searchUserData(uid!!,lock_id,0,page,pageSize)
    }

    private fun getAdminUserList(){
        userList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.searchUserData(uid!!,lock_id,1,page,pageSize)
    }

    // is_admin and page are reset before the fetch, so the request and the later load-more use the
    // new tab from page 1.
    private fun setNormalView(){
        is_admin = 0
        page = 1
        pageSize = 15
        getNormalUserList()
        // The chosen tab is shown with bold 16sp text and its underline. The other tab gets normal
        // 14sp text and an invisible underline, which keeps its space.
        tv_normal!!.textSize = 16f
        tv_admin!!.textSize = 14f
        tv_normal!!.typeface = Typeface.DEFAULT_BOLD
        tv_admin!!.typeface = Typeface.DEFAULT
        v_normal!!.visibility = View.VISIBLE
        v_admin!!.visibility = View.INVISIBLE
    }

    private fun setAdminView(){
        is_admin = 1
        page = 1
        pageSize = 15
        getAdminUserList()
        tv_normal!!.textSize = 14f
        tv_admin!!.textSize = 16f
        tv_normal!!.typeface = Typeface.DEFAULT
        tv_admin!!.typeface = Typeface.DEFAULT_BOLD
        v_normal!!.visibility = View.INVISIBLE
        v_admin!!.visibility = View.VISIBLE
    }

    // Coming back to this screen from another one reloads page 1 of whichever tab was last chosen.
    override fun onRestart() {
        super.onRestart()
        page = 1
        pageSize = 15
        userList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.searchUserData(uid!!,lock_id,is_admin,page,pageSize)
    }
}
