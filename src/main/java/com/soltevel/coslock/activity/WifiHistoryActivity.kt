/*
 * Lists the logged-in user's saved Wi-Fi entries page by page and hands the tapped entry's name
 * and password back to the caller. initView loads page 1 through WifiPresenter. Its showWifiList
 * callback appends each page to uList, records the page number and turns load-more on or off.
 * Pull-to-refresh clears the list and starts again from page 1. Tapping an item sets result code 1
 * and finishes the activity.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.WifiAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.json.WifiJson
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.WifiPresenter
import com.soltevel.coslock.mvp.view.WifiView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_user_list.*

class WifiHistoryActivity : BaseActivity() ,WifiView.View {
    var adapter: WifiAdapter? = null
    val presenter: WifiPresenter by lazy { WifiPresenter() }
    var uid=0
    // Holds the last page the server returned. Load-more asks for page+1, and this value only
    // advances when showWifiList receives current_page.
    var page=1
    // The first load asks for 15 rows per page; after any pull-to-refresh, later requests ask for
    // 10.
    var pageSize=15
    // This list is handed to WifiAdapter, so it is changed in place and the adapter is notified
    // instead of the list being replaced.
    val uList=ArrayList<WifiJson>()

    override fun getLayoutId(): Int = R.layout.activity_user_list

    override fun initIntentData(intent: Intent) {}
    override fun initView() {
        presenter.attachView(this)

        tv_title.text = "${getString(R.string.wifi3)}"
        iv_back.setOnClickListener { finish() }
        extendView(naviView)
        uid=UserPreference.getInt(UserPreference.USERID,0)
        initSmart()
        showProgressDialog("")
        presenter.getWifiList(uid,page,pageSize)
    }
    fun initSmart(){
        //设置刷新头
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        //设置主题颜色
        smartRefresh.setPrimaryColorsId(R.color.white)
        //设置上拉加载更多触发事件
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter( MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        //设置下拉刷新监听器
        smartRefresh.setOnRefreshListener {
            page=1
            pageSize=10
            // The list is cleared before the request so the page-1 reply is not appended after
            // stale rows.
            uList.clear()
            adapter?.notifyDataSetChanged()
            presenter.getWifiList(uid,page,pageSize)
            // Closes the header animation after 1000 ms, whether or not the reply has arrived.
            it.finishRefresh(1000)
        }
        //设置上拉加载更多监听器
        smartRefresh.setOnLoadMoreListener {
            presenter.getWifiList(uid,page+1,pageSize)
            it.finishLoadMore()
        }
    }

    override fun showWifiList(list: BaseList<WifiJson>) {
        cancelProgressDialog()
        page=list.current_page
        // For example, current_page 3 with last_page 3 disables load-more, while current_page 2 of
        // 3 keeps it enabled.
        if (list.current_page>=list.last_page){
            smartRefresh.setEnableLoadMore(false)
        }else{
            smartRefresh.setEnableLoadMore(true)
        }
        uList.addAll(list.data)
        if (uList.isNullOrEmpty()){
            iv_list_empty.visibility=View.VISIBLE
        }else{
            iv_list_empty.visibility=View.GONE
        }
        // The adapter is built once, on the first non-empty page. Later pages and refreshes only
        // notify it, and an empty first result leaves the RecyclerView with no adapter.
        if (uList.isNullOrEmpty()||adapter!=null){
            adapter?.notifyDataSetChanged()
        } else {
            adapter= WifiAdapter(this,uList)
            adapter!!.listener = (object:WifiAdapter.WifiListener{
                override fun onClick(wifi: WifiJson) {
                    // The values are written into the intent that started this activity, and that
                    // same intent is returned as the result data.
                    intent.putExtra("name",wifi.name)
                    intent.putExtra("pwd",wifi.password)
                    setResult(1,intent)
                    finish()
                }
            })
            recyclerView.adapter=adapter
            recyclerView.layoutManager= LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        }
    }

    override fun showSuccess(msg: String) {
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
    }

    override fun showWifi(info: WifiJson?) {
    }
}
