/*
 * Creates or renames a group from a name typed by the user. The intent gives the parent id, the
 * category id and a "way" mode that picks the title and button style. On confirm the name is
 * checked for emptiness and for a length of 2 to 10 characters. It is then sent through the
 * category presenter, and the screen closes when the presenter reports success.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.RoomBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CategoryPresenter
import com.soltevel.coslock.mvp.view.CategoryView
import com.soltevel.coslock.utils.Util

class AddGroupActivity : BaseActivity(), CategoryView.View {
    val presenter by lazy { CategoryPresenter() }
    var room_category_id: Int? = 0
    var room_id: Int? = 0
    /**
     * Declared, but not read by this activity.
     */
    private var manage_id: Int? = -1
    private var parentId: Int? = 0
    var floor_id = 0
    var uid = 0
    var type: String? = ""
    /**
     * Selects the request on confirm: 2 calls addRoom, any other value calls addRoomCategory.
     */
    private var type_update = 0
    var oName: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_group
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        val navi = findViewById<View>(R.id.naviView)
        extendView(navi)
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // Intent extras are read here rather than in initIntentData; missing int extras default to
        // 0.
        parentId = intent.getIntExtra("parent", 0)
        room_category_id = intent.getIntExtra("id", 0)
        type = intent.getStringExtra("way")
        // Only "insert" and "update" change the title and button background; any other value, or
        // none, leaves the layout's defaults.
        if (type == "insert") {
            findViewById<TextView>(R.id.tv_tittle)!!.text = getString(R.string.insert_group)
            findViewById<TextView>(R.id.tv_sure)!!
                .setBackgroundResource(R.drawable.shpe_corner_gradient_blue)
        } else if (type == "update") {
            findViewById<TextView>(R.id.tv_tittle)!!.text = getString(R.string.update_group)
            findViewById<TextView>(R.id.tv_sure)!!
                .setBackgroundResource(R.drawable.shape_red_to_pink)
        }
        findViewById<RelativeLayout>(R.id.rl_back)
            .setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val name = findViewById<EditText>(R.id.et_group_name).text.toString()
            if (Util.isEmpty(name)) {
                Toast.makeText(
                    this,
                    getString(R.string.plz_input_name), Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // The keyboard is hidden once a non-empty name is entered, before the length check.
            closeKeyBord(findViewById<EditText>(R.id.et_group_name)!!, this)
            // Accepts 2 to 10 characters, so "AB" passes and an 11-character name is rejected.
            if (name.length < 2 || name.length >= 11) {
                Toast.makeText(
                    this,
                    getString(R.string.word_ctrl_in_2_10), Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Without a stored user id the tap does nothing and shows no message.
            if (uid == 0) return@setOnClickListener
            when (type_update) {
                2 -> {
                    // Sends room_id and floor_id from fields that keep their defaults, 0, unless
                    // set elsewhere.
                    presenter.addRoom(uid, name, room_id!!, floor_id, 0, 0, 0)
                }
                else -> {
                    // Sends the category id and parent id taken from the intent.
                    presenter.addRoomCategory(uid, room_category_id!!, name, parentId!!)
                }
            }
        }
    }


    override fun showCategoryList(list: List<Category>) {
        TODO("Not yet implemented")
    }

    override fun showRoomList(list: BaseList<RoomBean>) {
        TODO("Not yet implemented")
    }

    override fun showRoom(room: RoomBean) {
        TODO("Not yet implemented")
    }

    /**
     * Either add request finishing successfully closes the screen.
     */
    override fun addSuccess() {
        finish()
    }

    override fun deleteSuccess() {
        TODO("Not yet implemented")
    }

    /**
     * Shows the error but keeps the screen open, so the user can edit the name and try again.
     */
    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        finish()
    }

}
