/*
 * Lets the user pick the app language from a fixed list of fourteen languages and apply it. The
 * index saved under LANGUAGEID chooses the row highlighted at start and the first values of mark
 * and mlocale. The adapter's onChoose callback replaces mark, mlocale and position whenever a row
 * is picked. Saving stores the mark and index in UserPreference, sets the locale on this
 * activity's resources, and starts MainActivity in a new task.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.LanguageAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.bean.LanguageInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util

import java.util.Locale

class LanguageSelectActivity : BaseActivity() {

    /**
     * The saved LANGUAGEID is an index into this list, so reordering or inserting entries changes
     * which language a saved index means.
     */
    private val languageList :MutableList<LanguageInfo> = ArrayList()
    var mark = ""
    var mlocale : Locale? = null
    var adapter : LanguageAdapter? = null
    var position = 0
    var language:String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_langue_select
    }

    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        val title = findViewById<TextView>(R.id.tv_title)
        title.text = resources.getString(R.string.language_select)
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        // With nothing saved, the index is 0, which picks the first entry, Simplified Chinese.
        position = UserPreference.getInt(UserPreference.LANGUAGEID, 0)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        languageList.add(LanguageInfo("简体中文", "zh-CN", Locale.SIMPLIFIED_CHINESE))
        languageList.add(LanguageInfo("English", "en", Locale.ENGLISH))
        languageList.add(LanguageInfo("Deutsch", "de", Locale.GERMAN))
        languageList.add(LanguageInfo("русский язык", "ru-RU", Locale("ru","RU")))
        languageList.add(LanguageInfo("español", "es", Locale("es")))
        languageList.add(LanguageInfo("français", "fr", Locale.FRENCH))
        languageList.add(LanguageInfo("بالعربي ", "ar", Locale("ar")))
        languageList.add(LanguageInfo("日本语", "ja", Locale.JAPANESE))
        languageList.add(LanguageInfo("ภาษาไทย", "th", Locale("th")))
        languageList.add(LanguageInfo("Português", "pt", Locale("pt")))
        languageList.add(LanguageInfo("한국인", "ko", Locale.KOREAN))
        languageList.add(LanguageInfo("Tiếng Việt", "vi", Locale("vi")))
        languageList.add(LanguageInfo("italiano", "it", Locale.ITALIAN))
        languageList.add(LanguageInfo("Melayu", "ms", Locale("ms")))
        adapter = LanguageAdapter(this, languageList)
        adapter!!.choose = position
        LogUtil.i("api", "position = $position")
        adapter!!.notifyDataSetChanged()
        // The starting values come from the saved index, so saving without tapping a row stores
        // the current language again; an index outside 0 to 13 throws here.
        mark = languageList[position].mark
        mlocale = languageList[position].locale
        adapter!!.listener = (object : LanguageAdapter.LanguageListener {
            // Only records the choice; nothing is stored until the save button is pressed.
            override fun onChoose(mark_value: String, locale: Locale, position_value: Int) {
                mark = mark_value
                mlocale = locale
                position = position_value
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            if (!Util.isEmpty(mark)) {
                // Both keys are written before the locale changes and the app restarts.
                UserPreference.putString(UserPreference.LANGUAGE, mark)
                UserPreference.putInt(UserPreference.LANGUAGEID, position)
                setLocaleThis(mlocale!!)
            } else {
                Toast.makeText(this, "请先选择", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Changes the locale in the resources configuration in place, then restarts from MainActivity.
     */
    private fun setLocaleThis(locale: Locale) {
        val resources = resources
        val dm = resources.displayMetrics
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, dm)
        resetApp()
    }

    private fun resetApp() {
        val intent = Intent(this@LanguageSelectActivity, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the existing task, this one
        // included, before MainActivity starts.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun showSuccess(msg: String) {

    }
}
