/*
 * Searches the user's devices by keyword, shows matches in a two-column pull-to-refresh grid, and
 * sends a tapped device to a screen chosen from its flags. Typing only stores the text in
 * searchData. Submitting asks the presenter for page 1. Pull-to-refresh and load-more ask for page
 * 1 or the next page with the stored keyword. Results arrive in showDeviceList, which appends or
 * replaces depending on whether the keyword changed since the last result (oldData), and turns
 * load-more on or off against the last page. goOpen routes by admin flag, manage status, face flag
 * and auth state, and may first ask for camera and image permissions, whose granted callback
 * reuses a saved bundle.
 */
package com.soltevel.coslock.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.DeviceListAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.NfcUtil
import com.soltevel.coslock.utils.Util
import com.soltevel.coslock.view.MyClassicsFooter
import com.soltevel.coslock.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import org.jetbrains.anko.imageResource

class DeviceSearchActivity : BaseActivity(),DeviceListView.View {
    override fun getLayoutId(): Int {
        return R.layout.activity_device_search
    }

    override fun onResume() {
        super.onResume()
    }
    override fun initIntentData(intent: Intent) {

    }

    /**
     * The presenter is attached in initView before any request goes out, so results come back to
     * this activity.
     */
    val presenter by lazy { DeviceListPresenter() }
    /**
     * The adapter is built on this same list instance, so results are cleared and added in place
     * rather than assigned a new list.
     */
    var deviceList = mutableListOf<Device>()
    var adapter: DeviceListAdapter? = null
    var uid = 0
    /**
     * Pages start at 1. Load-more advances the page, and refresh and submit reset it to 1.
     */
    var page = 1
    var pageSize = 15

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.search)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{ finish()}


        // The user id falls back to 0 when none is stored.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<RecyclerView>(R.id.deviceRecyclerView).layoutManager = GridLayoutManager(this, 2)

        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setRefreshHeader(MyClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setPrimaryColorsId(R.color.white)
        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setEnableLoadMore(true)//是否启用上拉刷新
        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(
            SpinnerStyle.Scale));
        // The grid is emptied before the request, so an empty keyword leaves an empty grid. The
        // header closes after 1000 ms whether or not a response has arrived.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setOnRefreshListener{
            refreshlayout: RefreshLayout ->
            deviceList.clear()
            adapter?.notifyDataSetChanged()
            page = 1
            pageSize = 15
            if (!Util.isEmpty(searchData)) {
                presenter.getDeviceList2(uid, page, pageSize, searchData!!)
            }
            refreshlayout.finishRefresh(1000)
        }

        // Load-more advances the page, then requests it only when a keyword is stored. The footer
        // closes at once without waiting for the response.
        findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setOnLoadMoreListener {
                it->
            page += 1
            if (!Util.isEmpty(searchData)) {
                presenter.getDeviceList2(uid, page, pageSize, searchData!!)
            }
            it.finishLoadMore()
        }
        findViewById<SearchView>(R.id.s_search)
            .setSubmitButtonEnabled(true);//是否显示提交按钮
        findViewById<SearchView>(R.id.s_search).queryHint = getString(R.string.plz_input_key_word)//设置默认文字

        // Reaches the SearchView's own submit button by its appcompat id and gives it a
        // transparent image, so submit stays enabled but nothing is drawn.
        val mCommit: ImageView =
            findViewById<SearchView>(R.id.s_search).findViewById<View>(R.id.search_go_btn) as ImageView
        mCommit.imageResource = R.color.transparent

        // Opens the search field expanded instead of as a collapsed icon.
        findViewById<SearchView>(R.id.s_search).onActionViewExpanded()

        findViewById<SearchView>(R.id.s_search)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    page = 1
                    // Returning false leaves the default submit handling to SearchView.
                    presenter.getDeviceList2(uid, page, pageSize, query!!)
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // No request is sent while typing. Only the text is kept for refresh,
                    // load-more and the append-or-replace check in showDeviceList.
                    searchData = newText
                    return true
                }
            })

    }

    /**
     * oldData is the keyword of the last shown result. For example, with oldData "a" and a
     * submitted "ab", the page-1 result replaces the list and oldData becomes "ab". A later page-2
     * result for "ab" is then appended.
     */
    var searchData: String? = ""
    var oldData: String? = ""

    override fun showDeviceList(deviceList: BaseList<Device>) {
        LogUtil.i("api", "1")
        // When the server reports no further page, for example current_page 3 and last_page 3,
        // load-more is turned off.
        if (deviceList.current_page >= deviceList.last_page) {
            LogUtil.i("api", "2")
            findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setEnableLoadMore(false)
        } else {
            findViewById<SmartRefreshLayout>(R.id.smartRefresh1).setEnableLoadMore(true)
            LogUtil.i("api", "3")
        }
        LogUtil.i("api", "old = " + oldData + " new = " + searchData)
        if (searchData == oldData) {
            oldData = searchData
            this.deviceList.addAll(deviceList.data)
            LogUtil.i("api", "4")
        } else {
            LogUtil.i("api", "5")
            this.deviceList.clear()
            this.deviceList.addAll(deviceList.data)
            oldData = searchData
        }
        // With no devices, the empty view is shown instead of the grid, and tapping it opens
        // SetLockActivity.
        if (this.deviceList.size > 0) {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).setVisibility(View.GONE)
            findViewById<RecyclerView>(R.id.deviceRecyclerView).setVisibility(View.VISIBLE)
            // The adapter is created once, on the first non-empty result; later results only
            // notify it. Tap and long press both go to goOpen.
            if (adapter == null) {
                adapter = DeviceListAdapter(this, this.deviceList)
                findViewById<RecyclerView>(R.id.deviceRecyclerView).adapter = adapter
                adapter!!.setOnItemClickListener(object : DeviceListAdapter.OnItemClickLisenter {
                    override fun setOnItemClickLisenter(view: View, position: Int) {
                        goOpen(position)
                    }

                    override fun setOnLongClickListener(position: Int) {
                        goOpen(position)
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_nodeivce).setVisibility(View.VISIBLE)
            findViewById<RecyclerView>(R.id.deviceRecyclerView).setVisibility(View.GONE)
            findViewById<RelativeLayout>(R.id.rl_nodeivce).setOnClickListener {
                goPage(SetLockActivity::class.java)
            }
        }
    }

    /**
     * bundle keeps the pending extras while the permission request is open, so the granted
     * callback can launch with them.
     */
    var device: Device? = null
    var bundle: Bundle? = null;
    /**
     * Admins go to BluetoothActivity. Otherwise, manageStatus 1, 2 or 5 leads to face or identity
     * steps when is_face is 1, and to BluetoothActivity when it isn't. Any other status, for
     * example 3, opens ResultActivity with "result" 3.
     */
    private fun goOpen(position: Int) {
        device = deviceList[position]
        val isAdmin = device!!.is_admin
        val bundle1 = Bundle()
        bundle1.putSerializable("device", device)
        if (isAdmin == 1) {
            goPage(BluetoothActivity::class.java, bundle1)
        } else {
            if (device!!.manageStatus == 1 || device!!.manageStatus == 2 || device!!.manageStatus == 5) {
                if (device!!.is_face == 1) {
                    if (UserPreference.getInt(UserPreference.ISAUTH, 0) == 1) {
                        val per: String
                        // API 33 and above ask for READ_MEDIA_IMAGES; API 32 and below ask for
                        // WRITE_EXTERNAL_STORAGE.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            per = Manifest.permission.READ_MEDIA_IMAGES
                        } else {
                            per = Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }
                        if (!AndPermission.hasPermission(
                                this,
                                Manifest.permission.CAMERA,
                                per
                            )
                        ) {
                            // kept for the permission-granted callback
                            bundle = bundle1
                            // Shows the app's explanation dialog first. Its onGet requests both
                            // permissions under code 222 with this activity as callback, so the
                            // annotated methods below receive the outcome.
                            showCarDialog(object : BaseActivity.PermissonGetter {
                                override fun onGet() {
                                    AndPermission.with(this@DeviceSearchActivity)
                                        .requestCode(222)
                                        .callback(this@DeviceSearchActivity)
                                        .permission(
                                            Manifest.permission.CAMERA,
                                            per
                                        )
                                        .start()
                                }
                            })
                        } else {
                            // Face settings are applied before each launch of the face screen,
                            // here and in the granted callback.
                            MyApp.instance!!.setFaceConfig()
                            goPage(UserFaceOpenDoorActivty::class.java, bundle1)
                        }
                    } else {
                        // Users who are not yet authenticated go to identity verification with
                        // "result" 1. With NFC they get the ID card screen, which also receives
                        // the stored phone number.
                        bundle1.putInt("result", 1)
                        if (NfcUtil.hasNfc(this)) {
                            bundle1.putString(
                                "phone",
                                UserPreference.getString(UserPreference.MOBILE, "")
                            )
                            goPage(IdCardActivity::class.java, bundle1)
                        } else {
                            MyApp.instance!!.setFaceConfig()
                            goPage(IdentityAuthenActivity::class.java, bundle1)
                        }
                    }
                } else {
                    goPage(BluetoothActivity::class.java, bundle1)
                }
            } else {
                bundle1.putInt("result", device!!.manageStatus)
                goPage(ResultActivity::class.java, bundle1)
            }
        }
    }
    /**
     * Runs when request 222 is granted, and launches with the bundle saved in goOpen.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: kotlin.collections.List<String>) {
        MyApp.instance!!.setFaceConfig()
        goPage(UserFaceOpenDoorActivty::class.java, bundle!!)
    }

    /**
     * When request 222 is denied, only a long toast is shown and no screen opens.
     */
    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: kotlin.collections.List<String>) {
        val toast = Toast.makeText(this, "拒绝权限，将导致无法进行开锁!", Toast.LENGTH_LONG)
        toast.show()
    }

    override fun deleteSuccess(data: String) {
    }

    /**
     * Runs the base error handling, then shows the message as a short toast.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }
    override fun lastLogin() {}

    override fun refreshUserInfo(info: UserInfo) {}

    override fun showGroupList(groupList: List<Category>) {}

    override fun showSuccess(msg: String) {
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
