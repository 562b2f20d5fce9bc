/*
 * Shows the tenants recorded for one lock within a start–end time window and lets the manager
 * check them all out. Intent extras supply the window, a display label and the lock id; initView
 * parses the window, attaches the presenter and requests the first list, and each time picker
 * requests it again whenever the new start is before the end. The presenter answers through
 * showUser, which refills the shared info list behind the adapter. The confirm dialog joins those
 * entries' manage_id values and sends them to checkOut, and showSuccess closes the screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ManagerUserAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PassengerPresenter
import com.soltevel.coslock.mvp.view.PassengerView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_tenant.*

class TenantActivity : BaseActivity(), PassengerView.View {
    var bluetooth: String? = ""
    var mac_id: String? = ""
    var note: String? = ""
    var info: MutableList<UserInfo>? = ArrayList()
    var adapter: ManagerUserAdapter? = null
    // Numeric forms of start and end produced by Util.String2Integer; these, not the strings, are
    // compared to decide whether to reload and are sent to the presenter.
    var start_time = 0
    var end_time = 0
    var start: String? = ""
    var end: String? = ""
    val presenter: PassengerPresenter by lazy { PassengerPresenter() }
    var uid: Int? = 0

    // Only copies extras into fields; any extra may be null, yet initView uses start, end and
    // mac_id with !!, so those three must be supplied.
    override fun initIntentData(intent: Intent) {

        start = intent.getStringExtra("start")
        end = intent.getStringExtra("end")

        bluetooth = intent.getStringExtra("bluetooth")
        note = intent.getStringExtra("note")
        mac_id = intent.getStringExtra("mac_id")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_tenant
    }

    override fun initView() {
        extendView(naviView)
        // Attaching must come before the getPassengerList call further down so the presenter has a
        // view to report to.
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        extendView(naviView)
        tv_title.text = getString(R.string.check_out)
        iv_back.setOnClickListener {
            finish()
        }

        // The note, when set, is shown instead of the bluetooth name.
        if (!Util.isEmpty(note)) {//备注
            tv_name.text = note
        } else {
            tv_name.text = bluetooth//蓝牙名称
        }

        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)
        tv_start.text = start//开始时间
        tv_end.text = end//结束时间

        tv_start.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_start, start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    // A window whose start is not before its end is not requested; the picked
                    // value is still kept, so a later end pick can make the window valid.
                    if (start_time < end_time) {
                        presenter.getPassengerList(uid!!, mac_id!!, start_time, end_time)
                    }
                }
            })
        }

        tv_end.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_end, end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    if (start_time < end_time) {
                        presenter.getPassengerList(uid!!, mac_id!!, start_time, end_time)
                    }
                }
            })
        }

        // Initial load for the window taken from the intent, issued without the start-before-end
        // check the pickers apply.
        presenter.getPassengerList(uid!!, mac_id!!, start_time, end_time)

        tv_finish.setOnClickListener {
            showConfirmDialog(getString(R.string.check_out_ask))
        }

    }

    // Called by the presenter with the tenants for the current window; the count label is
    // localised by Util.isChinese.
    override fun showUser(list: List<UserInfo>) {
        if (Util.isChinese(this)) {
            tv_num.text = "该时间段内有 " + list.size + " 名房客"//总共
        } else {
            tv_num.text = list.size.toString() + " tenants accommodated"//总共
        }

        // The adapter is built once and holds the info list itself, so later results must be
        // written into that same list rather than replacing it.
        if (adapter == null) {
            adapter = ManagerUserAdapter(this, info!!)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }

        // Clearing then adding keeps the list instance the adapter reads; notifyDataSetChanged
        // then redraws every row.
        info!!.clear()
        info!!.addAll(list)
        adapter!!.notifyDataSetChanged()

    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // Called by the presenter on success; the screen is simply closed.
    override fun showSuccess(msg: String) {

        finish()

    }

    private fun showConfirmDialog(title_content: String) {
        var alertDialog = AlertDialog.Builder(this, R.style.TransparentDialog).create()


        val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_confirm, null)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = view.findViewById<TextView>(R.id.tv_ok)
        val tv_title = view.findViewById<TextView>(R.id.tv_title)
        tv_title.text = title_content



        tv_cancel.setOnClickListener {
            alertDialog.dismiss()
        }

        //拼接字符串
        var id_string = ""
        // The id list is built when the dialog opens, from the rows shown at that moment:
        // manage_id values 3 and 7 give "3,7" once the trailing comma is cut off, and an empty
        // list leaves id_string empty.
        val sb = StringBuffer()
        for (u in info!!) {
            sb.append(u.manage_id)
            sb.append(",")
        }
        if (sb.toString().isNotEmpty()) {
            id_string = sb.toString().substring(0, sb.toString().length - 1)
        }


        tv_ok.setOnClickListener {

            // Sends the current time window along with the joined ids.
            presenter.checkOut(uid!!, mac_id!!, id_string, start_time, end_time)
            alertDialog.dismiss()
        }

        alertDialog.setView(view)
        alertDialog.show()
    }


}
