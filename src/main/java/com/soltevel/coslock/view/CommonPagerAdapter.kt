/*
 * Feeds a list of fragments to a ViewPager through FragmentPagerAdapter, with optional tab titles
 * matched by position.
 */
package com.soltevel.coslock.view

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CommonPagerAdapter(private val fragmentManager: FragmentManager, var fragmentList: List<Fragment>?) :
    FragmentPagerAdapter(fragmentManager) {

    var titleList:Array<String> = arrayOf()

    override fun getItem(position: Int): Fragment {
        // A null list would throw here, but getCount then reports 0, so the pager requests no
        // items.
        return fragmentList!![position]
    }

    override fun getCount(): Int {
        var size = 0

        if (fragmentList != null && fragmentList!!.size>0) {
            size = fragmentList!!.size
        }
        return size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // With 3 fragments and 2 titles, page 2 falls back to the superclass title, which is null
        // by default.
        return if (titleList.isNotEmpty() && position < titleList.size) titleList[position] else super.getPageTitle(position)
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
    }
}
