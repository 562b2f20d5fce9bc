/*
 * Lets the user choose a gateway for the lock whose id arrives in the "id" extra. initView
 * attaches both presenters and asks LoraPresenter for page 1. showGateList then adds each page to
 * gList and sets the refresh footer. A tap on an item sends the address through
 * SetPresenter.setLora, and showSuccess returns that address as the "lora" extra with RESULT_OK.
 * Both presenters must be attached before any request, because their replies come back through
 * this view.
 */
package com.soltevel.coslock.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LoraCheckAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.GateBean
import com.soltevel.coslock.bean.json.DeviceInfo2
import com.soltevel.coslock.bean.json.LockInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LoraPresenter
import com.soltevel.coslock.mvp.presenter.SetPresenter
import com.soltevel.coslock.mvp.view.LoraView
import com.soltevel.coslock.mvp.view.SetView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import kotlinx.android.synthetic.main.activity_lora.*

class LoraActivity : BaseActivity(), SetView.View, LoraView.View {
    override fun showInfo(info: GateBean) {
        TODO("Not yet implemented")
    }

    override fun showLocks(list: BaseList<DeviceInfo2>) {
        TODO("Not yet implemented")
    }

    override fun showSet(device: Device) {
        TODO("Not yet implemented")
    }

    override fun showDta(
        data: List<LockInfo>,
        type: Int,
        opentype: Int
    ) {
        TODO("Not yet implemented")
    }

    override fun callback(setType: Int, result: Int, value: Int) {
        TODO("Not yet implemented")
    }

    var uid = 0
    override fun initIntentData(intent: Intent) {
        // If the extra is missing, lock_id stays 0 and that value is still sent with setLora.
        lock_id = intent.getIntExtra("id", 0)
    }

    override fun getLayoutId() = R.layout.activity_lora
    val presenter: LoraPresenter by lazy {
        LoraPresenter()
    }
    var lock_id = 0

    var adapter: LoraCheckAdapter? = null
    override fun initView() {
        extendView(naviView)
        iv_add.visibility = View.GONE
        // Attached before gatewayList so that the reply has a view to reach.
        presenter.attachView(this)
        presenter2.attachView(this)
        tv_title.text = getString(R.string.choose_lora)
        iv_back.setOnClickListener {
            finish()
        }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.gatewayList(uid, page, pageSize)
        smartRefreshAdd.setRefreshHeader(MyClassicsHeader(this))
        smartRefreshAdd.setPrimaryColorsId(R.color.white)
        smartRefreshAdd.setEnableLoadMore(true)
        smartRefreshAdd.setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale)
        )
        smartRefreshAdd.setOnRefreshListener {
            // The list is emptied first, so the page 1 reply is added to a blank list.
            // finishRefresh(1000) closes the header after a delay, whether or not the reply has
            // arrived.
            gList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            presenter.gatewayList(uid, page, pageSize)
            it.finishRefresh(1000)
        }
        smartRefreshAdd.setOnLoadMoreListener {
            // Request the next page; page advances in showGateList when the result arrives. The
            // footer is closed at once, without waiting for the response.
            presenter.gatewayList(uid, page + 1, pageSize)
            it.finishLoadMore()
        }
    }

    val presenter2 by lazy { SetPresenter() }
    //页码
    var page = 1

    val pageSize = 15
    var gList = ArrayList<GateBean>()
    override fun showGateList(list: BaseList<GateBean>) {
        // The page number comes from the server, so load-more advances only when a reply lands.
        // For example, page 2 of last_page 2 marks no more data. Page 1 of 1 with an empty list
        // turns load-more off. Page 1 of 3 keeps it on.
        page = list.current_page
        //当前页==总页数
        if (list.current_page >= list.last_page) {
            //如果是第一页
            if (page == 1) {
                //时候还有数据
                if (!list.data.isEmpty()) {
                    //没有更多数据
                    smartRefreshAdd.setNoMoreData(true)
                } else {
                    //没有数据了
                    smartRefreshAdd.setEnableLoadMore(false)
                }
            } else {
                //不是第一页，则代表有数据
                //没有更多数据
                smartRefreshAdd.setNoMoreData(true)
            }
        } else {
            smartRefreshAdd.setEnableLoadMore(true)
        }
        // Pages are appended, and only a pull-to-refresh clears them, so the empty image reflects
        // every page loaded so far.
        gList.addAll(list.data)
        if (gList.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }
        // The adapter is built once and holds gList itself, so later appends only need
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = LoraCheckAdapter(this@LoraActivity, gList)
            adapter!!.itemClickListener = (object : LoraCheckAdapter.OnItemClickListener {
                override fun setOnItemClickListener(loraAddress: String) {
                    showProgressDialog("")
                    // The address is kept here so that showSuccess can return it once setLora
                    // succeeds.
                    lora = loraAddress
                    presenter2.setLora(uid, lock_id, loraAddress)
                }
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    var lora: String = ""
    override fun showRemoteSuccess() {
        TODO("Not yet implemented")
    }

    override fun showSuccess(msg: String) {


        // The chosen address goes into the intent that launched this activity, and that intent is
        // handed back as the result.
        intent.putExtra("lora", lora)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // The toast comes after the base handling, and the screen stays open so the user can
        // choose again.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
