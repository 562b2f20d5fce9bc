/*
 * Declares a smaller category contract. The Presenter pages categories and parent categories, and
 * the View shows a category list and a build list. Both lists are plain Lists of Category.
 */
package com.soltevel.coslock.mvp.view

import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.base.IPresenter
import com.soltevel.coslock.bean.Category

interface CategoryView2 {

    interface View : IBaseView {

        fun showCategoryList(list: List<Category>)

        fun showBuildList(list: List<Category>)
    }

    interface Presenter : IPresenter<View> {

        fun categoryList(uid: Int, page: Int, pageSize: Int)

        fun parentCategoryList(uid: Int, page: Int, pageSize: Int)
    }
}
