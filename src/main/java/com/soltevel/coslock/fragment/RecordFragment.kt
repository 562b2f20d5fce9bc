/*
 * Shows the paged open-lock history of one lock inside a BluetoothActivity host. initView attaches
 * the three presenters, reads the user id and lock id, and requests page 1. Each page that arrives
 * is appended to openLockList, which the adapter wraps directly, so every change to the list is
 * followed by a notify call. Admins can swipe a row to delete it through presenter3. Tapping a
 * record's user fetches that user's info through presenter2, which may then open
 * AuthorityManageActivity.
 */
package com.soltevel.coslock.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AuthorityManageActivity
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.activity.WxBindActivity
import com.soltevel.coslock.adapter.LockRecordAdapter
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.OpenLockHistory
import com.soltevel.coslock.bean.UserBean
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.OpenLockListPresenter
import com.soltevel.coslock.mvp.presenter.RecordPresenter
import com.soltevel.coslock.mvp.presenter.UpdateUserPresenter
import com.soltevel.coslock.mvp.view.OpenLockListView
import com.soltevel.coslock.mvp.view.RecordView
import com.soltevel.coslock.mvp.view.UpdateUserView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader2
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.fragment_record.*

class RecordFragment : BaseFragment(), OpenLockListView.View, UpdateUserView.View,
    RecordView.View {
    // Lazily created; initView attaches it before its first request, so a result always reaches a
    // bound view.
    private val presenter by lazy {
        OpenLockListPresenter()
    }
    private val presenter2 by lazy {
        UpdateUserPresenter()
    }
    private val presenter3 by lazy {
        RecordPresenter()
    }


    companion object {
        fun getInstance(): RecordFragment {
            val fragment = RecordFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_record
    }

    // Both ids are filled in initView before any request, since every getOpenLockList call depends
    // on them.
    private var uid = 0
    private var lock_id = 0
    // Holds the id of the user tapped in the list until showUserInfo puts it into the bundle,
    // linking the getUserInfo request to its answer.
    var manage_id = 0
    // The host must be a BluetoothActivity, or the casts throw ClassCastException.
    override fun initView() {


        presenter.attachView(this)
        presenter2.attachView(this)
        presenter3.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        lock_id = (requireActivity() as BluetoothActivity).getLockId()
        this@RecordFragment.isAdmin = (requireActivity() as BluetoothActivity).is_admin
        recyclerView.layoutManager = LinearLayoutManager(
            requireActivity(),
            LinearLayoutManager.VERTICAL, false
        )
        smartRefresh.setRefreshHeader(MyClassicsHeader2(requireActivity()))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setEnableRefresh(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(requireActivity()).setSpinnerStyle(SpinnerStyle.Scale))
        // Sets page back to 1 and ends the spinner at once, then leaves the reload to the host's
        // getOpenLog. openLockList is not cleared here.
        smartRefresh.setOnRefreshListener {
            page = 1
            it.finishRefresh()
            (requireActivity() as BluetoothActivity).getOpenLog()

        }
        // Only isAdmin == 1 gets the delete menu; a value of 2 can still tap users but cannot
        // delete.
        if (isAdmin == 1) {
            recyclerView.setSwipeMenuCreator { _, rightMenu, _ ->// 各种文字和图标属性设置。
                val deleteItem = SwipeMenuItem(activity).setBackground(R.color.red)
                    .setText(getString(R.string.delete))
                    .setTextColor(Color.WHITE) // 文字颜色。
                    .setTextSize(18) // 文字大小。
                    .setWidth(AndroidSizeUtil.dp2px(activity, 80f)).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                deleteItem.text = getString(R.string.delete)
                rightMenu.addMenuItem(deleteItem)// 在Item右侧添加一个菜单。
            }// 菜单点击监听。
            recyclerView.setSwipeMenuItemClickListener { menuBridge ->
                menuBridge.closeMenu()
                // Because the adapter wraps openLockList itself, adapterPosition indexes it
                // directly. The same position is passed on so deleteSuccess removes that index.
                val position = menuBridge.adapterPosition
                val history = openLockList[position]
                showProgressDialog("")
                presenter3.deleteHistory(uid, history.history_id, position)
            }
        }



        // Increments page before requesting, so with pageSize 15 the second call asks for page 2,
        // i.e. records 16 to 30. The footer closes immediately rather than waiting for the reply.
        smartRefresh.setOnLoadMoreListener {
            page++
            presenter.getOpenLockList(uid, lock_id, page, pageSize)
            it.finishLoadMore()
        }
        // BIND defaults to 0 when unset, so the bind banner shows on a Chinese locale until the
        // preference is set to another value.
        if (Util.isChinese(requireContext()) && (UserPreference.getInt(
                UserPreference.BIND,
                0
            ) == 0)
        ) {
            fl_wx.visibility = View.VISIBLE
            fl_wx.setOnClickListener { goPage(WxBindActivity::class.java) }
        }
        presenter.getOpenLockList(uid, lock_id, page, pageSize)

    }

    // Clears the rows and notifies before the request, so old entries vanish while page 1 loads.
    fun refresh() {
        openLockList.clear()
        adapter?.notifyDataSetChanged()
        page = 1
        presenter.getOpenLockList(uid, lock_id, page, pageSize)
    }

    // Created on the first non-empty page, then reused with notifyDataSetChanged.
    private var adapter: LockRecordAdapter? = null
    private var coonect = false
    private var dataLength = 0
    private var openLockList = mutableListOf<OpenLockHistory>()
    private var page = 1
    private var pageSize = 15
    private var mac_id = ""
    private var bluetooth = ""
    private var result = ""
    private var info = ArrayList<LockInfo>()
    private var isFirst = true
    private var mac = ""

    override fun showOpenLockList(list: BaseList<OpenLockHistory>) {
        // For example, current_page 3 with last_page 3 turns off further loading.
        if (list.current_page >= list.last_page) {
            smartRefresh.setNoMoreData(true)
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        // Null or empty data changes nothing, so the space placeholder keeps its current
        // visibility. Data is appended and never replaces old rows, so a fresh load needs the list
        // cleared first, as refresh() does.
        list.data?.let {
            if (it.size > 0) {
                openLockList.addAll(it)
                if (openLockList.isNotEmpty()) {
                    space.visibility = View.GONE
                }
                if (adapter == null) {
                    adapter = LockRecordAdapter(requireActivity(), openLockList)
                    // Taps are ignored when isAdmin is 0; otherwise the answer comes back through
                    // showUserInfo.
                    adapter!!.listener = (object : LockRecordAdapter.UserClick {
                        override fun onClick(manage_id: Int, lock_id: Int) {
                            if (isAdmin != 0) {
                                this@RecordFragment.manage_id = manage_id
                                presenter2.getUserInfo(uid, manage_id)
                            }
                        }

                    })
                    recyclerView.adapter = adapter
                } else {
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun showUserInfo(info: UserBean) {
        // && binds tighter than ||, so isAdmin 1 always proceeds, while isAdmin 2 proceeds only
        // when the tapped user's is_admin is 0.
        if (isAdmin == 1 || isAdmin == 2 && info.is_admin == 0) {
            val bundle = Bundle()
            bundle.putInt("id", lock_id)
            bundle.putInt("mId", manage_id)
            // The !! throws NullPointerException if the host has not set p, c or f.
            bundle.putInt("p", (requireActivity() as BluetoothActivity).p!!)
            bundle.putInt("c", (requireActivity() as BluetoothActivity).c!!)
            bundle.putInt("f", (requireActivity() as BluetoothActivity).f!!)
            bundle.putInt("mobile_password_power", info.mobile_password_power)
            goPage(AuthorityManageActivity::class.java, bundle)
        }
    }

    override fun showPay(bean: WXPayBean) {

    }

    // Stays -1 until initView copies the host's value.
    var isAdmin = -1
    // Removes the index captured when the swipe menu was clicked, then redraws the whole list.
    override fun deleteSuccess(position: Int) {
        cancelProgressDialog()
        openLockList.removeAt(position)
        adapter!!.notifyDataSetChanged()
    }

    override fun setCoercionStatusSuccess(position: Int) {
        TODO("Not yet implemented")
    }

    override fun showError(msg: String) {
        super.showError(msg)
    }

    override fun showSuccess(msg: String) {
    }

    override fun getInfo(isContinue: Int, list: List<LockInfo>) {

    }
}
