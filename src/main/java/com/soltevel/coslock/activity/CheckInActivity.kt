/*
 * Shows a check-in screen: the user picks a start and end time, and the rooms for that window are
 * listed in a three-column grid with a horizontal row of category labels above it. initView
 * attaches the presenter, sets a default window from now to noon tomorrow and requests the rooms.
 * The presenter answers through showRoomList, which refills the shared room list and has sort
 * rebuild the label groups. Tapping a label swaps that group into the grid, and tapping a room
 * opens the register screen with the window and the room's ids.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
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

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class CheckInActivity : BaseActivity(), RoomListView.View {

    /**
     * Text shown in the two time fields; the int pair below is what gets sent to the presenter and
     * compared.
     */
    var start: String? = ""
    var end: String? = ""
    var start_time: Int = 0
    var end_time: Int = 0

    val presenter: RoomListPresenter by lazy {
        RoomListPresenter()
    }
    var uid: Int? = 0

    /**
     * The same list instance is handed to RoomAdapter, so it is always cleared and refilled in
     * place rather than reassigned.
     */
    var info: MutableList<RoomInfoBean>? = ArrayList()
    var adapter: RoomAdapter? = null
    var gAdapter: RoomGroupAdapter? = null
    /**
     * Category name to category id; gList holds labels and mInfo holds matching room lists at the
     * same indexes, with index 0 for all rooms.
     */
    var map: HashMap<String, Int> = HashMap()
    var gList: MutableList<String>? = ArrayList()
    var mInfo: ArrayList<ArrayList<RoomInfoBean>>? = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.activity_check_in
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        extendView(findViewById(R.id.naviView))
        (findViewById(R.id.tv_title) as TextView).text = getString(R.string.check_in)
        (findViewById(R.id.iv_back) as ImageView).setOnClickListener {
            finish()
        }

        start = Util.getFormatDate(Date(), 8)
        val date = Date()
        // The deprecated Date setters move the time to 12:00:00 today, and one day is then added,
        // so at 09:30 on a given day the end becomes noon of the next day.
        date.hours = 12
        date.minutes = 0
        date.seconds = 0
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, 1)
        val date2 = calendar.time
        end = Util.getFormatDate(date2, 8)
        start_time = Util.String2Integer(start!!, 8)
        end_time = Util.String2Integer(end!!, 8)
        (findViewById(R.id.tv_start) as TextView).text = start
        (findViewById(R.id.tv_end) as TextView).text = end
        findViewById<TextView>(R.id.tv_start).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, findViewById(R.id.tv_start), start!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    start_time = time
                    // A pick that puts start at or after end is stored but sends no request, so
                    // the grid keeps the previous window's rooms.
                    if (start_time < end_time) {
                        presenter.getRoomList(uid!!, start_time, end_time)
                    }
                }
            })
        }

        findViewById<TextView>(R.id.tv_end).setOnClickListener {
            Util.onHourMimuteTimePickerWithListener(this, findViewById(R.id.tv_end), end!!, object : Util.CallbackListener {
                override fun onPick(time: Int) {
                    end_time = time
                    if (start_time < end_time) {
                        presenter.getRoomList(uid!!, start_time, end_time)
                    }
                }
            })
        }

        // Initial request with the default window.
        presenter.getRoomList(uid!!, start_time, end_time)
    }

    override fun showRoomList(list: List<RoomInfoBean>) {
        //房间列表
        if (adapter == null) {
            // The adapter and its listener are created only on the first result; later results
            // reuse them.
            adapter = RoomAdapter(this, info!!)
            adapter!!.listener = (object : RoomAdapter.RoomChooseListener{
                override fun onChoose(manage_uid: Int, lock_id: Int, mac_id: String, manage_id: Int, bluetooth: String, note: String) {
                    val bundle = Bundle()
                    bundle.putInt("manage_uid", manage_uid)
                    bundle.putInt("lock_id", lock_id)
                    // The int times are turned back into text with the same format argument used
                    // to parse them.
                    bundle.putString("start", Util.Integer2String(start_time, 8))
                    bundle.putString("end", Util.Integer2String(end_time, 8))
                    bundle.putString("mac_id", mac_id)
                    bundle.putInt("manage_id", manage_id)
                    goPage(CheckInRegisterActivity::class.java, bundle)
                }

            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3,  RecyclerView.VERTICAL, false)
        }
        // Always replaces the grid with the full list, even if a category label was selected
        // before.
        info!!.clear()
        info!!.addAll(list)
        // Groups are rebuilt from the new full list before the grid is refreshed.
        sort()
        adapter!!.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun sort() {
        // With no rooms the method clears any earlier groups and returns before creating the
        // group adapter or rebuilding the groups.
        if (info!!.isEmpty()) {
            gList!!.clear()
            mInfo!!.clear()
            gAdapter?.notifyDataSetChanged()
            return
        }
        if (gAdapter == null) {
            gAdapter = RoomGroupAdapter(this, gList!!)
            gAdapter!!.setListener(object : RoomGroupAdapter.LabelListener{
                override fun onTouch(position: Int) {
                    // 房间分类
                    info!!.clear()
                    // The position indexes mInfo, which lines up with gList, so position 0 brings
                    // back every room.
                    info!!.addAll(mInfo!![position])
                    adapter!!.notifyDataSetChanged()
                }
            })
            findViewById<RecyclerView>(R.id.groupRecyclerView).adapter = gAdapter
            findViewById<RecyclerView>(R.id.groupRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        }

        // Rooms with category id 0 get no label and appear only under all. For rooms A(2,"Suite"),
        // B(0) and C(2,"Suite"), gList becomes [all, Suite] and mInfo becomes [[A,B,C],[A,C]].
        map = HashMap()
        gList!!.clear()
        mInfo!!.clear()
        val arrayList = ArrayList<RoomInfoBean>()
        info!!.forEach {
            if (it.room_category_id != 0) {
                map.put(it.roomCategoryName, it.room_category_id)
            }
            arrayList.add(it)
        }
        mInfo!!.add(arrayList)
        gList!!.add(getString(R.string.all))
        // HashMap order is not fixed, so the order of labels after all can vary; each label and
        // its list are added in the same pass to keep indexes aligned.
        map.forEach { (k, v) ->
            gList!!.add(k)
            val temp = ArrayList<RoomInfoBean>()
            info!!.forEach {
                if (it.room_category_id == v) {
                    temp.add(it)
                }
            }
            mInfo!!.add(temp)
        }

        gAdapter!!.notifyDataSetChanged()
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads the rooms for the current window when this screen comes back to the front, for
        // example after the register screen closes.
        presenter.getRoomList(uid!!, start_time, end_time)
    }

    override fun showSuccess(msg: String) {
    }

}
