/*
 * Lists the current user's manager passwords through ManagerPresenter, with swipe-to-delete on
 * each row and an add button that opens AddManagerPassActivity. uid is read from UserPreference
 * near the end of initView, before the first getPassList call, and a delete sends uid together
 * with the row's manager_id. After a delete succeeds, or when the screen is restarted, the whole
 * list is fetched again and showPass replaces the contents of list in place.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.PassAdapter
import com.soltevel.coslock.bean.PassBean
import com.soltevel.coslock.mvp.presenter.ManagerPresenter
import com.soltevel.coslock.mvp.view.ManagerView
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

class ManagerActivity : BaseActivity(), ManagerView.View {
    override fun getLayoutId(): Int = R.layout.activity_manager


    val presenter: ManagerPresenter by lazy { ManagerPresenter() }
    var uid = 0
    var adapter: PassAdapter? = null
    /**
     * Handed to PassAdapter as the same instance, so refilling it in showPass is what the adapter
     * displays.
     */
    var list = ArrayList<PassBean>()
    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        presenter.attachView(this)
        extendView(findViewById(R.id.naviView))
        findViewById<TextView>(R.id.tv_tittle)!!.text = getString(R.string.manager_pass)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            goPage(AddManagerPassActivity::class.java)
        }
        // 设置菜单创建器
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(SwipeMenuCreator { leftMenu, rightMenu, position ->
            val width = AndroidSizeUtil.dp2px(this, 80F)
            val height = AndroidSizeUtil.dp2px(this, 70F)

            val deleteItem = SwipeMenuItem(this).setBackground(R.color.red)
                    .setText(getString(R.string.delete))
                    .setTextColor(Color.WHITE)
                    .setTextSize(18)
                    .setWidth(width)
                    .setHeight(height)
            rightMenu!!.addMenuItem(deleteItem)
        })
        findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener(SwipeMenuItemClickListener { menuBridge ->
            menuBridge!!.closeMenu()

            val adapterPosition = menuBridge.adapterPosition // RecyclerView的Item的position。
            // The adapter shows this list in the same order, so the adapter position indexes it
            // directly.
            val bean = list[adapterPosition]
            LogUtil.i("api", "manager_id = ${bean.manager_id}")
            presenter.deletePass(uid, bean.manager_id)
        })
        // Read after the listeners are set up, but before any click can fire them or the first
        // request is sent.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getPassList(uid)

    }

    override fun showPass(list: List<PassBean>) {
        this.list.clear()
        this.list.addAll(list)
        // The adapter and layout manager are attached only on the first result; later results only
        // refill list and notify.
        if (adapter == null) {
            adapter = PassAdapter(this, this.list)
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun showSuccess(msg: String) {
        // Fetches the list again instead of removing the row locally, so the screen matches the
        // server after the delete.
        presenter.getPassList(uid)
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity comes back from the stopped state, so passwords added on other
        // screens appear.
        presenter.getPassList(uid)
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
