/*
 * Shows the rooms available to pick for a check-out window, which starts as noon today to noon
 * tomorrow and can be changed with two time pickers. initView attaches the view to the presenter,
 * then asks it for the room list. Each result reaches showRoomList, which refills the shared info
 * list, and sort rebuilds the category tabs. Tapping a tab swaps info for that group's rooms, and
 * picking a room opens TenantActivity with the room data and the window.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.RoomAdapter
import com.soltevel.coslock.adapter.RoomGroupAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.RoomInfoBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.RoomListPresenter
import com.soltevel.coslock.mvp.view.RoomListView
import com.soltevel.coslock.utils.Util

import java.util.Calendar
import java.util.Date
import java.util.HashMap

//选择房间界面
class CheckOutActivity : BaseActivity(),RoomListView.View {
    /**
     * attachView in initView must run before any getRoomList call, so every load starts there.
     */
    val presenter by lazy { RoomListPresenter() }
    var start:String? = ""
    var end:String? = ""
    var start_time = 0
    var end_time = 0
    var uid:Int? = 0
    /**
     * The same list object is handed to RoomAdapter, so it is only cleared and refilled in place;
     * assigning a new list would leave the adapter showing stale rooms.
     */
    var info:MutableList<RoomInfoBean>? = ArrayList()
    var adapter:RoomAdapter? = null
    var map = HashMap<String,Int>()
    var gList:MutableList<String>? = ArrayList()
    /**
     * Index-aligned with gList: entry i holds the rooms shown when tab i is touched, and entry 0
     * is the "all" group.
     */
    var mInfo:ArrayList<ArrayList<RoomInfoBean>>? = ArrayList()
    var gAdapter: RoomGroupAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_check_in
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        val view = findViewById<View>(R.id.naviView)
        extendView(view)
        var title = findViewById<TextView>(R.id.tv_title)
        title.text = getString(R.string.check_out_on)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            this.finish()
        }
        val date = Date()
        date.hours = 12     //默认时间为中午12点到明天中午12点
        date.minutes = 0
        date.seconds = 0
        start = Util.getFormatDate(date, 8)

        // Adding one calendar day keeps the noon time, so the default window is 24 hours.
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DATE,1)
        val tmr = cal.time
        end = Util.getFormatDate(tmr,8)
        // The integer forms are what the pickers compare and what the presenter receives; the
        // strings only seed the pickers and labels.
        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)
        findViewById<TextView>(R.id.tv_start).text = start
        findViewById<TextView>(R.id.tv_end).text = end
        findViewById<TextView>(R.id.tv_start).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this,findViewById(R.id.tv_start),start!!,object:Util.CallbackListener{
                override fun onPick(time: Int) {
                    start_time = time
                    // If the new start is not before the end, the value is kept but no request is
                    // sent, so the old list stays on screen.
                    if(start_time < end_time){
                        presenter.getRoomList(uid!!,start_time, end_time)
                    }
                }
            })
        }
        findViewById<TextView>(R.id.tv_end).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this,findViewById(R.id.tv_end),end!!,object:Util.CallbackListener{
                override fun onPick(time: Int) {
                    end_time = time
                    if(start_time < end_time){
                        presenter.getRoomList(uid!!,start_time, end_time)
                    }
                }
            })
        }
        // uid falls back to 0 when no user id is stored, and the request is still sent.
        presenter.getRoomList(uid!!, start_time, end_time)
    }

    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {
    }

    /**
     * Reloads with the current window when the user returns, for example from TenantActivity.
     */
    override fun onRestart() {
        super.onRestart()
        presenter.getRoomList(uid!!, start_time, end_time)
    }

    override fun showRoomList(list: List<RoomInfoBean>) {
        if(adapter == null){
            // Created only on the first result; later results reuse it and just refill info.
            adapter = RoomAdapter(this, info!!)
            adapter!!.listener = (object:RoomAdapter.RoomChooseListener{
                override fun onChoose(manage_uid: Int, lock_id: Int, mac_id: String, manage_id: Int, bluetooth: String, note: String)  {
                    val bundle = Bundle()
                    bundle.putString("mac_id",mac_id)
                    bundle.putString("bluetooth",bluetooth)
                    bundle.putString("note",note)
                    bundle.putInt("manage_id",manage_id)
                    // The window is converted back from the integers, so times picked by the user
                    // are passed on, not the defaults.
                    bundle.putString("start", Util.Integer2String(start_time,8))
                    bundle.putString("end", Util.Integer2String(end_time,8))
                    goPage(TenantActivity::class.java,bundle)
                }
            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL,false)
        }
        info!!.clear()
        info!!.addAll(list)
        sort()
        adapter!!.notifyDataSetChanged()
    }

    fun sort(){
        // With no rooms the tabs are emptied. If the first result is empty, gAdapter is still
        // null, so no tab row is set up yet.
        if(info!!.isEmpty()){
            gList!!.clear()
            mInfo!!.clear()
            gAdapter?.notifyDataSetChanged()
            return
        }
        if(gAdapter == null){
            gAdapter = RoomGroupAdapter(this,gList!!)
            gAdapter!!.setListener(object:RoomGroupAdapter.LabelListener{
                override fun onTouch(position: Int) {
                    info!!.clear()
                    info!!.addAll(mInfo!![position])
                    adapter!!.notifyDataSetChanged()
                }
            })
            findViewById<RecyclerView>(R.id.groupRecyclerView).adapter = gAdapter
            findViewById<RecyclerView>(R.id.groupRecyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false)
        }
        // Keyed by category name, so two ids sharing one name keep only the last id. Rooms with
        // category 0 get no tab and appear only under "all".
        map = HashMap<String,Int>()
        gList!!.clear()
        mInfo!!.clear()
        // A separate copy, because a tab touch clears info and would otherwise empty the "all"
        // group as well.
        val iList = ArrayList<RoomInfoBean>()
        info!!.forEach {
            if(it.room_category_id!=0){
                map.put(it.roomCategoryName, it.room_category_id)
            }
            iList.add(it)
        }
        mInfo!!.add(iList)
        gList!!.add(getString(R.string.all))
        // Tab order follows HashMap iteration. Example: rooms A (3, "Suite"), B (0), C (5,
        // "Single") give tabs [all, Suite, Single] in some order after "all", and groups
        // [[A,B,C],[A],[C]].
        for ((k,v) in map){
            gList!!.add(k)
            var l = ArrayList<RoomInfoBean>()
            info!!.forEach {
                if(it.room_category_id == v){
                    l.add(it)
                }
            }
            mInfo!!.add(l)
        }
        gAdapter!!.notifyDataSetChanged()
    }
}
