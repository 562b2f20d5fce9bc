/*
 * Shows the signed-in user's cards in a vertical list. initView attaches itself to an MvPresenter
 * as its view, reads the user id from UserPreference, and asks for the card list, the decode info
 * and the encrypt info. The presenter answers through the MvView.View callbacks, and only
 * showCardList acts on its result here. Each response is appended to clist, which the adapter
 * holds directly, so the adapter is built on the first response and only notified after that.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.ManageCardAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.json.ManageCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MvPresenter
import com.soltevel.coslock.mvp.view.MvView

class ManageCardActivity : BaseActivity(), MvView.View {
    /**
     * Created on first use in initView, where attachView is called on it before any request is
     * made.
     */
    private val presenter by lazy {
        MvPresenter()
    }
    private var uid: Int = 0
    private var adapter: ManageCardAdapter? = null
    /**
     * Backing list shared with the adapter; responses add to it and nothing here ever clears it.
     */
    private var clist = ArrayList<ManageCardBean>()
    /**
     * Page index and size sent with the single card-list request; page starts at 0 and is never
     * advanced in this class.
     */
    private var page = 0
    private val pageSize = 15

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        val tv_tittle = findViewById<TextView>(R.id.tv_tittle)
        tv_tittle.text = getString(R.string.manage_card)
        val iv_back = findViewById<ImageView>(R.id.iv_back)
        iv_back.setOnClickListener {
            finish()
        }
        val iv_add = findViewById<ImageView>(R.id.iv_add)
        iv_add.setOnClickListener {

        }
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID,0)
        presenter.getCardList(uid, page, pageSize)

        presenter.getDecodeInfo(uid)

        presenter.getEncryptInfo(uid)
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_manage_card
    }

    override fun showCardList(list: BaseList<ManageCardBean>) {
        // Appending rather than replacing means a second response adds its cards after those of
        // the first.
        clist.addAll(list.data)
        if (adapter == null) {
            adapter = ManageCardAdapter(this, clist)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false
            )
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }



    override fun encrypt(bean: EncryptBean) {

    }

    override fun showSuccess(msg: String) {

    }

    override fun showNfcDatas(list: List<NfcBean>) {

    }

    override fun showGroupList(groupList: List<Category>) {

    }

    override fun showDeviceList(deviceList: BaseList<Device>) {

    }
}
