/*
 * Provides a common base for the app's screens, covering window setup, sizing, locale, navigation,
 * loading indicators and a set of prompt and sync-choice dialogs. onCreate runs in a fixed order:
 * it checks the runtime environment, registers the activity with MyApp, sets the content from
 * getLayoutId, passes the launch Intent to initIntentData, builds the loading dialog and finally
 * calls initView. onResume reapplies the saved language, and several lifecycle hooks and
 * getResources feed the current screen size into AutoSize so density scales from the design width.
 * The sync dialogs store the chosen mode in syncWay and then call the registered SyncListener,
 * which reads that value. showError and lastLogin handle server-reported errors and forced logout
 * through BaseErrorPresenter.
 */
package com.soltevel.coslock.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Debug
import android.os.Process
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.PswdLoginActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.AndroidCheckUtils
import com.soltevel.coslock.utils.AndroidSizeUtil
import com.soltevel.coslock.utils.ApplySigningUtils
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.gyf.barlibrary.ImmersionBar
import java.util.Locale
import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.internal.CustomAdapt
import me.jessyan.autosize.utils.ScreenUtils

/**
 * The CustomAdapt overrides further down make AutoSize scale this activity by width.
 * BaseErrorView.View lets mPresenter report back through showError and lastLogin.
 */
abstract class BaseActivity : AppCompatActivity(), BaseErrorView.View, CustomAdapt {
    var hintContnet: TextView? = null
    var loadImage: ImageView? = null
    private var progressDialog: ProgressDialog? = null
    private var progressView: View? = null
    /**
     * Created on first use. showError attaches this activity to it before every upload.
     */
    val mPresenter: BaseErrorPresenter by lazy {
        BaseErrorPresenter()
    }

    /**
     * Resizes a placeholder view to the status bar height. initState sets
     * fitsSystemWindows(false), so content is drawn under the status bar, and a view sized this
     * way keeps the layout below it. The view must already have LayoutParams.
     */
    fun extendView(naviView: View) {
        val layoutParams: ViewGroup.LayoutParams = naviView.getLayoutParams()
        layoutParams.height = AndroidSizeUtil.getStatusBarHeight(this)
        LogUtil.i(
            "window",
            "height = " + AndroidSizeUtil.getStatusBarHeight(this)
        )
        naviView.setLayoutParams(layoutParams)
    }

    abstract fun getLayoutId(): Int

    abstract fun initIntentData(intent: Intent)

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Runs before anything is registered or inflated, so a failed check ends the process
        // before any screen setup happens.
        checkRunOnSys()
        MyApp.instance!!.activityCollection.add(this)
        initState()
        setContentView(getLayoutId())

