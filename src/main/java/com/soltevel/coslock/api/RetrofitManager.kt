/*
 * Builds a single ApiService for the app from Retrofit over OkHttp, with an RxJava2 call adapter
 * plus string and Gson converters. The lazy service is the only reader of retrofit, which in turn
 * reads okHttpClient, so both getters run once, on first access. Every request first passes a
 * body-level logger, which also watches for the token-expired reply and posts a TokenEvent on
 * EventBus. It then passes a header interceptor that stamps timestamp, platform, device, language
 * and token headers.
 */
package com.soltevel.coslock.api

import android.os.Build

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.bean.TokenEvent
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.AndroidCheckUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.ToStringConverterFactory
import com.soltevel.coslock.utils.Util

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    val service: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        retrofit.create(ApiService::class.java)
    }

    private val retrofit: Retrofit
        get() {
            // Retrofit tries converter factories in order, and Gson accepts any type, so the
            // string converter must come before it to get a chance.
            return Retrofit.Builder()
                .baseUrl(Constants.RELEASE_IP)
                .addConverterFactory(ToStringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
        }

    /**
     * token已过期，是否显示弹窗
     */
    var isFirstShowTokenError = true

    private val okHttpClient: OkHttpClient
        get() {
            //log拦截器
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                LogUtil.i("api", message)
                // Notify once when the server reports an expired token
                if (message == "{\"code\":403,\"msg\":\"Token已过期\"}") {
                    // The flag is read and cleared under a lock so that expired-token replies
                    // logged on several threads post only one event; setting the public flag back
                    // to true re-arms it.
                    val shouldPost = synchronized(RetrofitManager) {
                        val first = isFirstShowTokenError
                        isFirstShowTokenError = false
                        first
                    }
                    if (shouldPost) {
                        EventBus.getDefault().post(TokenEvent("Token已过期,登录失效"))
                    }
                }
            }
            //设置 Debug Log 模式
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            val timeOut = 3000
            // Application interceptors run in the order they are added, so the logger runs before
            // HttpHeaderInterceptor and the logged request does not show the headers added there.
            return OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(timeOut.toLong(), TimeUnit.SECONDS)
                .writeTimeout(timeOut.toLong(), TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(HttpHeaderInterceptor())
                .build()
        }

    class HttpHeaderInterceptor : Interceptor {
        var Timestamp = ""
        override fun intercept(chain: Interceptor.Chain): Response {

            // Observable.just emits synchronously on subscribe, so timestamp holds the current
            // millis before the headers are built.
            var timestamp = ""
            Observable.just(System.currentTimeMillis().toString()).subscribe { t ->
                timestamp = t
            }

            // A stored LANGUAGE of "1", which is also the default when unset, means follow the
            // device locale, mapped through Util.getLocaleLanguage.
            var language = UserPreference.getString(UserPreference.LANGUAGE, "1")
            val token: String = UserPreference.getString(UserPreference.TOKEN, "")!!
            if (language == "1") {
                var locale = MyApp.instance!!.applicationContext.resources.getConfiguration().locale
                LogUtil.i("api", "------------------------${locale.displayCountry}")
                language = Util.getLocaleLanguage(locale)
            }
            LogUtil.i("api", "$language----$timestamp" + " --- " + AndroidCheckUtils.timestap)

            // The original request is immutable, so the headers go on a rebuilt copy; addHeader
            // appends rather than replacing any header of the same name.
            val request = chain.request()
                .newBuilder()
                .addHeader("Authorization", timestamp)//时间戳
                .addHeader("time", AndroidCheckUtils.timestap)//时间戳
                .addHeader("PLATFORM", "android")//android
                .addHeader("DEVICE", Build.DEVICE)//手机
                .addHeader("language", language)
                .addHeader("CLIENT", "APP")//app
                .addHeader("token", token)
                .build()
            return chain.proceed(request)
        }
    }
}
