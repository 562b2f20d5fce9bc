/*
 * Supplies a new MangerPresenter2 each time this private function object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.MangerPresenter2

private object MangerPresenter2Factory : () -> MangerPresenter2 {
    override fun invoke() = MangerPresenter2()
}