        val intent = intent
        if (null != intent) {
            initIntentData(intent)
        }
        initProgressDialog()
        MyApp.instance!!.addActivity(this)
        initView()
    }

    /**
     * lateinit with no default value: setSyncListener must be called before any option in
     * showSyncDialog or showFaceSyncDialog is chosen. Otherwise reading the field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var syncListener: SyncListener
    fun setSyncListener(syncListener: SyncListener) { this.syncListener = syncListener }
    /**
     * Called after syncWay has been set, so the implementation reads syncWay to learn which option
     * was picked.
     */
    interface SyncListener{
        fun onChoose()
    }

    /**
     * Holds one of the SYNC_BY_BLE, SYNC_BY_GATEWAY, SYNC_DELAY or SYNC_DELAY_OPEN constants after
     * a choice, and 0 before any choice.
     */
    var syncWay = 0

    private fun initState() {
        // Gives dark status bar icons with no extra status bar alpha. Because fitsSystemWindows is
        // false, layouts need extendView or their own padding to clear the status bar.
        ImmersionBar.with(this)
            .statusBarDarkFont(true, 0f)
            .fitsSystemWindows(false)
            .keyboardEnable(false)
            .fullScreen(false)
            .init()
    }

    // 不需要返回值
    protected fun goPage(clazz: Class<*>, bundle: Bundle) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    // 需要获取返回值
    protected fun goPageForResult(clazz: Class<*>, bundle: Bundle, requestCode: Int) {
        val intent = Intent(this, clazz)
        intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    fun goPage(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        startActivity(intent)
    }

    fun openKeyBord(mEditText: EditText, mContext: Context) {
        val imm = mContext
            .getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // showSoftInput alone may be ignored if the field has no focus yet, so toggleSoftInput is
        // called as well.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    fun closeKeyBord(mEditText: EditText, mContext: Context) {
        val imm = mContext
            .getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
    }

    fun setIndicatorWidth(tabLayout: TabLayout, margin: Int) {
        // Posted so that it runs after the TabLayout has laid out its tabs. Before that, the
        // container may hold no children or the text views may have width 0.
        tabLayout.post {
            try {
                val mTabStrip =
                    tabLayout.javaClass.getDeclaredField("slidingTabIndicator")
                mTabStrip.isAccessible = true
                val mTabsContainer = mTabStrip[tabLayout] as LinearLayout
                for (i in 0 until mTabsContainer.childCount) {
                    val tabView: View = mTabsContainer.getChildAt(i)
                    val mTextViewField = tabView.javaClass.getDeclaredField("textView")
                    mTextViewField.isAccessible = true
                    val mTextView = mTextViewField[tabView] as TextView
                    tabView.setPadding(0, 0, 0, 0)
                    //获取文字宽度
                    var width = mTextView.width
                    if (width == 0) {
                        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the text's
                        // natural width even before layout.
                        mTextView.measure(0, 0)
                        width = mTextView.measuredWidth
                    }
                    // 设置tab左右间距
                    val params = tabView.layoutParams as LinearLayout.LayoutParams
                    // Each tab becomes exactly as wide as its text, plus margin on each side. For
                    // example, text 48px wide with margin 20 gives a tab 48px wide that takes 88px
                    // in the strip.
                    params.width = width
                    params.leftMargin = margin
                    params.rightMargin = margin
                    tabView.layoutParams = params
                    tabView.invalidate()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * open, so a subclass that overrides this must still set progressDialog, progressView and
     * loadImage. The show methods dereference them with !!.
     */
    open fun initProgressDialog() {
        // Inflated once per activity and reused by every show call.
        progressView = LayoutInflater.from(this).inflate(R.layout.custom_loading, null)
        loadImage = progressView!!.findViewById(R.id.loading_iv)
        progressDialog = ProgressDialog(this, R.style.TransparentDialog)
        // setCancelable(false) blocks both outside touches and the default back handling. The key
        // listener below then restores back-to-dismiss on key down only. Returning false leaves
        // the event unconsumed.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setOnKeyListener { _, keyCode, event ->
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (KeyEvent.ACTION_DOWN == event.action) {
                    progressDialog!!.dismiss()
                }
            }
            false
        }
    }

    open fun showProgressMessage(prohint: String) {
        // setContentView comes after show because ProgressDialog builds its own layout when first
        // shown. Setting the content afterwards replaces that layout with the custom loading view.
        progressDialog!!.show()
        progressDialog!!.setContentView(progressView!!)
        // Restarts loading the animated GIF into loadImage on every call, so the animation plays
        // whenever the dialog reappears.
        val mGlide = Glide.with(this).asGif().load(R.drawable.loading)
        mGlide.into(loadImage!!)
    }

    open fun showProgressDialog(conent: String) {
        // Same steps as showProgressMessage. The text argument is not placed into the view.
        progressDialog!!.show()
        progressDialog!!.setContentView(progressView!!)
        val mGlide = Glide.with(this).asGif().load(R.drawable.loading)
        mGlide.into(loadImage!!)
    }

    open fun cancelProgressDialog() {
        // Safe to call before initProgressDialog has run and when nothing is showing. The sync and
        // error dialogs rely on this to clear any spinner first.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Undoes the MyApp.addActivity registration made in onCreate.
        MyApp.instance!!.removeActivity(this)
    }

    fun finishAllActivity() {
        MyApp.instance!!.finishAllActivity()
    }

    fun showBleWorngDialog(isFinish: Boolean) {
        // The loading dialog is closed first so the two dialogs do not stack.
        cancelProgressDialog()
        val mDialog = AlertDialog.Builder(this, R.style.TransparentDialog)
            .create()
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_layout_fail, null
        )
        val fl_sure = view.findViewById<TextView>(R.id.fl_sure)
        fl_sure.setOnClickListener {
            mDialog.dismiss()
            // When isFinish is true, confirming also closes the current screen. When false, only
            // the dialog closes.
            if (isFinish) {
                finish()
            }
        }
        mDialog.setView(view)
        mDialog.show()
    }

    fun showBleWorngDialog2(isFinish: Boolean) {
        cancelProgressDialog()
        val mDialog = AlertDialog.Builder(this, R.style.TransparentDialog)
            .create()
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_layout_fail2, null
        )
        val fl_sure = view.findViewById<TextView>(R.id.fl_sure)
        fl_sure.setOnClickListener {
            mDialog.dismiss()
            if (isFinish) {
                finish()
            }
        }
        mDialog.setView(view)
        mDialog.show()
    }

    /**
     * Makes lastLogin act only once per activity instance, even if several failing requests report
     * it.
     */
    var isFistLogOut = true

    /**
     * Both the close control and the confirm control only dismiss the dialog. No retry action is
     * attached here.
     */
    open fun showRemoteDialog() {
        val mDialog = AlertDialog.Builder(this, R.style.TransparentDialog)
            .create()
        val view =
            LayoutInflater.from(this).inflate(R.layout.dialog_layout_retry, null)
        val fl_sure = view.findViewById<TextView>(R.id.fl_sure)
        val dialogClose = view.findViewById<TextView>(R.id.dialog_close)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val content = view.findViewById<TextView>(R.id.tv_content)
        tvTitle.setText(getString(R.string.remote_fail_title))
        content.setText(getString(R.string.remote_fail_hint))
        dialogClose.setOnClickListener { mDialog.dismiss() }
        fl_sure.setOnClickListener { mDialog.dismiss() }
        mDialog.setView(view)
        mDialog.show()
    }

    override fun showError(msg: String) {
        LogUtil.i("api", "base~~~~~~~~")
        // Reattached on every call, so the presenter always points at the activity that received
        // the error.
        mPresenter.attachView(this)

        val userId = UserPreference.getInt(UserPreference.USERID, 0)
        val des = UserPreference.getString(UserPreference.DES_KEY, "")

        // The error is uploaded only when a non-empty value is stored under DES_KEY. The user id
        // falls back to 0 when none is saved.
        if (!Util.isEmpty(des!!)) {
            mPresenter.upLoad(userId, msg)
        }

    }

    override fun lastLogin() {
        if (isFistLogOut) {
            isFistLogOut = false
            val toast =
                Toast.makeText(
                    this@BaseActivity,
                    getString(R.string.log_in_other_device),
                    Toast.LENGTH_SHORT
                )
            toast.show()
            // The order matters: preferences are cleared before any screen closes, and the login
            // screen is started from this activity's context after finishAllActivity. finish()
            // does not destroy the context immediately, so the start still works.
            UserPreference.deleteSharePreferences()
            finishAllActivity()

            goPage(PswdLoginActivity::class.java)
        }
    }

    /**
     * Instance constants for the syncType argument. Only SYNC_DELETE changes the dialog text; any
     * other value keeps the add wording from the layout.
     */
    val SYNC_ADD = 1
    val SYNC_DELETE = 2

    /**
     * 选择下发方式
     */
    fun showSyncDialog(syncType: Int, isGate: Int, isAccessControl: Int, isOnLine: Int) {
        // When both access control and online status are 1, no dialog is shown. The mode is set
        // straight to SYNC_DELAY and the listener fires at once.
        if (isAccessControl == 1 && isOnLine == 1) {
            syncWay = SYNC_DELAY
            syncListener.onChoose()
            return
        }

        val mDialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog)
            .create()
        val view = LayoutInflater.from(this).inflate(
            R.layout.layout_dialog_sync, null
        )
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvBle = view.findViewById<TextView>(R.id.tv_ble)
        val tvOpen = view.findViewById<TextView>(R.id.tv_open)
        val tvWifi = view.findViewById<TextView>(R.id.tv_wifi)
        val tvGateway = view.findViewById<TextView>(R.id.tv_gateway)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

        if (syncType == SYNC_DELETE) {
            tvTitle.setText(getString(R.string.choose_delete_type))
            tvBle.setText(getString(R.string.delete_by_ble))
            tvGateway.setText(getString(R.string.delete_by_gateway))
            tvOpen.setText(getString(R.string.delete_by_open))
            tvWifi.setText(getString(R.string.delete_by_wifi))
        }


        // Hides options the device cannot use. isGate 0 removes the gateway option, and access
        // control 1 with online 0 removes the Wi-Fi option. The delayed-open option is hidden only
        // when the local class name, relative to the package, equals activity.HandActivity.
        if (isGate == 0) {
            tvGateway.visibility = View.GONE
        }

        if (isAccessControl == 1 && isOnLine == 0) {
            tvWifi.visibility = View.GONE
        }

        if (this.localClassName == "activity.HandActivity") {
            tvOpen.visibility = View.GONE
        }

        // Each option writes syncWay before calling onChoose, so the listener sees the new value.
        // Cancel leaves syncWay and the listener untouched.
        tvBle.setOnClickListener {
            syncWay = SYNC_BY_BLE
            syncListener.onChoose()
            mDialog.dismiss()
        }
        tvGateway.setOnClickListener {
            syncWay = SYNC_BY_GATEWAY
            syncListener.onChoose()
            mDialog.dismiss()
        }

        tvOpen.setOnClickListener {
            syncWay = SYNC_DELAY_OPEN
            syncListener.onChoose()
            mDialog.dismiss()
        }
        tvWifi.setOnClickListener {
            syncWay = SYNC_DELAY
            syncListener.onChoose()
            mDialog.dismiss()
        }

        tvCancel.setOnClickListener { mDialog.dismiss() }

        mDialog.setView(view)
        val window = mDialog.window
        val lp = window!!.attributes

        // The window attributes make the dialog sit at the bottom and span the full screen width
        // in pixels.
        lp.gravity = Gravity.BOTTOM
        lp.width = ScreenUtils.getScreenSize(this)[0]
        mDialog.window!!.attributes = lp
        mDialog.show()
    }

    /**
     * Differs from showSyncDialog: it has no delayed-open option and no automatic path. isDelete
     * switches the labels to fixed delete wording instead of string resources.
     */
    fun showFaceSyncDialog(isGate: Int, isDelete: Boolean) {
        val mDialog = AlertDialog.Builder(this, R.style.TransparentBottomDialog)
            .create()
        val view = LayoutInflater.from(this).inflate(
            R.layout.layout_dialog_face_sync, null
        )
        val tvBle = view.findViewById<TextView>(R.id.tv_ble)

        val tvWifi = view.findViewById<TextView>(R.id.tv_wifi)
        val tvGateway = view.findViewById<TextView>(R.id.tv_gateway)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)


        if (isDelete) {
            tvTitle.setText("选择删除方式")
            tvBle.setText("通过蓝牙删除")
            tvWifi.setText("通过wifi删除")
            tvGateway.setText("通过蓝牙网关删除")
        }

        if (isGate == 0) {
            tvGateway.visibility = View.GONE
        }

        tvBle.setOnClickListener {
            syncWay = SYNC_BY_BLE
            syncListener.onChoose()
            mDialog.dismiss()
        }
        tvGateway.setOnClickListener {
            syncWay = SYNC_BY_GATEWAY
            syncListener.onChoose()
            mDialog.dismiss()
        }

        tvWifi.setOnClickListener {
            syncWay = SYNC_DELAY
            syncListener.onChoose()
            mDialog.dismiss()
        }

        tvCancel.setOnClickListener { mDialog.dismiss() }

        mDialog.setView(view)
        val window = mDialog.window
        val lp = window!!.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ScreenUtils.getScreenSize(this)[0]
        mDialog.window!!.attributes = lp

        mDialog.show()
    }

    /**
     * Runs two independent checks. First, the string returned by ApplySigningUtils for the package
     * is compared with a fixed value; empty or different fails. Second, an attached debugger or
     * either AndroidCheckUtils result fails. runOnBadSys ends the process, so the second check is
     * never reached after a first failure.
     */
    open fun checkRunOnSys() {
        val digest = ApplySigningUtils.getRawSignatureStr(
            this@BaseActivity,
            "com.soltevel.coslock"
        )
        if (Util.isEmpty(digest)
            || digest != "22f76ac63919e1fab1ae0d583e2466ea"
        ) {
            runOnBadSys()
        }

        if (Debug.isDebuggerConnected()
            || AndroidCheckUtils.isDeviceRooted()
            || AndroidCheckUtils.isFeatures()
        ) {
            runOnBadSys()
        }
    }

    private fun runOnBadSys() {
        val toast = Toast.makeText(this, "软件运行环境异常", Toast.LENGTH_SHORT)
        toast.show()
        // Kills the process and then calls System.exit(1). Execution does not return to onCreate,
        // and the toast may not stay visible.
        Process.killProcess(Process.myPid()) //把软件结束掉
        System.exit(1)
    }

    /**
     * The callback runs after the prompt is dismissed, typically to go on with the action the
     * prompt preceded.
     */
    interface PermissonGetter {
        fun onGet()
    }

    fun showLocDialog(
        getter: PermissonGetter
    ) {
        val mDialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_loc_hint, null
        )

        val tvConfirm = view.findViewById<TextView>(R.id.dialog_close)
        tvConfirm.setOnClickListener {
            mDialog.dismiss()
            getter.onGet()
        }

        mDialog.setContentView(view)
        mDialog.show()
    }


    /**
     * Uses the same layout as showLocDialog but replaces its content text with a fixed message.
     */
    fun showLocDialog2(
        getter: PermissonGetter
    ) {
        val mDialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_loc_hint, null
        )
        val tvConfirm = view.findViewById<TextView>(R.id.dialog_close)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        tvContent.setText("外星锁需要定位权限获取当前wifi名称，拒绝后请手动填写")
        tvConfirm.setOnClickListener {
            mDialog.dismiss()
            getter.onGet()
        }
        mDialog.setContentView(view)
        mDialog.show()
    }

    /**
     * Values stored in syncWay.
     */
    companion object {
        val SYNC_BY_BLE = 1
        val SYNC_BY_GATEWAY = 2
        val SYNC_DELAY = 3//延时下发
        val SYNC_DELAY_OPEN = 4//延时下发 开锁成功的情况下进行下发
    }


    /**
     * Each of these prompts has a single confirm control, which dismisses the dialog and then
     * calls getter.onGet. The prompts differ only in the layout inflated.
     */
    fun showCarDialog(
        getter: PermissonGetter
    ) {
        val mDialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_car_hint, null
        )

        val tvConfirm = view.findViewById<TextView>(R.id.dialog_close)
        tvConfirm.setOnClickListener {
            mDialog.dismiss()
            getter.onGet()
        }

        mDialog.setContentView(view)
        mDialog.show()
    }

    fun showCarDialog2(
        getter: PermissonGetter
    ) {
        val mDialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_car_hint2, null
        )

        val tvConfirm = view.findViewById<TextView>(R.id.dialog_close)
        tvConfirm.setOnClickListener {
            mDialog.dismiss()
            getter.onGet()
        }

        mDialog.setContentView(view)
        mDialog.show()
    }

    fun showSavDialog(
        getter: PermissonGetter
    ) {
        val mDialog = Dialog(this, R.style.TransparentDialog)
        val view = LayoutInflater.from(this).inflate(
            R.layout.dialog_sav_hint, null
        )

        val tvConfirm = view.findViewById<TextView>(R.id.dialog_close)
        tvConfirm.setOnClickListener {
            mDialog.dismiss()
            getter.onGet()
        }

        mDialog.setContentView(view)
        mDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // The stored tag is matched against a fixed list, and at most one branch can match. An
        // empty or unlisted value leaves the current locale unchanged. The language is reapplied
        // on each resume, so a change made on another screen shows up here too.
        var strLanguage = UserPreference.getString(UserPreference.LANGUAGE, "")
        if ("zh-CN" == strLanguage) {
            setLocale(Locale.SIMPLIFIED_CHINESE);
        }
        if ("en" == strLanguage) {
            setLocale(Locale.ENGLISH);
        }

        if ("ja" == strLanguage) {
            setLocale(Locale.JAPANESE);
        }

        if ("de" == strLanguage) {
            setLocale(Locale.GERMAN);
        }
        if ("ru-RU" == strLanguage) {
            setLocale(Locale("ru", "RU"))
        }
        if ("es" == strLanguage) {
            setLocale(Locale("es"))
        }
        if ("fr" == strLanguage) {
            setLocale(Locale.FRENCH)
        }
        if ("th" == strLanguage) {
            setLocale(Locale("th"))
        }
        if ("pt" == strLanguage) {
            setLocale(Locale("pt"))
        }
        if ("ko" == strLanguage) {
            setLocale(Locale.KOREAN)
        }
        if ("vi" == strLanguage) {
            setLocale(Locale("vi"))
        }

        if ("it" == strLanguage) {
            setLocale(Locale.ITALIAN)
        }

        if ("ms" == strLanguage) {
            setLocale(Locale("ms"))
        }
        if ("ar" == strLanguage) {
            setLocale(Locale("ar"))
        }

        // Resizing is reapplied last, because updateConfiguration in setLocale rewrites the
        // display metrics that AutoSize adjusts.
        setScreenWidthHeight()
        AutoSize.autoConvertDensityOfCustomAdapt(this, this)
    }

    fun setLocale(locale: Locale) {
        val dm = resources.displayMetrics
        val configuration: Configuration = resources.getConfiguration()
        // Skips updateConfiguration when the locale already matches. This avoids resetting
        // resources on every resume.
        if (configuration.locale != locale) {
            configuration.locale = locale
            resources.updateConfiguration(configuration, dm)
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            // keep the requested ui mode while taking the rest from the current resources
            val uiMode = overrideConfiguration.uiMode
            // The incoming configuration is replaced with the current resources' configuration
            // except for uiMode. The requested night or day mode survives, but any other override,
            // such as a locale or font scale from the framework, is dropped.
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun isBaseOnWidth(): Boolean {
        return true
    }

    override fun getSizeInDp(): Float {
        // Together with isBaseOnWidth, density is the screen width divided by the design width.
        // For example, 1080px across a 360dp design gives a density of 3.
        return AutoSizeConfig.getInstance().getDesignWidthInDp().toFloat()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setScreenWidthHeight()
        AutoSize.autoConvertDensityOfCustomAdapt(this, this)
    }

    override fun onRestart() {
        super.onRestart()
        setScreenWidthHeight()
        AutoSize.autoConvertDensityOfCustomAdapt(this, this)
    }


    /**
     * Called very often by the framework and the inflater, so screen size and density are
     * refreshed on every lookup. This keeps sizes right after locale or configuration changes
     * reset the metrics. runOnUiThread runs the conversion immediately when called on the main
     * thread and posts it otherwise.
     */
    override fun getResources(): Resources {
        setScreenWidthHeight()
        try {
            runOnUiThread {
                AutoSizeCompat.autoConvertDensityOfCustomAdapt(
                    super.getResources(),
                    this
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.getResources()
    }


    private fun setScreenWidthHeight() {
        // Index 0 is width and index 1 is height, taken from the application context. The values
        // are stored globally in AutoSizeConfig for the density calculation.
        val dm = ScreenUtils.getScreenSize(applicationContext)
        val widthDevice = dm[0]
        val heightDevice = dm[1]
        AutoSizeConfig.getInstance().setScreenWidth(widthDevice)
        AutoSizeConfig.getInstance().setScreenHeight(heightDevice)
    }
}
