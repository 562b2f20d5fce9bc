/*
 * Contract for presenters that bind to and release a view.
 */
package com.soltevel.coslock.base.rxjava

import com.soltevel.coslock.base.IBaseView

/**
 * @Description: Presenter层的接口
 */

interface IPresenter<in V : IBaseView> {

    fun attachView(mRootVIew: V)

    fun detachView()
}
