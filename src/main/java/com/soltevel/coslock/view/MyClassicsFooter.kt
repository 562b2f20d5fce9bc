/*
 * SmartRefresh ClassicsFooter that swaps each state label for a string resource from the app.
 */
package com.soltevel.coslock.view

import android.content.Context

import com.soltevel.coslock.R
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

class MyClassicsFooter(var mContext: Context) : ClassicsFooter(mContext){

    /**
     * Runs after the superclass constructor, so these strings replace the library's own label
     * texts set there.
     */
    init {
        mTextFinish = context.getString(R.string.load_suc)
        mTextPulling = context.getString(R.string.up_get_more)
        mTextRelease = context.getString(R.string.release_to_load)
        mTextLoading = context.getString(R.string.loading)
        mTextRefreshing = context.getString(R.string.my_upload_now)
        mTextFailed = context.getString(R.string.my_upload_fail)
        mTextNothing = context.getString(R.string.no_more_data)

    }
}
