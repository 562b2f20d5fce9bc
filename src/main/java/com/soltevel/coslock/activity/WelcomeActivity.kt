/*
 * Runs the launch screen. Each resume either reaches normal() directly while PRI is 0, or first
 * asks the presenter for an update check whose result arrives in appUpdate. That path may request
 * a storage permission under code 222 and show UpdateManager's notice before calling normal().
 * normal() chooses between the PRI dialog, a splash ad shown in mSplashContainer, and leaving at
 * once through goNext, which ends the screen when the ad closes or any step fails.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.APPBean
import com.soltevel.coslock.constants.Constants
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.APPPresenter
import com.soltevel.coslock.mvp.view.APPView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.UpdateManager
import com.soltevel.coslock.utils.Util
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo
import com.gyf.barlibrary.ImmersionBar
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionNo
import com.yanzhenjie.permission.PermissionYes

import me.jessyan.autosize.utils.ScreenUtils

class WelcomeActivity : BaseActivity(), APPView.View {
    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    //   ---------------更新-----------------
    val presenter: APPPresenter by lazy { APPPresenter() }
    var upBean: APPBean? = null
    /**
     * Version of this build, compared with the server's: a bean.version of 89 is greater than 88
     * and starts the update path, while 88 or less goes straight to normal().
     */
    val version = 88

    override fun initIntentData(intent: Intent) {
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs once per install: while VT is still 0 it resets file and SC to 0 and sets VT to 1,
        // so later launches skip this block.
        var tge = UserPreference.getInt(UserPreference.VT, 0)
        if (tge == 0) {
            UserPreference.putInt(UserPreference.file, 0)
            UserPreference.putInt(UserPreference.SC, 0)
            UserPreference.putInt(UserPreference.VT, 1)
        }
    }

    public override fun onStop() {
        super.onStop()
        // After the activity has been stopped, the next normal() goes straight to goNext instead
        // of showing the dialog or an ad again.
        canJump = true
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    var canJump = false
    var isClick = false
    /**
     * Consumes back and home presses, so the launch screen cannot be left by key while the dialog
     * or ad is up.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun initView() {
        presenter!!.attachView(this)
    }

    /**
     * Stopped earlier means go on at once; PRI still 0 means show the dialog; otherwise start the
     * ad SDK and try a splash ad.
     */
    fun normal() {
        if (canJump) {
            goNext()
        } else {
            if (UserPreference.getInt(UserPreference.PRI, 0) == 0) {
                showPriDialog()
            } else {
                initAndShow();
            }
        }
    }

    fun initAndShow() {
        try {
            mSplashContainer = findViewById(R.id.splash_container)
            // TTAdSdk.start reports through a callback: success moves on to showAd, while a start
            // failure or an exception thrown here skips the ad and calls goNext.
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    showAd()
                }

                override fun fail(code: Int, msg: String) {
                    LogUtil.i("api", "$code --- $msg")
                    goNext()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            goNext()
        }
    }

    private var mSplashContainer: FrameLayout? = null
    fun showAd() {
        val explicitGPID = "YOUR_GPID"
        val mediationSplashRequestInfo: MediationSplashRequestInfo = object : MediationSplashRequestInfo("pangle", "YOUR_SPLASH_CODE_ID", explicitGPID, "") {}
        // Requests an image the size of the full screen, with the width from index 0 and the
        // height from index 1 of ScreenUtils.getScreenSize.
        val adSlot: AdSlot = AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setImageAcceptedSize(ScreenUtils.getScreenSize(this)[0], ScreenUtils.getScreenSize(this)[1])
                .setMediationAdSlot(MediationAdSlot.Builder().setMediationSplashRequestInfo(mediationSplashRequestInfo).build())
                .build()
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(this)
        // Must run before loadSplashAd, because mCSJSplashAdListener is read at that call and
        // stays null until initListeners assigns it; 3500 is passed as the load timeout.
        initListeners()
        //直接加载开屏并展示
        ttAdNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500)
    }

    private var mCSJSplashInteractionListener: CSJSplashAd.SplashAdListener? = null
    private var mCSJSplashAdListener: TTAdNative.CSJSplashAdListener? = null
    private fun initListeners() {
        mCSJSplashInteractionListener = object :CSJSplashAd.SplashAdListener{
            override fun onSplashAdShow(csjSplashAd: CSJSplashAd) {
                LogUtil.d("ad", "splash show")
            }

            override fun onSplashAdClick(csjSplashAd: CSJSplashAd) {
                LogUtil.d("ad", "splash click")
            }

            override fun onSplashAdClose(csjSplashAd: CSJSplashAd, i: Int) {
                LogUtil.d("ad", "splash close")
                goNext()
            }
        }


        mCSJSplashAdListener = object : TTAdNative.CSJSplashAdListener {
            /**
             * 开屏广告的 View 已经渲染成功
             */
            override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd) {
                // The interaction listener is attached only after rendering succeeds, and its
                // onSplashAdClose is what finally leaves the screen through goNext.
                csjSplashAd.setSplashAdListener(mCSJSplashInteractionListener) //广告互动回调
                val view = csjSplashAd.splashView
                LogUtil.d("ad", "splash xr suc  ${mSplashContainer == null}")
                // A View can have only one parent, so the ad view is detached from any earlier one
                // before addView; the container is cleared so that only this ad shows.
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                mSplashContainer!!.removeAllViews()
                mSplashContainer!!.visibility = View.VISIBLE
                mSplashContainer!!.addView(view)
            }

            /**
             *  加载成功；没有广告返回时直接跳转
             */
            override fun onSplashLoadSuccess(csjSplashAd: CSJSplashAd?) {
                LogUtil.d("ad", "splash load suc")
                // A non-null ad does nothing here; the flow continues in onSplashRenderSuccess or
                // onSplashRenderFail.
                if (csjSplashAd == null) {
                    goNext()
                }
            }

            /**
             * 开屏广告请求失败时的回调
             */
            override fun onSplashLoadFail(csjAdError: CSJAdError) {
                LogUtil.d("ad",
                        "splash load fail, errCode: " + csjAdError.code + ", errMsg: " + csjAdError.msg)
                goNext()
            }

            /**
             *  渲染失败返回
             */
            override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError) {
                LogUtil.d("ad",
                        "splash render fail, errCode: " + csjAdError.code + ", errMsg: " + csjAdError.msg)
                goNext()
            }
        }
    }

    /**
     * Routes by the stored USERID: any nonzero id opens MainActivity and 0 opens
     * PswdLoginActivity, and finish() drops the launch screen either way.
     */
    fun goNext() {
        if (UserPreference.getInt(UserPreference.USERID, 0) != 0) {
            goPage(MainActivity::class.java)
            finish()
        } else {
            goPage(PswdLoginActivity::class.java)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
                .fullScreen(true)
        var ty = UserPreference.getInt(UserPreference.PRI, 0);
        LogUtil.i("api", "is === " + ty + "----" + UserPreference.getString(UserPreference.TOKEN, ""));
        if (ty == 0) {
            // Opening a policy link from the dialog stops this activity and sets canJump. On
            // return the open dialog must be kept, or normal() would jump on to goNext.
            if (priAlert?.isShowing == true) return
            Log.i("api", "111111111111")
            normal();
        } else {
            // PRI is already set, so the update check comes first; normal() follows from appUpdate
            // or from the update notice.
            presenter!!.update()
        }
    }

    /**
     * A null bean continues normally; otherwise the bean is kept in upBean for updateVersion.
     */
    override fun appUpdate(bean: APPBean?) {
        if (bean == null) {
            normal()
        } else {
            upBean = bean
            if (version < (bean.version)!!) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    askP("android.permission.MANAGE_EXTERNAL_STORAGE");
                } else {
                    askP("android.permission.WRITE_EXTERNAL_STORAGE");
                }
            } else {
                normal()
            }
        }
    }

    private fun askP(per: String) {
        // From Android 13 (TIRAMISU) up, no permission is checked and the notice is shown at once.
        // Below it, a missing permission is first explained by showSavDialog and then requested
        // under code 222.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (AndPermission.hasPermission(this, per)) {
                updateVersion()
            } else {
                showSavDialog(object : BaseActivity.PermissonGetter {
                    override fun onGet() {
                        AndPermission.with(this@WelcomeActivity)
                                .requestCode(222)
                                .callback(this@WelcomeActivity)
                                .permission(per)
                                .start()
                    }
                })
            }
        } else {
            updateVersion()
        }

    }

    private fun updateVersion() {
        // Without an update bean this returns; either answer to the notice dialog continues
        // through normal().
        if (upBean == null) return
        var manager = UpdateManager(this, upBean!!.down_url, upBean!!.is_force)
        manager.showNoticeDialog(upBean!!.version, version, object : UpdateManager.AppListener {
            override fun onOK() {
                normal()
            }

            override fun onRefuse() {
                normal()
            }
        })
    }

    /**
     * Grant and denial of request 222 are handled alike: file is set to 1 and the update notice
     * follows regardless of the answer.
     */
    @PermissionYes(222)
    fun getLocationAndPhoneStateYes(grantedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.file, 1)
        updateVersion()
    }


    @PermissionNo(222)
    fun getLocationAndPhoneStateNo(deniedPermissions: List<String>) {
        UserPreference.putInt(UserPreference.file, 1)
        updateVersion()
    }


    private var priAlert: AlertDialog? = null

    private fun showPriDialog() {
        var alert: AlertDialog = AlertDialog.Builder(this@WelcomeActivity, R.style.TransparentDialog).create()
        priAlert = alert
        var customView = LayoutInflater.from(this@WelcomeActivity).inflate(R.layout.dialog_layout_pri, null)
        var tv_pp = customView.findViewById<TextView>(R.id.tv_pp)
        var tv_ua = customView.findViewById<TextView>(R.id.tv_ua)
        var flSure = customView.findViewById<TextView>(R.id.fl_sure)
        var tvCancel = customView.findViewById<TextView>(R.id.refuse)

        tv_pp.setOnClickListener(View.OnClickListener {
            var bundle = Bundle()
            // Both links open WebActivity with the Chinese or English variant of the constant, as
            // chosen by Util.isChinese.
            bundle.putString("url", if (Util.isChinese(this)) Constants.PRIVACY_ADDRESS else Constants.PRIVACY_ADDRESS_EN)
            goPage(WebActivity::class.java, bundle)
        })
        tv_ua.setOnClickListener(View.OnClickListener {
            var bundle = Bundle()
            bundle.putString("url", if (Util.isChinese(this)) Constants.USER_AGREEMENT else Constants.USER_AGREEMENT_EN)
            goPage(WebActivity::class.java, bundle)
        })

        // Refusing leaves PRI at 0 and opens PswdLoginActivity, so the dialog appears again on the
        // next launch.
        tvCancel.setOnClickListener(View.OnClickListener {
            alert.dismiss()
            UserPreference.putInt(UserPreference.PRI, 0);
            goPage(PswdLoginActivity::class.java)
            finish()
        })
        // Agreeing stores PRI as 1 and initializes MyApp, then goes on through goNext with neither
        // the ad nor this launch's update check.
        flSure.setOnClickListener(View.OnClickListener {
            UserPreference.putInt(UserPreference.PRI, 1);
            MyApp.instance!!.init()
            goNext()
            alert.dismiss()
        })
        alert.setView(customView)
        alert.show()

    }

}
