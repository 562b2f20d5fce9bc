/*
 * Hosts two bottom tabs, device and mine, that swap fragments in a single frame, plus a tool entry
 * that opens SetLockActivity. clickLock and clickMine pair a highlight method with switchFragment.
 * initView runs the one-time app init guarded by the PRI preference, wires the tab views and
 * configures BleManager. BleManager is configured again in onRestart and torn down in onDestroy,
 * while onNewIntent resets to the device tab and drops BLE connections.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.fragment.DeivceFragment
import com.soltevel.coslock.fragment.MineFragment
import com.soltevel.coslock.fragment.ToolFragment
import com.clj.fastble.BleManager

class MainActivity() :
    BaseActivity() {
    private val REQUEST_CODE_OPEN_GPS = 1

    private var deviceFrag: DeivceFragment? = null
    private var mineFrag: MineFragment? = null
    private var toolFrag: ToolFragment? = null

    /**
     * switchFragment writes 0 for device or 1 for mine here.
     */
    private var nowFragment = 0;
    private fun clickLock() {
        setLockView()
        switchFragment(0)
    }

    /**
     * setMineView is the mirror image of this method. Each one checks its own button and unchecks
     * the other, swapping icons and text colors, so the two must be changed together.
     */
    private fun setLockView() {
        findViewById<RadioButton>(R.id.rb_chooselock).isChecked = true
        findViewById<RadioButton>(R.id.rb_chooselock).setBackgroundResource(R.mipmap.tab1_home_c)
        findViewById<TextView>(R.id.tv_lock).setTextColor(resources.getColor(R.color.main_color))
        findViewById<RadioButton>(R.id.rb_choosemine).isChecked = false
        findViewById<RadioButton>(R.id.rb_choosemine).setBackgroundResource(R.mipmap.tab3_me_g)
        findViewById<TextView>(R.id.tv_me)
            .setTextColor(resources.getColor(R.color.line_color_bb))
    }

    private fun clickMine() {
        setMineView()
        switchFragment(1)
    }

    fun setMineView() {
        findViewById<RadioButton>(R.id.rb_chooselock).isChecked = false
        findViewById<RadioButton>(R.id.rb_chooselock)
            .setBackgroundResource(R.mipmap.tab1_home_grey)
        findViewById<TextView>(R.id.tv_lock)
            .setTextColor(resources.getColor(R.color.line_color_bb))
        findViewById<RadioButton>(R.id.rb_choosemine).isChecked = true
        findViewById<RadioButton>(R.id.rb_choosemine).setBackgroundResource(R.mipmap.tab3_me_c)
        findViewById<TextView>(R.id.tv_me)
            .setTextColor(resources.getColor(R.color.main_color))
    }

    override fun initView() {


        // A stored 0 means MyApp init has not run yet; writing 1 afterwards keeps it from running
        // again while the preference holds.
        if (UserPreference.getInt(UserPreference.PRI, 0) == 0) {
            MyApp.getInstance()!!.init()
            UserPreference.putInt(UserPreference.PRI, 1)
        }
        dataTest()
        findViewById<RadioButton>(R.id.rb_chooselock).setOnClickListener {
            clickLock()
        }
        findViewById<FrameLayout>(R.id.rl_device).setOnClickListener {
            clickLock()
        }
        findViewById<TextView>(R.id.tv_lock).setOnClickListener {
            clickLock()
        }
        // The tool area opens an activity instead of switching fragments.
        findViewById<RelativeLayout>(R.id.rl_tool).setOnClickListener {
            goPage(SetLockActivity::class.java)
        }
        findViewById<FrameLayout>(R.id.rl_mime).setOnClickListener {
            clickMine()
        }
        findViewById<RadioButton>(R.id.rb_choosemine).setOnClickListener {
            clickMine()
        }

        findViewById<TextView>(R.id.tv_me).setOnClickListener {
            clickMine()
        }



        // BleManager is initialised with the application context. It reconnects once after 1000 ms
        // and uses a 10000 ms connect timeout and a 30000 ms operation timeout.
        BleManager.getInstance().init(application);
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 1000)
            .setConnectOverTime(10000)
            .setOperateTimeout(30000)

        // Starts on the device tab.
        switchFragment(0);
    }

    private fun switchFragment(i: Int) {
        val ft = supportFragmentManager.beginTransaction()
        // Fresh getInstance results are fetched on every switch, and replace puts the chosen one
        // into frameLayout.
        deviceFrag = DeivceFragment.getInstance()
        mineFrag = MineFragment.getInstance()
        toolFrag = ToolFragment.getInstance()

        when (i) {
            0 -> {
                nowFragment = 0;
                ft.replace(R.id.frameLayout, deviceFrag!!)

            }
            1 -> {
                nowFragment = 1;
                ft.replace(R.id.frameLayout, mineFrag!!)

            }
            // This case leaves the frame unchanged, so the transaction below commits nothing.
            2 -> {
                goPage(SetLockActivity::class.java)

            }

        }
        // commitAllowingStateLoss lets the switch go through even after the activity's state is
        // saved, accepting that the change may be lost on restore.
        ft.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // All devices are disconnected before the manager is destroyed.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    override fun onRestart() {
        super.onRestart()
        // Blocks the calling thread for 1000 ms before re-initialising BleManager with the same
        // settings as initView.
        Thread.sleep(1000)
        BleManager.getInstance().init(application);
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 1000)
            .setConnectOverTime(10000)
            .setOperateTimeout(30000)
    }


    override fun showSuccess(msg: String) {

    }

    override fun initIntentData(intent: Intent) {
    }

    /**
     * A new intent always returns to the device tab and closes BLE connections, both through MyApp
     * and directly on BleManager.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setLockView()
        switchFragment(0)
        MyApp.getInstance()!!.disConnectBle()
        BleManager.getInstance().disconnectAllDevice()

    }


    fun dataTest() {
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }


}
