/*
 * Lists the breakfast entries for one lock within a time window and lets the user mark one as
 * used. initIntentData first copies the window strings and lock identifiers from the launching
 * Intent. initView then turns the window into integers, fills the header and asks
 * PassengerPresenter for the list. Picking a new start or end time asks again, but only while
 * start is before end. showUser refills one shared list behind a lazily built adapter, and that
 * adapter's use callback opens a confirm dialog that calls useBreakfast.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.BreakfastAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.PassengerPresenter
import com.soltevel.coslock.mvp.view.PassengerView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_user_breakfast.*

class UserBreakfastActivity : BaseActivity(), PassengerView.View {

    // Rows shown by the adapter; showUser clears and refills this same list in place instead of
    // replacing it, then notifies the adapter.
    var info:MutableList<UserInfo>?
    var adapter:BreakfastAdapter? = null
    // Integer forms of the window bounds, compared before each picker-triggered request.
    var start_time:Int = 0
    var end_time:Int = 0
    // Raw window strings from the Intent; initView dereferences them with !!, so a missing extra
    // throws there.
    var start:String? = ""
    var end:String? = ""

    val presenter:PassengerPresenter by lazy {
        PassengerPresenter()
    }

    var uid:Int? = 0
    var bluetooth:String? = ""
    var mac_id:String? = ""
    var manage_id:Int? = 0
    var lock_id:Int? = 0

    init {
        info = mutableListOf()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_breakfast
    }

    override fun initIntentData(intent: Intent) {
        start = intent.getStringExtra("start")
        end = intent.getStringExtra("end")
        bluetooth = intent.getStringExtra("bluetooth")
        mac_id = intent.getStringExtra("mac_id")
        // getIntExtra falls back to 0 when the extra is absent, so these never end up null.
        manage_id = intent.getIntExtra("manage_id",0)
        lock_id = intent.getIntExtra("lock_id",0)
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        // The user id comes from stored preferences, defaulting to 0, not from the Intent.
        uid = UserPreference.getInt(UserPreference.USERID,0)
        extendView(naviView)
        tv_title.setText(getString(R.string.breakfast_check))
        iv_back.setOnClickListener { finish() }
        if (!Util.isEmpty(bluetooth)){
            tv_name.setText(bluetooth)
        }
        // Both bounds are converted before any request, because every getPassengerList call takes
        // the integer values.
        start_time = Util.String2Integer(start!!,8)
        end_time = Util.String2Integer(end!!,8)


        tv_start.setText(start)
        tv_end.setText(end)

        // Choosing a start time updates start_time and requests again only if it stays below
        // end_time; an equal or reversed window sends nothing.
        tv_start.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this,tv_start,start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    if (start_time < end_time){
                        presenter.getPassengerList(uid!!,mac_id!!,start_time,end_time)
                    }
                }
            })
        }

        // Mirrors the start picker: end_time is updated first, and the same start < end check
        // gates the request.
        tv_end.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this,tv_end,end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    if (start_time < end_time){
                        presenter.getPassengerList(uid!!,mac_id!!,start_time,end_time)
                    }
                }
            })
        }

        // The first load uses the window exactly as passed in, without the start < end check the
        // pickers apply.
        presenter.getPassengerList(uid!!,mac_id!!,start_time,end_time)

    }

    override fun showUser(list: List<UserInfo>) {
        // The count comes from the incoming list's size.
        tv_num.setText("该时间段内有 ${list.size} 份早餐")
        // The adapter, its use listener and the layout manager are set up only on the first
        // result; later results reuse them.
        if (adapter == null){
            adapter = BreakfastAdapter(this,info!!)
            adapter!!.listener = (object : BreakfastAdapter.UseListener{
                override fun onUse(i: Int) {
                    val string = getString(R.string.breakfast_use_ask)
                    // The row value i is passed through to the dialog, which forwards it to
                    // useBreakfast.
                    showConfirmDialog(string,i)
                }
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        }
        info!!.clear()
        info!!.addAll(list)
        adapter!!.notifyDataSetChanged()
    }

    // The base handling runs first, then the message is shown as a short toast.
    override fun showError(msg: String) {
        super.showError(msg)
        var toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
    }

    // Any success reported by the presenter simply closes the screen, with no message.
    override fun showSuccess(msg: String) {
        finish()
    }

    // Builds a confirm dialog from a custom layout; confirm calls useBreakfast with uid, the row
    // value and lock_id and then dismisses, while cancel only dismisses.
    fun showConfirmDialog(title_content:String,i: Int){
        var confirmDailog = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        var view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_confirm,null)
        var tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        var tv_save = view.findViewById<TextView>(R.id.tv_confirm)
        var tv_title = view.findViewById<TextView>(R.id.tv_title)
        tv_title.setText(title_content)
        tv_cancel.setOnClickListener { confirmDailog.dismiss() }
        tv_save.setOnClickListener {
            presenter.useBreakfast(uid!!,i,lock_id!!)
            confirmDailog.dismiss()
        }
        confirmDailog.setView(view)
        confirmDailog.show()
    }
}
