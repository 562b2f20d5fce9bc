/*
 * Builds the Tool tab. The fragment supplies R.layout.fragment_tool2 as its layout, sets the
 * title, and wires each tile to open an activity through goPage, sometimes with a Bundle.
 * Util.isChinese on the hosting activity decides whether the ID-card tiles or the spacer tiles are
 * shown. getInstance creates the fragment with an empty argument Bundle.
 */
package com.soltevel.coslock.fragment

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.activity.AddLockActivity
import com.soltevel.coslock.activity.BreakfastCheckActivity
import com.soltevel.coslock.activity.CheckHistoryActivity
import com.soltevel.coslock.activity.CheckInActivity
import com.soltevel.coslock.activity.CheckOutActivity
import com.soltevel.coslock.activity.CheckOutCardActivity
import com.soltevel.coslock.activity.IdCardActivity
import com.soltevel.coslock.activity.IdPayActivity
import com.soltevel.coslock.activity.ManageCardActivity
import com.soltevel.coslock.activity.PriceSettingActivity
import com.soltevel.coslock.activity.SecondManagerActivity
import com.soltevel.coslock.activity.StoreHelperActivity
import com.soltevel.coslock.activity.StoreInformationActivity
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.utils.Util

class ToolFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_tool2
    }

    /**
     * Every lookup goes through requireView(), which throws IllegalStateException when the
     * fragment has no view, so this must run only while the view exists.
     */
    override fun initView() {
        exploreView(requireView().findViewById(R.id.naviView))
        requireView().findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.tool)
        requireView().findViewById<FrameLayout>(R.id.fl_add).setOnClickListener { goPage(AddLockActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_admins).setOnClickListener { goPage(SecondManagerActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_read).setOnClickListener { goPage(CheckOutCardActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_store_info).setOnClickListener { goPage(StoreInformationActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_price_set).setOnClickListener { goPage(PriceSettingActivity::class.java) }
        // fl_breakfast and fl_out are fetched as LinearLayout while the other tiles are
        // FrameLayout. The type argument has to match the view class in the layout, or the cast
        // fails at runtime.
        requireView().findViewById<LinearLayout>(R.id.fl_breakfast).setOnClickListener { goPage(BreakfastCheckActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_in).setOnClickListener { goPage(CheckInActivity::class.java) }
        requireView().findViewById<LinearLayout>(R.id.fl_out).setOnClickListener { goPage(CheckOutActivity::class.java) }
        requireView().findViewById<FrameLayout>(R.id.fl_record).setOnClickListener { goPage(CheckHistoryActivity::class.java)}
        requireView().findViewById<FrameLayout>(R.id.fl_statistics).setOnClickListener { goPage(ManageCardActivity::class.java) }

        // ID-card entries are only offered in the Chinese locale
        if (Util.isChinese(requireActivity())){
            // GONE takes the spacer and its divider out of layout entirely, unlike the INVISIBLE
            // used in the else branch.
            requireView().findViewById<FrameLayout>(R.id.fl_space).visibility = View.GONE
            requireView().findViewById<View>(R.id.view_space).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.fl_self).visibility = View.VISIBLE
            // One click asks goPage for StoreHelperActivity and then IdCardActivity, in that
            // order.
            requireView().findViewById<FrameLayout>(R.id.fl_self).setOnClickListener {
                goPage(StoreHelperActivity::class.java)
                goPage(IdCardActivity::class.java)
            }
            requireView().findViewById<View>(R.id.view_id).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fl_id).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.fl_id).setOnClickListener {
                // Passes the int 1 under the key "tool", and any receiver must read that exact key
                // string.
                val bundle = Bundle()
                bundle.putInt("tool", 1)
                goPage(IdPayActivity::class.java, bundle)
            }
        }else{
            requireView().findViewById<FrameLayout>(R.id.fl_id).visibility = View.GONE
            requireView().findViewById<View>(R.id.view_id).visibility = View.GONE
            // INVISIBLE, not GONE, keeps the spacer and its divider taking up space, so
            // neighbouring tiles keep their positions when the ID tiles are removed.
            requireView().findViewById<FrameLayout>(R.id.fl_space).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.view_space).visibility = View.INVISIBLE
            requireView().findViewById<FrameLayout>(R.id.fl_self).visibility = View.GONE
        }
    }

    companion object {
        /**
         * An empty Bundle is attached so arguments is non-null, but nothing in this class reads
         * it.
         */
        fun getInstance(): ToolFragment {
            val fragment = ToolFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
