/*
 * Lets the user pick a gender and save it to their account. sex is 1 for male and 2 for female.
 * The "position" intent extra sets the starting choice, and each tap updates sex and swaps the two
 * check icons. Save sends the stored user id and sex through the presenter, which is attached in
 * initView, and updateSuccess closes the screen.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EmailPresenter
import com.soltevel.coslock.mvp.view.EmailView

class GenderActivity : BaseActivity(),EmailView.View {
    val presenter by lazy { EmailPresenter() }

    var sex = 1
    override fun getLayoutId(): Int {
        return R.layout.activity_gender
    }

    override fun initIntentData(intent: Intent) {
        // Defaults to 1 when the extra is missing; any other value, such as 0 or 3, selects female
        // and sets sex to 2.
        sex = intent.getIntExtra("position",1)
        if (sex == 1) {
            setMale()
        } else {
            setFemale()
        }
    }

    override fun initView() {
        presenter.attachView(this)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Drops the last character of the gender string, so "Gender:" becomes the title "Gender".
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.gender).substring(0,getString(R.string.gender).length - 1)
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // Falls back to user id 0 when none is stored.
            val userId = UserPreference.getInt(UserPreference.USERID, 0)
            presenter.updateSex(userId,sex)
        }
        findViewById<ImageView>(R.id.iv_male).setOnClickListener { setMale() }
        findViewById<ImageView>(R.id.iv_female).setOnClickListener { setFemale() }
    }

    private fun setFemale() {
        sex = 2
        findViewById<ImageView>(R.id.iv_female).setImageResource(R.drawable.check_circle_fill)
        findViewById<ImageView>(R.id.iv_male).setImageResource(R.drawable.check_circle)
    }

    private fun setMale() {
        sex = 1
        findViewById<ImageView>(R.id.iv_male).setImageResource(R.drawable.check_circle_fill)
        findViewById<ImageView>(R.id.iv_female).setImageResource(R.drawable.check_circle)
    }

    override fun showSuccess(msg: String) {

    }


    override fun sendSuccess() {

    }

    /**
     * The screen closes only after the update succeeds.
     */
    override fun updateSuccess() {
        finish()
    }
}
