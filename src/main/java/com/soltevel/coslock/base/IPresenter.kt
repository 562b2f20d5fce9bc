/*
 * Presenter contract; V is contravariant, so a presenter for a broader view type also serves
 * subtypes.
 */
package com.soltevel.coslock.base

interface IPresenter<in V: IBaseView> {

    fun attachView(mRootVIew: V)

    fun detachView()
}
