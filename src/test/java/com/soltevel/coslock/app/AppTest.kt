package com.soltevel.coslock.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.Backend
import backend.Relay
import com.luck.picture.lib.utils.DoubleUtils
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.Util
import io.reactivex.plugins.RxJavaPlugins
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the job tests: the program behind the integrity check, with the backend stand-in at
 * Constants.RELEASE_IP (a test port, see pom.xml) and the relay stand-in on the screens' port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PassIntegrityCheck::class], qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {

    companion object {
        val backend: Backend by lazy { Backend(URI(Constants.RELEASE_IP).port, null).start() }
        val relay: Relay by lazy { Relay(8916, "1").start() }

        /**
         * Requests under way: an Rx task that the main thread schedules (a request, on the io
         * scheduler) counts from then until it has run, which is after it has posted its answer.
         */
        private val requestsUnderWay = AtomicInteger().also { count ->
            RxJavaPlugins.setScheduleHandler { task ->
                if (Looper.myLooper() != Looper.getMainLooper()) task
                else {
                    count.incrementAndGet()
                    Runnable { try { task.run() } finally { count.decrementAndGet() } }
                }
            }
        }
    }

    /** A test ends once its requests are answered, so that no answer of its reaches the next test. */
    @After
    fun settle() {
        await { requestsUnderWay.get() == 0 }
    }

    @Before
    fun clearBackend() {
        backend.clear()
    }

    /**
     * Each test starts as a fresh process would: the statics that outlive a test's program (the
     * screens and apps of earlier tests on EventBus's default bus, MyApp's connection state,
     * PictureSelector's 600 ms double-tap guard on a clock each test starts again at 100 ms) hold
     * nothing of earlier tests.
     */
    @Before
    fun freshProcess() {
        forgetScreens()
        MyApp.globalLock = null
        MyApp.connectVersion = 0
        MyApp.isRealConnect = false
        MyApp.isDeviceRemove = false
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -600_000L)
    }

    /**
     * Screens and apps of earlier tests' programs stop listening, also when a late answer of their
     * own registers them again while this test runs (await calls this on every turn).
     */
    private fun forgetScreens() {
        val bus = EventBus.getDefault()
        val field = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (field.get(bus) as Map<*, *>).keys.toList().filter {
            when (it) {
                is Activity -> it.application !== MyApp.instance
                is Fragment -> it.context?.applicationContext !== MyApp.instance
                is MyApp -> it !== MyApp.instance
                else -> false
            }
        }.forEach { bus.unregister(it) }
    }

    /** A user who agreed to the privacy policy and logged in before, as login stores it. */
    fun storeUser(uid: Int = 12) {
        UserPreference.putInt(UserPreference.PRI, 1)
        UserPreference.putInt(UserPreference.USERID, uid)
        UserPreference.putString(UserPreference.TOKEN, "t0k3n")
        UserPreference.putString(UserPreference.DES_KEY, Util.encodeMd5("____$uid"))
    }

    /** Runs the main looper until [done] holds, letting the network threads answer (5 s at most). */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            forgetScreens()
            Screens.idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Waits for a request to [path] and for the main looper to handle its answer: until no request
     * is under way, then runs what they posted (5 s at most, as await).
     */
    fun awaitRequest(path: String): Backend.Request {
        check(await { backend.last(path) != null }) { "no request to $path; got ${backend.requests()}" }
        await { requestsUnderWay.get() == 0 }
        Screens.idle()
        return backend.last(path)!!
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
