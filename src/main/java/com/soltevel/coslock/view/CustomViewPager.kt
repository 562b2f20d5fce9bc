/*
 * ViewPager whose swiping can be turned off; when disabled both touch hooks return false, so
 * touches are neither intercepted from children nor consumed by the pager.
 */
package com.soltevel.coslock.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * 可禁止ViewPager左右滑动
 */
class CustomViewPager : ViewPager {


    private var isPagingEnabled = true //默认开启

    /**
     * A null context throws NullPointerException at construction.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)


    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return this.isPagingEnabled && super.onTouchEvent(event)
    }

    fun setPagingEnabled(b: Boolean) {
        this.isPagingEnabled = b
    }

}
