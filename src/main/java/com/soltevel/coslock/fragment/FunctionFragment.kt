/*
 * Shows a grid of function items inside a BluetoothActivity and sends taps back to that activity.
 * On view setup and on each resume it calls the activity's getItem. The activity hands item lists
 * in through setItem. The first setItem call builds the adapter and the grid, and later calls only
 * refresh it. The host must be a BluetoothActivity, or the casts throw ClassCastException.
 */
package com.soltevel.coslock.fragment

import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.activity.BluetoothActivity
import com.soltevel.coslock.adapter.ItemAdapter
import com.soltevel.coslock.base.BaseFragment
import com.soltevel.coslock.bean.ItemBean
import com.soltevel.coslock.utils.LogUtil

import java.util.ArrayList

class FunctionFragment: BaseFragment() {

    companion object {
        /**
         * Arguments is set to an empty Bundle, so no parameters are passed in.
         */
        fun getInstance(): FunctionFragment {
            return FunctionFragment().apply {
                arguments = Bundle()
            }
        }
    }
    var adapter: ItemAdapter? = null

    override fun initView() {
        (requireActivity() as BluetoothActivity).getItem()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as BluetoothActivity).getItem()
        LogUtil.i("api", "${"-----"+requireActivity().resources.displayMetrics.density+"----"}")
    }

    /**
     * Only the first call uses itemList; later calls ignore it and just call notifyDataSetChanged.
     */
    fun setItem(itemList: ArrayList<ItemBean>){
        if (adapter==null){
            adapter = ItemAdapter(this.requireActivity(), itemList)
            // view!! requires the fragment's view to exist, so this must run between view creation
            // and destruction.
            view!!.findViewById<RecyclerView>(R.id.rv_item)!!.adapter = adapter
            view!!.findViewById<RecyclerView>(R.id.rv_item)!!.layoutManager = GridLayoutManager(this.requireActivity(),3, GridLayoutManager.VERTICAL, false)
            // Each tap forwards the item's type code unchanged to the activity's dealAct.
            adapter!!.setListener(object : ItemAdapter.ItemClickListener{
                override fun onClick(type: Int) {
                    (requireActivity() as BluetoothActivity).dealAct(type)
                }
            })
        }else{
            adapter?.notifyDataSetChanged()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_function
    }
}
