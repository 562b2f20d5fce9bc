/*
 * Shows a list of rooms for a breakfast check within a time window. initView sets the window to
 * run from now to one day later and asks the presenter for rooms. The presenter answers through
 * showRoomList, which refills the shared roomList and calls sort to build category tabs. A tab tap
 * swaps roomList to that tab's group, and a room tap opens UserBreakfastActivity with the current
 * window.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.BreakfastRoomAdapter
import com.soltevel.coslock.adapter.RoomGroupAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.RoomInfoBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.RoomListPresenter
import com.soltevel.coslock.mvp.view.RoomListView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_check_in.*
import java.util.Date

class BreakfastCheckActivity : BaseActivity(), RoomListView.View {
    /**
     * start_time and end_time hold the window as integers from Util.String2Integer with format 8.
     * Every room request uses them.
     */
    var start_time:Int=0
    var end_time:Int=0
    var adapter: BreakfastRoomAdapter? = null
    var gAdapter: RoomGroupAdapter? = null
    var start: String? = ""
    var end: String? = ""

    val presenter by lazy {
        RoomListPresenter()
    }
 var    uid: Int? = 0

    override fun initIntentData(intent: Intent) {
    }

    /**
     * This is the list the room adapter is bound to, so it is cleared and refilled in place rather
     * than reassigned.
     */
    var roomList: MutableList<RoomInfoBean>? = mutableListOf()
    /**
     * Maps category name to category id and is rebuilt on every sort. If two rooms share a name
     * with different ids, the last id wins.
     */
    var map = HashMap<String, Int>()
    var gList: MutableList<String>? = mutableListOf()
    /**
     * Entry i belongs to tab i in gList. Index 0 holds all rooms, and later entries follow the
     * HashMap's unspecified iteration order.
     */
    var mInfo: ArrayList<ArrayList<RoomInfoBean>>? = ArrayList()

    override fun getLayoutId() = R.layout.activity_check_in

    override fun initView() {
//初始化P层，以及获取UserId
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
//返回键以及标题
        tv_title!!.text = getString(R.string.breakfast_check)
        iv_back.setOnClickListener {
            finish()
        }
//设置导航栏距离状态栏的距离
        extendView(naviView)
//初始化开始时间
        start = Util.getFormatDate(Date(), 8)
        //初始化结束时间
        end = Util.getFormatDate(System.currentTimeMillis() + 1000 * 60 * 60 * 24, 8)

        tv_start!!.text = start
        tv_end!!.text = end

        start_time= Util.String2Integer(start!!, 8)
         end_time = Util.String2Integer(end!!, 8)

        // The picker shows the chosen time in tv_start and reports it through onPick. A request is
        // made only when start_time < end_time, so an empty or reversed window keeps the current
        // list.
        tv_start.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_start, start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    if (start_time < end_time) {
                        presenter.getRoomList(uid!!,start_time, end_time)
                    }
                }
            })
        }

        tv_end.setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, tv_end, end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    if (start_time < end_time) {
                        presenter.getRoomList(uid!!,start_time, end_time)
                    }
                }
            })
        }

       // Initial load with the default one-day window.
       presenter.getRoomList(uid!!, start_time, end_time)


    }


    override fun showRoomList(list: List<RoomInfoBean>) {
        if (adapter == null) {
            // Created on the first result only, and bound to roomList for the life of the
            // activity.
            adapter = BreakfastRoomAdapter(this, roomList!!)
            adapter!!.listener = (object : BreakfastRoomAdapter.RoomTouchListener {
                override fun onChoose(mac_id: String, bluetooth: String, manage_id: Int, lock_id: Int) {
                    val bundle = Bundle()
                    bundle.putString("mac_id", mac_id)
                    bundle.putString("bluetooth", bluetooth)
                    bundle.putInt("manage_id",manage_id)
                    // Passes the picker-updated integer times, formatted back with the same format
                    // 8, rather than the initial start and end strings.
                    bundle.putString("start",Util.Integer2String(start_time,8))
                    bundle.putString("end",Util.Integer2String(end_time,8))
                bundle.putInt("lock_id",lock_id)
                    goPage(UserBreakfastActivity::class.java, bundle)
                }
            })
            recyclerView!!.adapter = adapter
            recyclerView!!.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        }
        // Refill first, then sort regroups the tabs from the full result before the grid is
        // redrawn.
        roomList!!.clear()
        roomList!!.addAll(list)
        sort()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 显示错误信息
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    }

    override fun showSuccess(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    }

    override fun onRestart() {
        super.onRestart()
        // Reloads when returning from another screen, such as UserBreakfastActivity, using the
        // last chosen window.
        presenter.getRoomList(uid!!, start_time, end_time)
    }

    /**
     * 对房间进行分类处理
     */
    fun sort() {
        // On an empty result the existing tabs and mInfo are cleared.
        if (roomList!!.isEmpty()) {
            gList!!.clear()
            mInfo!!.clear()
            gAdapter?.notifyDataSetChanged()
            return
        }
        if (gAdapter == null) {
            gAdapter = RoomGroupAdapter(this, gList!!)
            gAdapter!!.setListener(object : RoomGroupAdapter.LabelListener {
                // Copies the tapped group into roomList. Each mInfo entry is a separate list, so
                // clearing roomList leaves the groups intact.
                override fun onTouch(position: Int) {
                    roomList!!.clear()
                    roomList!!.addAll(mInfo!![position])
                    adapter!!.notifyDataSetChanged()
                }
            })
            groupRecyclerView!!.adapter = gAdapter
            groupRecyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        }
        // A fresh map is made so that categories from an earlier result do not remain.
        map = HashMap<String, Int>()
        gList!!.clear()
        mInfo!!.clear()
        var list = ArrayList<RoomInfoBean>()
        for (info in roomList!!) {
            // Rooms with category id 0 appear only under the "all" tab.
            if (info.room_category_id != 0) {
                map[info.roomCategoryName] = info.room_category_id
            }
            list.add(info)
        }
        mInfo!!.add(list)
        gList!!.add(getString(R.string.all))

        // For example, rooms A(2,"Suite"), B(0) and C(2) give gList = [all, Suite] and mInfo =
        // [[A,B,C],[A,C]].
        for ((key, value) in map) {

            gList!!.add(key)
            list = ArrayList<RoomInfoBean>()
            for (info in roomList!!) {
                if (info.room_category_id == value) {
                    list.add(info)
                }
            }
            mInfo!!.add(list)
        }
        gAdapter!!.notifyDataSetChanged()
    }
}
