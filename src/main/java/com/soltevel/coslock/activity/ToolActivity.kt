/*
 * Acts as a tool menu screen: each tile in the layout opens another activity through goPage, and
 * the back icon finishes the screen. Which extra tiles appear depends on Util.isChinese: when it
 * is true the self-service and ID tiles are shown, otherwise they are hidden and an invisible
 * spacer keeps the grid shape. The companion also offers a factory that returns a ToolFragment
 * with an empty argument bundle.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.fragment.ToolFragment
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.fragment_tool2.*

class ToolActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_tool2
    }

    // No intent extras are read for this screen.
    override fun initIntentData(intent: Intent) {

    }

    companion object {
        /**
         * Returns a new ToolFragment carrying an empty arguments Bundle; it does not start this
         * activity.
         */
        fun getInstance(): ToolFragment {
            val fragment = ToolFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView() {

        extendView(naviView)

        iv_back.setOnClickListener {
            finish()
        }

        tv_title.text = resources.getString(R.string.tool)

        fl_add.setOnClickListener {
            goPage(AddLockActivity::class.java)
        }

        fl_admins.setOnClickListener {
            goPage(SecondManagerActivity::class.java)
        }

        fl_read.setOnClickListener {
            goPage(CheckOutCardActivity::class.java)
        }

        fl_store_info.setOnClickListener {
            goPage(StoreInformationActivity::class.java)
        }

        fl_price_set.setOnClickListener {
            goPage(PriceSettingActivity::class.java)
        }

        //早餐核销
        fl_breakfast.setOnClickListener {
            goPage(BreakfastCheckActivity::class.java)
        }

        fl_in.setOnClickListener {
            goPage(CheckInActivity::class.java)
        }

        fl_out.setOnClickListener {
            goPage(CheckOutActivity::class.java)
        }

        fl_record.setOnClickListener {
            goPage(CheckHistoryActivity::class.java)
        }

        fl_statistics.setOnClickListener {
            goPage(ManageCardActivity::class.java)
        }


        if (Util.isChinese(this)) {
            // Chinese locale: the spacer is removed entirely and the self-service and ID tiles
            // take its place.
            fl_space.visibility = View.GONE
            view_space.visibility = View.GONE

            fl_self.visibility = View.VISIBLE
            // One tap starts StoreHelperActivity and then IdCardActivity, in that order.
            fl_self.setOnClickListener {
                goPage(StoreHelperActivity::class.java)
                goPage(IdCardActivity::class.java)
            }

            view_id.visibility = View.VISIBLE
            fl_id.visibility = View.VISIBLE
            fl_id.setOnClickListener {
                var bundle = Bundle()
                // The "tool" key with value 1 is handed to IdPayActivity in the bundle.
                bundle.putInt("tool", 1)
                goPage(IdPayActivity::class.java, bundle)
            }

        } else {
            fl_id.visibility = View.GONE
            view_id.visibility = View.GONE

            // INVISIBLE rather than GONE keeps the spacer's room in the layout while the ID tile
            // and its divider are removed.
            fl_space.visibility = View.INVISIBLE
            view_space.visibility = View.INVISIBLE

            fl_self.visibility = View.GONE
        }

    }

    // Nothing happens on success for this screen.
    override fun showSuccess(msg: String) {

    }

}
