package com.soltevel.coslock.base.rxjava

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Models compose their requests with ioToMain: the request runs on the io scheduler and the result
 * is delivered on the main thread, where presenters touch the views.
 */
object SchedulerUtils {

    fun <T> ioToMain(): ObservableTransformer<T, T> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
