/*
 * Supplies a new MangerPresenter2 each time its companion object is invoked.
 */
package com.soltevel.coslock.activity

import com.soltevel.coslock.mvp.presenter.MangerPresenter2

internal class MangerPresenter2Provider {
    companion object : () -> MangerPresenter2 by { MangerPresenter2() }
}
