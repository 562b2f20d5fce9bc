/*
 * Shows the self check-out screen: it reads the guest's lock and manager ids from the launching
 * Intent, attaches both presenters, and at once asks the hotel presenter for check-in details,
 * which come back through showInfo. Tapping the finish button asks the device presenter to delete
 * the lock for this user. deleteSuccess then clears the activity stack and opens MainActivity. The
 * other view callbacks are left empty.
 */
package com.soltevel.coslock.activity

import android.content.Intent

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.HotelCheckBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.HotelPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.HotelView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_self_check_out.*

class SelfCheckOutActivity : BaseActivity(), DeviceListView.View, HotelView.View {

    override fun getLayoutId(): Int {
        return R.layout.activity_self_check_out
    }

    // uid comes from UserPreference in initView. The other ids come from the Intent in
    // initIntentData.
    var uid: Int? = 0
    var auth: Int? = 0
    var manager_id: Int? = 0
    var lock_id: Int? = 0
    var line1 = ""
    var line2 = ""
    var line3 = ""

    val presenter by lazy {
        DeviceListPresenter()
    }
    val presenter1 by lazy { HotelPresenter() }

    override fun initIntentData(intent: Intent) {
        // The extra is read under the key "manage_id". A missing extra gives 0.
        manager_id = intent.getIntExtra("manage_id", 0)
        lock_id = intent.getIntExtra("lock_id", 0)
        auth = intent.getIntExtra("auth", 0)
    }

    override fun initView() {
        extendView(naviView)
        // Both presenters are attached before getCheckInfo runs, so its showInfo callback has a
        // view to reach.
        presenter.attachView(this)
        presenter1.attachView(this)

        // These texts are cached here because showInfo builds its first block from them.
        line1 = getString(R.string.qo_line1)
        line2 = getString(R.string.qo_line2)
        line3 = getString(R.string.qo_line3)
        tv_title.text = getString(R.string.quick_out)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_finish.setOnClickListener {
            LogUtil.i("api", "uid = $uid!! manage = $manager_id!! lock == $lock_id")

            // A successful delete comes back in deleteSuccess.
            presenter.deleteDevice(uid!!, lock_id!!, manager_id!!)
        }

        presenter1.getCheckInfo(uid!!, manager_id!!)

    }

    override fun refreshUserInfo(info: UserInfo) {

    }

    override fun showDeviceList(deviceList: BaseList<Device>) {

    }

    override fun showGroupList(groupList: List<Category>) {

    }

    override fun showSuccess(msg: String) {

    }

    override fun deleteSuccess(data: String) {
        // Clearing every open activity first keeps this screen from staying behind MainActivity.
        finishAllActivity()
        goPage(MainActivity::class.java)
    }

    override fun showInfo(info: HotelCheckBean) {
        // The default time text is the range "startTime - endTime".
        val timeStr = "${info.startTime} - ${info.endTime}"
        // Some auth types replace the time range with a fixed text
        var time = timeStr
        // The auth values map to fixed texts: 1 is forever, 5 is single, 4 is not open, and 3 is
        // timed out. Any other value, such as 2, keeps the range.
        when (auth) {
            1 -> {
                time = getString(R.string.lock_time_type_forever)
            }
            5 -> {
                time = getString(R.string.lock_time_type_single)
            }
            4 -> {
                time = getString(R.string.not_open_time)
            }
            3 -> {
                time = getString(R.string.open_time_out)
            }
        }
        val s1 = line1 + "\n" + time + "\n" + line2 + "\n" + line3
        var breakfastStr = info.breakfastInfo.breakfast_info
        var name = info.userHotel.name
        var address = info.userHotel.address
        var phone = info.userHotel.tel
        var desc = info.userHotel.desc

        // Any empty hotel field shows the R.string.none text instead of a blank.
        name = if (Util.isEmpty(name)) getString(R.string.none) else name
        address = if (Util.isEmpty(address)) getString(R.string.none) else address
        phone = if (Util.isEmpty(phone)) getString(R.string.none) else phone
        desc = if (Util.isEmpty(desc)) getString(R.string.none) else desc
        breakfastStr = if (Util.isEmpty(breakfastStr)) getString(R.string.none) else breakfastStr

        val s2 = StringBuilder().apply {
            append(getString(R.string.name)).append(": ").append(name).append("\n")
            append(getString(R.string.address)).append(": ").append(address).append("\n")
            append(getString(R.string.tel)).append(": ").append(phone).append("\n")
            append(getString(R.string.desc)).append(": ").append(desc).append("\n")
            // The hour gets ":00" added, so an in_time of 14 shows as "14:00".
            append(getString(R.string.check_in_time)).append(": ").append(info.userHotel.in_time)
                    .append(":00\n")
            append(getString(R.string.check_out_time)).append(": ").append(info.userHotel.out_time)
            // This append is still inside apply, so it continues the check-out line.
            append(":00\n")
            append(getString(R.string.breakfast_statement)).append(": ").append(breakfastStr)
        }.toString()


        // Three newlines leave two blank lines between the greeting block and the hotel details.
        tv_show.text = "$s1\n\n\n$s2"


    }

}
