/*
 * Lets the user hand admin rights for one lock, identified by the "mac_id" extra, to another user.
 * Typing in et_mobile triggers a user search, and each result replaces the rows shown in a
 * LockUserAdapter. Tapping a row's move action opens a password dialog. Non-empty input calls
 * moveAdmin with the current uid, that row's mobile and mac_id. On success the BLE connection is
 * dropped when Bluetooth is enabled, and MainActivity opens.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LockUserAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.LockUserBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MoveAdminPresenter
import com.soltevel.coslock.mvp.view.MoveAdminView
import com.soltevel.coslock.utils.PhoneUtil
import com.soltevel.coslock.utils.Util
import com.clj.fastble.BleManager
import kotlinx.android.synthetic.main.activity_move_lock_admian.*

class MoveLockAdminActivity : BaseActivity(), MoveAdminView.View {
    // The "mac_id" extra must be present before a transfer is confirmed, because showEditDialog
    // passes mac_id with !!.
    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
    }

    val presenter: MoveAdminPresenter by lazy {
        MoveAdminPresenter()
    }
    var adapter: LockUserAdapter? = null
    var list: MutableList<LockUserBean> = arrayListOf()
    var mac_id: String? = ""
    var uid: Int = 0
    // Sent with every search and never changed here, so each search asks for page 1 with 15
    // entries.
    var page = 1
    var pageSize = 15

    override fun initView() {
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.tran_admin)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        rl_back.setOnClickListener {
            finish()
        }
        extendView(naviView)

        et_mobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            // A search runs on every keystroke. Text accepted by PhoneUtil.isPhone or isMail goes
            // in the second argument, and other text accepted by Util.isOnNum goes in the third.
            // The phone/mail check runs first, so text passing both checks uses the second
            // argument. Text passing neither starts no search and keeps the previous rows.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (PhoneUtil.isPhone(s.toString()) || PhoneUtil.isMail(s.toString())) {
                        presenter.searchUser(uid, s.toString(), "", page, pageSize)
                    } else if (Util.isOnNum(s.toString())) {
                        presenter.searchUser(uid, "", s.toString(), page, pageSize)
                    }
                }
            }
        })

    }

    // The adapter is built on the first result and keeps a reference to this.list. The list is
    // therefore cleared and refilled in place rather than reassigned. An empty result leaves no
    // rows.
    override fun showSearchResult(list: List<LockUserBean>) {
        this.list.clear()
        if (adapter == null) {
            adapter = LockUserAdapter(this, this.list)
            // Each row's move action passes that user's mobile into the password dialog.
            adapter!!.listener = (object : LockUserAdapter.MoveListener {
                override fun onMove(mobile: String) {
                    showEditDialog(mobile)
                }
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        this.list.addAll(list)
        adapter!!.notifyDataSetChanged()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        // Adds a short toast of msg on top of BaseActivity's own handling.
        var toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuccess(msg: String) {
        // Disconnects through MyApp only when Bluetooth is enabled, then opens MainActivity.
        if (BleManager.getInstance().isBlueEnable) {
            MyApp.getInstance()!!.disConnectBle()
        }
        goPage(MainActivity::class.java)
    }

    // Empty input only closes the dialog without any request. Otherwise the dialog closes right
    // after moveAdmin is sent, and the outcome arrives later through showSuccess or showError.
    fun showEditDialog(mobile: String) {
        val alert = AlertDialog.Builder(this, R.style.TransparentDialog).create()
        val inflate = LayoutInflater.from(this).inflate(R.layout.layout_dialog_edi_buttoms, null)
        val tv_cancel = inflate.findViewById<TextView>(2131231041)
        val fl_sure = inflate.findViewById<TextView>(R.id.fl_sure)
        val pwd = inflate.findViewById<EditText>(R.id.pwd)
        tv_cancel.setOnClickListener {
            alert.dismiss()
        }
        fl_sure.setOnClickListener {
            val inputString = pwd.text.toString()
            if (!Util.isEmpty(inputString)) {
                presenter.moveAdmin(uid, mobile, inputString, mac_id!!)
            }
            alert.dismiss()
        }
        alert.setView(inflate)
        alert.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_move_lock_admian
    }
}
