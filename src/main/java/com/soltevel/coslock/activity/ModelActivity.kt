/*
 * Lists a user's price templates page by page for one lock, and lets the user attach one to the
 * lock, edit it, or add a new one. Pages come from TemplatePresenter.templateList and arrive in
 * showList. showList appends to the shared tList, builds the adapter from the first non-empty data
 * and sets the load-more state from the paging fields. Pull-to-refresh, load-more and onRestart
 * each reset or advance page before asking for data. Adding and editing both open SetPriceActivity
 * with the lock id, and onRestart reloads from page 1 on return.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.TemplateAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.bean.TemplateBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.TemplatePresenter
import com.soltevel.coslock.mvp.view.TemplateView
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class ModelActivity : BaseActivity(), TemplateView.View {
    var uid : Int? = 0
    var page = 1
    /**
     * Refresh sets this to 10, so after the first pull every later request asks for 10 rows,
     * including load-more and onRestart.
     */
    var pageSize = 15
    var tList : ArrayList<TemplateBean>? = ArrayList<TemplateBean>()
   val presenter: TemplatePresenter by lazy { TemplatePresenter() }
   var lock_id : Int? = 0
   /**
    * This value is handed to TemplateAdapter.
    */
   var template : Int? = 0
   var adapter : TemplateAdapter? = null
    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
        template = intent.getIntExtra("template", 0)
    }

    override fun initView() {
        extendView(findViewById(R.id.naviView))
        presenter.attachView(this as IBaseView)
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.choose_model)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("lock",lock_id!!)
            goPage(SetPriceActivity::class.java,bundle)
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setRefreshFooter(
            MyClassicsFooter(this).setSpinnerStyle(
                SpinnerStyle.Scale
            )
        )
        // The list is cleared and the adapter notified before the request, so old rows vanish at
        // once. finishRefresh(1000) closes the header after a delay without waiting for the
        // response.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener { refreshlayout ->
                tList!!.clear()
                adapter?.notifyDataSetChanged()
                page = 1
                pageSize = 10
                presenter.templateList(uid!!,page,pageSize)

                refreshlayout.finishRefresh(1000)
            }
        // page is advanced before the request, and the footer is closed at once rather than when
        // data arrives.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            page++
            presenter.templateList(uid!!,page,pageSize)
            it.finishLoadMore()
        }
        // uid is read here, before the first request. The refresh and load-more listeners only
        // fire after initView returns, so their uid!! sees this value.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.templateList(uid!!,page,pageSize)
    }



    override fun showInfo(bean: TemplateBean) {

    }

    override fun showList(list: BaseList<TemplateBean>) {
        // For example, current_page 3 with last_page 3 on page 3 marks no more data. Page 1 with
        // empty data disables load-more entirely. current_page 1 with last_page 4 keeps load-more
        // enabled.
        if(list.current_page>=list.last_page){
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(false)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(true)
            }
        }else{
            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setEnableLoadMore(true)
        }
        tList!!.addAll(list.data)
        // The adapter is built once, and only when rows exist. Later pages reuse it through
        // notifyDataSetChanged. If the first response is empty, the adapter is built on a later
        // non-empty response.
        if(adapter==null&&tList!!.isNotEmpty()){
            adapter = TemplateAdapter(template!!,this,tList!!)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
            adapter!!.listener = (object : TemplateAdapter.TemplateListener{
                override fun onModify(id: Int) {
                    val bundle = Bundle()
                    bundle.putInt("template",id)
                    bundle.putInt("lock",lock_id!!)
                    goPage(SetPriceActivity::class.java,bundle)
                }

                // This attaches the chosen template id to the lock. attachSuccess is empty, so the
                // list is not reloaded afterwards.
                override fun onCheck(id: Int) {
                  presenter.attachTemplate(uid!!,id,lock_id!!)
                }

            })
        }
        adapter?.notifyDataSetChanged()
    }

    override fun addSuccess() {

    }

    override fun deleteSuccess() {

    }

    override fun attachSuccess() {

    }

    /**
     * Returning here reloads page 1 with the current pageSize after clearing the rows, so edits
     * made in SetPriceActivity show up.
     */
    override fun onRestart() {
        super.onRestart()
        page = 1
        tList!!.clear()
        adapter?.notifyDataSetChanged()
        presenter.templateList(uid!!,page,pageSize)
    }

    override fun getLayoutId(): Int
        = R.layout.activity_model

    override fun showSuccess(msg: String) {

    }
}
