/*
 * Shows every room with its current price template through RoomPriceAdapter, loading the list on
 * start and again on each return to the page. rList is the one list the adapter was built with, so
 * later results are copied into it and only notifyDataSetChanged is needed. The adapter and its
 * click listener are made on the first result.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.RoomPriceAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.json.RoomInfoBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PriceSetListPresenter
import com.soltevel.coslock.mvp.view.PriceSetListView
import kotlinx.android.synthetic.main.activity_price_setting.*

/**
 * Rooms with the price template each one uses; a room opens the templates to choose its price from
 * (ModelActivity).
 */
class PriceSettingActivity : BaseActivity(), PriceSetListView.View {

    val presenter: PriceSetListPresenter by lazy { PriceSetListPresenter() }

    var uid = 0
    var rList: MutableList<RoomInfoBean> = ArrayList()
    var adapter: RoomPriceAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_price_setting
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle.text = "房价设置"
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getPriceSetList(uid)
    }

    override fun showList(list: List<RoomInfoBean>) {
        // Clearing before adding replaces the rows instead of appending them; an empty reply shows
        // iv_list_empty.
        rList.clear()
        rList.addAll(list)
        iv_list_empty.visibility = if (rList.isEmpty()) View.VISIBLE else View.GONE
        if (adapter == null) {
            adapter = RoomPriceAdapter(this, rList)
            adapter!!.listener = object : RoomPriceAdapter.ItemClickListener {
                // The clicked room's id and its current templateId go to ModelActivity under "id"
                // and "template".
                override fun onClick(id: Int, templateId: Int) {
                    val bundle = Bundle()
                    bundle.putInt("id", id)
                    bundle.putInt("template", templateId)
                    goPage(ModelActivity::class.java, bundle)
                }
            }
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Back from the templates the list is loaded again with the changed prices.
     */
    override fun onRestart() {
        super.onRestart()
        presenter.getPriceSetList(uid)
    }

    // This page never shows a progress dialog, so an error only needs the toast.
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
    }
}
