/*
 * Shows the floor entries of one lock, fetched through the presenter, and lets the user rename an
 * entry or switch it on or off. initView attaches the presenter and asks for the list using the
 * stored user id and the lock id from the intent. showLadderList refills the shared ladderList and
 * builds the adapter only once. Each edit first records its target in updatePosition, updateId,
 * updateName and isCheck, then calls the presenter or opens the rename screen. showSetSuccess
 * later writes those pending values into the row, and a rename returns through onActivityResult,
 * which sends the new name with setLadder.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LadderInterfaceAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.LadderBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.LadderPresenter
import com.soltevel.coslock.mvp.view.LadderView
import com.soltevel.coslock.utils.Util

class LadderSetActivity : BaseActivity(), LadderView.View {

    val presenter :LadderPresenter  by lazy { LadderPresenter() }
    var uid = 0
    /**
     * Nullable, but initIntentData always assigns it from the extra with default 0, so initView
     * can unwrap it with !!.
     */
    var lock_id : Int? = 0
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    var ladderList = arrayListOf<LadderBean>()
    var adapter : LadderInterfaceAdapter? = null

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("id", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_ladder_set
    }

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.set_floors)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // The view must be attached first so that showLadderList and showSetSuccess reach this
        // activity.
        presenter.getLadderList(uid, lock_id!!)

    }

    /**
     * Pending-edit state shared by the adapter callbacks, showSetSuccess and onActivityResult;
     * updateId stays -1 until the first edit starts.
     */
    private var updatePosition = -1
    private var updateId = -1
    private var updateName = ""
    private var isCheck = false

    override fun showSuccess(msg: String) {

    }

    override fun showSetSuccess(position: Int) {
        if (updateId != -1) {
            ladderList[position].text = updateName
            // The status string mirrors isCheck; for example, after onClose sets isCheck to false,
            // the row's status becomes "0".
            ladderList[position].status = if(isCheck)"1" else "0"
            adapter!!.notifyItemChanged(updatePosition)
        }
    }

    override fun showLadderList(list: List<LadderBean>) {
        ladderList.clear()
        ladderList.addAll(list)
        // The adapter, listener and layout manager are wired only for the first list; later lists
        // only refresh the existing adapter.
        if (adapter == null) {
            adapter= LadderInterfaceAdapter(this,ladderList)
            adapter?.listener = (object : LadderInterfaceAdapter.LadderListener{
                override fun onUpdate(interfaceName: String, setName: String, position: Int, id: Int) {
                    updatePosition = position
                    updateId = id
                    updateName = setName
                    // Keeps the row's current on/off state so that showSetSuccess does not change
                    // it after a rename.
                    isCheck = if(ladderList[position].status == "0") false else true
                    val intent = Intent(this@LadderSetActivity,LadderInterfaceSetActivity::class.java)
                    intent.putExtra("interface",interfaceName)
                    intent.putExtra("name",setName)
                    // The result comes back in onActivityResult under the same request code.
                    startActivityForResult(intent,Constants.REQUEST_STRING)
                }

                override fun onCheck(id: Int, position: Int) {
                    updateId = id
                    updatePosition = position
                    isCheck = true
                    // The current text is kept so that showSetSuccess writes the name back
                    // unchanged after a toggle.
                    updateName = ladderList[position].text
                    presenter.updateLadder(uid,id,"1",position)
                }

                override fun onClose(id: Int, position: Int) {
                    updateId = id
                    updatePosition = position
                    isCheck = false
                    updateName = ladderList[position].text
                    presenter.updateLadder(uid,id,"0",position)
                }
            })
            findViewById<RecyclerView>(R.id.rv_ladder).adapter = adapter
            findViewById<RecyclerView>(R.id.rv_ladder).layoutManager = LinearLayoutManager(this)
        } else
            adapter!!.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or foreign result leaves the pending state untouched and sends nothing.
        if (requestCode == Constants.REQUEST_STRING && resultCode == RESULT_OK) {
            val new = data!!.getStringExtra("new")
            // An empty new name is ignored, so the old name stays on the server and in the row.
            if (!Util.isEmpty(new)){
                updateName = new!!
                presenter.setLadder(uid,updateId, new,updatePosition)
            }
        }
    }

    override fun writeData(bean: NfcBean) {
        TODO("Not yet implemented")
    }

}
