/*
 * Shows a user's bill total and a paged list of bill entries, and starts WeChat payments for
 * recharges. initView attaches both presenters, wires the buttons and the pull-to-refresh layout,
 * registers on EventBus, reads the user id and requests page 1. BillPresenter answers through
 * showOrderList, which updates the total and fills oList behind the adapter. A recharge goes from
 * the dialog to PayPresenter, and the showPay callback hands a PayReq to WeChat; a PayEvent then
 * reloads page 1. page, pageSize, uid and oList are shared by the refresh, load-more, onRestart
 * and event paths.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.BillAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.BillBean
import com.soltevel.coslock.bean.BillSon2Bean
import com.soltevel.coslock.bean.PayEvent
import com.soltevel.coslock.bean.WXPayBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.BillPresenter
import com.soltevel.coslock.mvp.presenter.PayPresenter
import com.soltevel.coslock.mvp.view.BillView
import com.soltevel.coslock.mvp.view.PayView
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_pay.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PayActivity : BaseActivity(), BillView.View, PayView.View{

    val presenter: BillPresenter by lazy{ BillPresenter()}
    val presenter2: PayPresenter by lazy{ PayPresenter()}
    var adapter: BillAdapter? = null

    /**
     * Starts at 0 and is read from UserPreference in initView, with 0 as the default there too;
     * every uid!! call relies on it never being set to null.
     */
    var uid: Int? = 0
    /**
     * The 1-based page to request. showOrderList reads it to choose between replacing and
     * appending rows, so it must be set before each orderList call.
     */
    var page: Int = 1
    var pageSize: Int = 10
    val oList: ArrayList<BillSon2Bean> = ArrayList()

    /**
     * Holds the last total_money parsed to Double. Only the withdraw button reads it.
     */
    var price: Double? = 0.0

    /**
     * Builds a WeChat pay request from the server's payData and sends it through an API object
     * created with the same appId. The payment result is not read here.
     */
    override fun showPay(bean: WXPayBean) {
        val req = PayReq()
        val msgApi = WXAPIFactory.createWXAPI(this, bean.payData.appId)
        req.partnerId = "YOUR_PARTNER_ID"
        val packageName = bean.payData.package_name
        // strip the fixed 10-character prefix to get the prepay id
        req.prepayId = packageName.substring(10, packageName.length)
        req.appId = bean.payData.appId
        req.packageValue = "Sign=WXPay"
        req.nonceStr = bean.payData.nonceStr
        req.timeStamp = bean.payData.timeStamp
        req.signType = bean.payData.signType
        req.sign = bean.payData.paySign
        msgApi.sendReq(req)
    }

    override fun initView() {
        var statusHeight = naviView
        extendView(statusHeight)

        // Both presenters are attached before any request, so their callbacks reach this activity.
        presenter.attachView(this)
        presenter2.attachView(this)

        tv_title.text = "账单"
        iv_back.setOnClickListener {
            finish()
        }

        tv_charge.setOnClickListener{
            showChargeDialog()
        }

        tv_get.setOnClickListener{
            // Exactly 100 meets the minimum. Before the first response arrives, price is
            // still 0.0, so the below-minimum message shows.
            if (price!! >= 100){
                Toast.makeText(this, "提现失败，请前往微信外星锁小程序联系客服解决", Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(this, "提现金额低于100，请满足最低提现要求后使用提现功能", Toast.LENGTH_SHORT).show()
            }
        }

        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))
        // Rows are cleared and the adapter notified first, so the list empties at once before page
        // 1 is requested. finishRefresh(1000) ends the animation after one second, whether or not
        // the response has arrived.
        smartRefresh.setOnRefreshListener { refreshlayout ->
            oList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 10
            presenter.orderList(uid!!, page, pageSize)
            refreshlayout.finishRefresh(1000)
        }

        smartRefresh.setOnLoadMoreListener { it ->
            page++
            presenter.orderList(uid!!, page, pageSize)
            it.finishLoadMore()

        }
        // Registered before the first request; onDestroy unregisters.
        EventBus.getDefault().register(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.orderList(uid!!, page, pageSize)
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun showOrderList(bean: BillBean) {
        tv_price.text = bean.moneyInfo.total_money
        // The total is shown as the raw string, kept as a Double for the withdraw check, and saved
        // under CASH.
        price = bean.moneyInfo.total_money.toDouble()
        UserPreference.putString(UserPreference.CASH, bean.moneyInfo.total_money)
        showOrderList(bean.orderList)
    }

    fun showOrderList(list: BaseList<BillSon2Bean>) {
        // On the last page, no-more-data is flagged; a first page with no rows also turns
        // load-more off. Example: current_page 1 of last_page 3 turns load-more on; 1 of 1 with
        // empty data turns it off.
        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (!list.data.isEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                    smartRefresh.setNoMoreData(true)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }
        } else {
            smartRefresh.setEnableLoadMore(true)
        }
        // The list is replaced for page 1 and appended for later pages, so a load-more call adds
        // page 2's rows after page 1's.
        if (page == 1) {
            oList.clear()
        }
        oList.addAll(list.data)
        if (oList.isNotEmpty()) {

            iv_list_empty.visibility = View.GONE
            // The adapter is created on the first non-empty result and holds oList itself. Later
            // changes only need notifyDataSetChanged.
            if (adapter == null) {
                adapter = BillAdapter(this, oList)
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            }
            adapter!!.notifyDataSetChanged()

        } else {
            // With no rows, the empty image is shown and the adapter is left untouched.
            iv_list_empty.visibility = View.VISIBLE
        }
    }

    /**
     * Returning to the activity reloads page 1, so showOrderList replaces the rows and refreshes
     * the total.
     */
    override fun onRestart() {
        super.onRestart()
        page = 1
        pageSize = 10
        presenter.orderList(uid!!, page, pageSize)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pay
    }

    override fun showSuccess(msg: String) {

    }

    fun showChargeDialog(){
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_edi_buttoms, null)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvSure = view.findViewById<TextView>(R.id.fl_sure)
        val pwd = view.findViewById<EditText>(R.id.edi_content)
        val title = view.findViewById<TextView>(R.id.tv_title)
        title.text = "充值"
        pwd.hint = "请输入金额"
        tvCancel.setOnClickListener{
            dialog.dismiss()
        }
        tvSure.setOnClickListener {
            val p = pwd.text.toString()
            // The typed text goes to recharge as it is; no numeric check is made here. The dialog
            // closes in both branches.
            if (!Util.isEmpty(p)){
                presenter2.recharge(uid!!, p)
                closeKeyBord(pwd, this)
            }else{
                Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregister is called only while this activity is registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Runs on the main thread, so it can show a toast and update views. Resetting page to 1 makes
     * the reload replace the rows rather than append to them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayEvent) {
        Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show()
        page = 1
        pageSize = 10
        presenter.orderList(uid!!, page, pageSize)
    }

}
