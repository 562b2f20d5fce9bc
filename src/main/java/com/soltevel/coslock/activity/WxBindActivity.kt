/*
 * Shows a WeChat binding QR code for the logged-in user and records when the binding exists.
 * Tapping the bind button asks WxBindPresenter for a QR string, and showQr renders it as a bitmap
 * next to screenshot-and-scan instructions. When the user comes back to the activity, onRestart
 * reloads the user info through DeviceListPresenter. refreshUserInfo then stores BIND=1 if the
 * account now has an oa_open_id.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.DeviceListPresenter
import com.soltevel.coslock.mvp.presenter.WxBindPresenter
import com.soltevel.coslock.mvp.view.DeviceListView
import com.soltevel.coslock.mvp.view.WxBindView
import com.soltevel.coslock.utils.QRcode
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_wx_bind.*

class WxBindActivity : BaseActivity(),WxBindView.View ,DeviceListView.View{
    var uid:Int?=0
    val presenter:WxBindPresenter by lazy { WxBindPresenter() }
    val presenter2:DeviceListPresenter by lazy { DeviceListPresenter() }
    override fun getLayoutId(): Int = R.layout.activity_wx_bind
    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        tv_tittle.text = "微信绑定"
        extendView(naviView)
        presenter.attachView(this)
        presenter2.attachView(this)
        rl_back.setOnClickListener { finish() }
        // getInt returns a non-null Int, so the uid!! in the click handler cannot throw.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        tv_bind.setOnClickListener {
            presenter.getQr(uid!!)

        }
    }

    override fun showQr(qr: String) {
        // Hides the bind button and its frame so the QR image takes their place.
        showQrInfo()
        iv_qr.setImageBitmap(QRcode().qrcode(qr))
    }

    fun showQrInfo() {
        fl_bind.visibility=View.GONE
        tv_bind.visibility=View.GONE
        iv_qr.visibility=View.VISIBLE
        tv_info.text="同时按下手机两侧音量键下键和开关机键截取当前屏幕的二维码，退出应用前往微信，点击右上角“+”->扫一扫->“右下角相册”，选择截取的二维码图片，完成绑定"
    }

    override fun refreshUserInfo(userInfo: UserInfo) {
        if (!Util.isEmpty(userInfo.oa_open_id)) {
            // This only ever sets the flag. An empty open id leaves any earlier BIND value as it
            // was.
            UserPreference.putInt(UserPreference.BIND, 1)
        }
    }

    // Runs when the user returns to this screen, for example after leaving for WeChat as the
    // instructions say, so the bind state is checked again then.
    override fun onRestart() {
        super.onRestart()
        val id=UserPreference.getInt(UserPreference.USERID,0)
        presenter2.userInfo(id)
    }

    // Of the DeviceListView callbacks, only refreshUserInfo does anything here; the group, device
    // and delete callbacks are empty.
    override fun showGroupList(groupList: List<Category>) {
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {
    }

    override fun showSuccess(msg: String) {
    }

    override fun deleteSuccess(data: String) {
    }
}
