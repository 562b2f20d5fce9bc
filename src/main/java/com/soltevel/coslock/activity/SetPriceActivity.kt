/*
 * Edits one price template and saves it through TemplatePresenter.addTemplate, which is sent the
 * current template_id together with the form fields. The per-date prices live in sList, the list
 * shown by SpecialPriceAdapter, and travel to and from the server as a JSON string. showInfo
 * parses date_price into sList when an existing template is loaded, and a save serialises sList
 * with GsonUtils. A successful save closes the page in addSuccess.
 */
package com.soltevel.coslock.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.reflect.TypeToken
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.SpecialPriceAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.SpecialPriceBean
import com.soltevel.coslock.bean.TemplateBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.TemplatePresenter
import com.soltevel.coslock.mvp.view.TemplateView
import com.soltevel.coslock.utils.GsonUtils
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_set_price.*
import java.util.Calendar
import java.util.Locale

/**
 * Price template editor: name, usual and weekend price, deposit and prices for single dates.
 * Extra "template" is the template to edit, 0 for a new one; "lock" is the room whose price is
 * being set (a template is attached to a room from the template list).
 */
class SetPriceActivity : BaseActivity(), TemplateView.View {

    val presenter: TemplatePresenter by lazy { TemplatePresenter() }

    var uid = 0
    var lock_id = 0
    /**
     * 0 when the extra is absent; only a non-zero value loads the existing template in initView.
     */
    var template_id = 0
    /**
     * Per-date prices being edited. The adapter shares this list, so every change is followed by
     * notifyDataSetChanged.
     */
    var sList: MutableList<SpecialPriceBean> = ArrayList()
    var adapter: SpecialPriceAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_set_price
    }

    override fun initIntentData(intent: Intent) {
        lock_id = intent.getIntExtra("lock", 0)
        template_id = intent.getIntExtra("template", 0)
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.choose_model)
        iv_back.setOnClickListener { finish() }

        adapter = SpecialPriceAdapter(this, sList)
        adapter!!.listener = object : SpecialPriceAdapter.ReduceListener {
            // pos is the row whose remove control was used; the entry leaves sList and the whole
            // list is redrawn.
            override fun onReduce(pos: Int) {
                sList.removeAt(pos)
                adapter!!.notifyDataSetChanged()
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        tv_date.setOnClickListener { pickDate(tv_date) }
        tv_add.setOnClickListener {
            val date = tv_date.text.toString()
            val price = ed_special.text.toString().trim()
            // Date and price are both required. Entries are appended as entered, so the same date
            // can be added more than once.
            if (Util.isEmpty(date) || Util.isEmpty(price)) {
                Toast.makeText(this, "请选择日期并输入价格", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // type 1: the price of one date
            sList.add(SpecialPriceBean(price, 1, date))
            adapter!!.notifyDataSetChanged()
            // Both inputs are cleared, so the next entry needs a new date and price.
            tv_date.text = ""
            ed_special.setText("")
        }

        tv_sure.setOnClickListener {
            val name = ed_name.text.toString().trim()
            val usual = ed_usual.text.toString().trim()
            val weekend = ed_weekend.text.toString().trim()
            val deposit = ed_deposit.text.toString().trim()
            if (Util.isEmpty(name) || Util.isEmpty(usual) || Util.isEmpty(weekend) || Util.isEmpty(deposit)) {
                Toast.makeText(this, getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showProgressDialog("")
            // All four fields go as the trimmed text typed; two date rows, for example, become a
            // JSON array of two SpecialPriceBean objects in the sixth argument.
            presenter.addTemplate(uid, template_id, name, usual, weekend, GsonUtils.toJson(sList), deposit)
        }

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        if (template_id != 0) {
            presenter.templateInfo(uid, template_id)
        }
    }

    private fun pickDate(tv: TextView) {
        val c = Calendar.getInstance()
        // DatePickerDialog months start at 0, so month index 2 and day 5 write "-03-05" after the
        // four-digit year; Locale.ROOT keeps the digits ASCII.
        DatePickerDialog(this, { _, year, month, day ->
            tv.text = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun showInfo(bean: TemplateBean) {
        ed_name.setText(bean.name)
        ed_usual.setText(bean.usual_price)
        ed_weekend.setText(bean.weekend_price)
        ed_deposit.setText(bean.deposit)
        sList.clear()
        val prices = GsonUtils.fromJson<List<SpecialPriceBean>>(bean.date_price, object : TypeToken<List<SpecialPriceBean>>() {}.type)
        // When the parse yields null, sList stays empty after the clear above, and the template is
        // shown with no per-date rows.
        if (prices != null) {
            sList.addAll(prices)
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun addSuccess() {
        cancelProgressDialog()
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // The template list, deleting and attaching belong to the template list screen.
    override fun showList(list: BaseList<TemplateBean>) {
    }

    override fun deleteSuccess() {
    }

    override fun attachSuccess() {
    }

    override fun showSuccess(msg: String) {
    }
}
