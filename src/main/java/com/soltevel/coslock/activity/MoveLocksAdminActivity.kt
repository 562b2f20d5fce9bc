/*
 * Lets the signed-in user find another account and hand admin rights over one or more locks to it.
 * Typing in the search box queries the presenter on every change, and the results fill a list
 * whose move action opens a password dialog. Confirming that dialog starts a chain of moveAdmin
 * calls, one per entry in macList, where each success in showSuccess starts the next. adminPwd and
 * userMobile keep the confirmed values so that later calls in the chain reuse them.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LockUserAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.LockUserBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MoveAdminPresenter
import com.soltevel.coslock.mvp.view.MoveAdminView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util

class MoveLocksAdminActivity :BaseActivity(), MoveAdminView.View {
    val presenter:MoveAdminPresenter by lazy { MoveAdminPresenter() }
    var list:MutableList<LockUserBean>? = ArrayList<LockUserBean>()
    var page = 1
    var pageSize = 15
    var mac_id:String? = ""
    /**
     * Number of locks still to move, taken from the "count" extra and lowered by one on each
     * success.
     */
    var count:Int? = 0
    var macList: List<String> = listOf()
    var adapter:LockUserAdapter? = null
    var uid:Int = 0
    var adminPwd = ""
    var userMobile=""
    /**
     * Number of successful moves so far, which is also the macList index of the next lock to move.
     */
    var dealCount = 0

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac")
        count = intent.getIntExtra("count",0)
        // The "mac" extra must be present and holds comma-separated ids, so "A,B" becomes
        // ["A","B"].
        macList = mac_id!!.split(",")
        LogUtil.i("api","mac === "+mac_id+"  count == "+count)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_move_locks_admin
    }

    override fun initView() {
        presenter.attachView(this)
        var tvTittle = findViewById<TextView>(R.id.tv_tittle)
        tvTittle.text = getString(R.string.tran_admin)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)

        findViewById<EditText>(R.id.et_mobile).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Phone or mail text goes as the first search value and digit-only text as the second;
            // any other text starts no search.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!=null){
                    if (PhoneUtil.isPhone(s.toString())||PhoneUtil.isMail(s.toString())){
                        presenter.searchUser(uid,s.toString(),"",page,pageSize)
                    }else if (Util.isOnNum(s.toString())){
                        presenter.searchUser(uid,"",s.toString(),page,pageSize)
                    }
                }
            }
        })
    }

    /**
     * The adapter keeps this.list itself, so the list is cleared and refilled in place rather than
     * replaced. The adapter and layout manager are only set up on the first result.
     */
    override fun showSearchResult(list: List<LockUserBean>) {
        this.list!!.clear()
        if (adapter == null) {
            adapter=LockUserAdapter(this,this.list!!)
            adapter!!.listener = (object : LockUserAdapter.MoveListener{
                override fun onMove(mobile: String) {
                    showEditDialog(mobile)
                }
            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        }
        this.list!!.addAll(list)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Hiding the progress dialog here ends the move chain, since only showSuccess issues the next
     * moveAdmin call.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    /**
     * The chain ends when count reaches zero or every mac has been handled. For example, with
     * count 3 and three macs, the successes move macList[1], then macList[2], and the third
     * success finishes. With count 0 at the start, count goes negative and only dealCount reaching
     * macList.size ends the chain.
     */
    override fun showSuccess(msg: String) {
        count = count!! - 1
        dealCount++
        if (count==0){
            cancelProgressDialog()
            finish()
            return
        }else if (dealCount == macList.size){
            cancelProgressDialog()
            finish()
            return
        }else{
            cancelProgressDialog()
            showProgressMessage("")
            presenter.moveAdmin(uid,userMobile,adminPwd, macList[dealCount])
        }
    }

    /**
     * An empty password only closes the dialog. Otherwise the first call always targets
     * macList[0], and showSuccess continues from index dealCount.
     */
    fun showEditDialog(mobile: String){
        var alertDialog= AlertDialog.Builder(this,R.style.TransparentDialog).create()
        val contentView =
            LayoutInflater.from(this).inflate(R.layout.layout_dialog_edi_buttoms, null)
        val tvCancle = contentView.findViewById<TextView>(R.id.tv_cancel)
        val tvSure = contentView.findViewById<TextView>(R.id.fl_sure)
        val editText = contentView.findViewById<EditText>(R.id.et_pwd)

        tvCancle.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        tvSure.setOnClickListener(View.OnClickListener {
            var pwd = editText.text.toString()
            if (!Util.isEmpty(pwd)) {
                adminPwd = pwd
                userMobile = mobile
                showProgressMessage("")
                presenter.moveAdmin(uid,mobile,pwd, macList.get(0))
            }
            alertDialog.dismiss()
        })
        alertDialog.setView(contentView)
        alertDialog.show()
    }
}
