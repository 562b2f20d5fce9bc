package com.soltevel.coslock.base.rxjava

import com.google.gson.JsonParseException
import com.soltevel.coslock.base.IBaseView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.json.JSONException
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import javax.net.ssl.SSLException

/**
 * Base of the presenters. The screen attaches itself with attachView before it asks for data;
 * every request's Disposable goes to addSubscription and is disposed when the screen detaches.
 */
open class BasePresenter<T : IBaseView> : IPresenter<T> {

    var mRootVIew: T? = null
        private set

    private val compositeDisposable = CompositeDisposable()

    override fun attachView(mRootVIew: T) {
        this.mRootVIew = mRootVIew
    }

    /**
     * Some screens attach themselves typed as IBaseView; the screen is the presenter's view all
     * the same.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("attachBaseView")
    fun attachView(mRootVIew: IBaseView?) {
        this.mRootVIew = mRootVIew as T?
    }

    override fun detachView() {
        mRootVIew = null
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
    }

    private val isViewAttached: Boolean
        get() = mRootVIew != null

    fun checkViewAttached() {
        if (!isViewAttached) {
            throw MvpViewNotAttachedException()
        }
    }

    fun addSubscription(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    /**
     * The message to show for a failed request.
     */
    fun throwException(e: Throwable): String {
        return when (e) {
            is SocketTimeoutException -> "网络连接超时，请稍后重试"
            is ConnectException, is UnknownHostException -> "网络连接失败，请检查网络"
            is SSLException -> "安全连接失败"
            is HttpException -> "服务器出错！(" + e.code() + ")"
            is JsonParseException, is JSONException, is ParseException -> "数据解析错误"
            else -> "请求失败：" + (e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Same as throwException(e), for the presenters that write `(it.cause ?: it).throwException()`.
     */
    @JvmName("throwExceptionOf")
    protected fun Throwable.throwException(): String {
        return throwException(this)
    }

    /**
     * The presenters pass the view a String? (a reply's errmsg), which the view's showError(String)
     * does not take. This passes it on; without a message nothing is shown.
     */
    protected fun T.showError(msg: String?) {
        if (msg != null) {
            showError(msg)
        }
    }

    private class MvpViewNotAttachedException :
        RuntimeException("Please call IPresenter.attachView(IBaseView) before requesting data to the IPresenter")
}
