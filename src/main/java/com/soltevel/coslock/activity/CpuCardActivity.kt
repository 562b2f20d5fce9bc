/*
 * Lets the user set up a super card: an expiry time that defaults to one day ahead, a check switch
 * and a nickname. It then asks CpuPresenter for a code and passes everything to LocksActivity. The
 * nickname is converted to a GBK string, limited to 32 characters and padded from the inherited
 * defaultNumber. A card listener registered with the base activity drives a second path: a scanned
 * id matching deleteCard arms isCardRight, the next ready event runs optCard, and a clear event
 * deletes the card on the server.
 */
package com.soltevel.coslock.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.CpuCardAdapter
import com.soltevel.coslock.base.BaseCpuActivity
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.bean.CpuCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.CpuPresenter
import com.soltevel.coslock.mvp.view.CpuView
import com.soltevel.coslock.utils.ByteTool
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_cpu_card.*
import java.util.Locale

class CpuCardActivity : BaseCpuActivity(), CpuView.View {
    val presenter: CpuPresenter by lazy { CpuPresenter() }
    var page = 1
    var pageSize = 25
    var cList = ArrayList<CpuCardBean>()
    var uid: Int? = 0
    /**
     * Consumed and reset by onIsopReady, so each matching scan triggers optCard once.
     */
    var isCardRight = false
    var dialog: Dialog?=null
    var adapter:CpuCardAdapter?=null
    var deleteCard: CpuCardBean? = null
    var end = ""
    var is_check = 0
    var nike = ""
    var nike_to_gbk = ""
    var nike_to_card = ""
    val defaultCode = "00000000"
    override fun getLayoutId(): Int = R.layout.activity_cpu_card

    fun showTime() {
        iv_add.visibility=View.GONE
        ll_time.visibility=View.VISIBLE
        tv_tittle.text = if (Util.isChinese(this)) "添加超级卡" else getString(R.string.add)
        is_check=0
        sw.isChecked=false
        // 1000*60*60*24 ms is one day. Pattern 8 is the same pattern String2Integer parses on
        // confirm.
        end = Util.getFormatDate(System.currentTimeMillis()+1000*60*60*24, 8)
        tv_out.text = end
        fl_to.setOnClickListener {
            end = tv_out.text.toString()
            Util.onHourMimuteTimePicker(this, tv_out, end)
        }
        sw.setOnCheckedChangeListener { compoundButton, b ->
            is_check=if(b) 1 else 0
        }
        tv_sure.setOnClickListener {
            var time=Util.String2Integer(tv_out.text.toString(),8)
            nike = et_nike2.text.toString()
            nike_to_gbk = ByteTool.strToGbk_str(nike)
            // The limit applies to the converted string, not to the typed text.
            if (nike_to_gbk.length > 32) {
                Toast.makeText(this, getString(R.string.nike_is_long), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Keeps defaultNumber from index nike_to_gbk.length onward. For example, a 6-character
            // conversion is followed by defaultNumber from index 6.
            nike_to_card =nike_to_gbk + defaultNumber.substring(nike_to_gbk.length)
            nike_to_card=nike_to_card.toUpperCase(Locale.ROOT)
            LogUtil.i("api","nike ==$nike"+"  gbk == $nike_to_gbk   tocad === $nike_to_card")
            // The presenter answers through showCode, which reads is_check, nike and nike_to_card,
            // so these must be set before this call.
            presenter.getCode(uid!!,time.toString(),is_check)

        }
    }

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_tittle.text = getString(R.string.cpu_card)
        iv_back.setOnClickListener { finish() }
        showTime()
        // Assigned after showTime, which is fine because the confirm listener reads uid only when
        // it is tapped.
        uid = UserPreference.getInt(UserPreference.USERID, 0)?.toInt()
        smartRefresh.visibility = View.GONE
        setListener(object :BaseCpuActivity.CpuCardListener{
            override fun onReadId(card_num: String) {
                LogUtil.i("api","card === $card_num ------ ${deleteCard?.card_num}")
                // Any other id shows an error and leaves isCardRight unchanged.
                if(deleteCard!=null&&card_num==deleteCard!!.card_num){
                    isCardRight=true
                }else{
                    Toast.makeText(this@CpuCardActivity,getString(R.string.card_wrong),Toast.LENGTH_SHORT).show()
                }
            }

            override fun onWriteSuccess() {
            }

            override fun onWriteFail() {
            }

            override fun onCardWrong() {
            }

            override fun onClear() {
                dialog?.dismiss()
                finishWrite()
                // The server delete runs after the local write is finished. deleteCard must be
                // non-null here.
                presenter.deleteCard(uid!!, deleteCard!!.id)
            }

            override fun onIsopReady() {
                if(isCardRight){
                    isCardRight=false
                    optCard()
                }
            }

            override fun onConnect() {
            }

            override fun onReadStart() {
            }

            override fun onFinish() {
            }

        })

    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun showCardList(list: BaseList<CpuCardBean>) {
    }

    fun showNfcDialog(){
        // The dialog is built once; later calls only show it again.
        if(dialog==null){
            dialog= Dialog(this, R.style.TransparentDialog)
            var view=LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc,null)
            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dialog?.dismiss()
            }
            dialog?.setContentView(view)
            dialog?.show()
        }else dialog?.show()
    }

    override fun showCode(code:Int,time:String){
        val bundle = Bundle()
        bundle.putString("time", time)
        // The time is parsed as decimal and re-encoded as hex, then the padded code is appended.
        // For example, time "4096" and code 255 give "1000000000ff".
        val t=Integer.parseInt(time).toString(16)
        bundle.putString("code", t+dealCode(code))
        bundle.putInt("check", is_check)
        bundle.putString("nike", nike)
        bundle.putString("card", nike_to_card)
        goPage(LocksActivity::class.java, bundle)
    }

    // Left-pads the hex code with zeros to 8 characters
    fun dealCode(code: Int):String{
        // A positive Int has at most 8 hex digits, so only negative values of 8 digits plus a sign
        // fall back to defaultCode. For example, 255 becomes "000000ff".
        var c=code.toString(16)
        if (c.length>8) return defaultCode
        return defaultCode.substring(0, defaultCode.length-c.length)+c
    }

    override fun showLockAesKeys(keys: List<String>) {
    }

    override fun showSuccess(msg: String) {
        // Paging is reset before the list is reloaded.
        page = 1
        cList.clear()
        presenter.getCardList(uid!!, page, pageSize)
    }

    /**
     * Returning to this stopped screen, for example from LocksActivity, closes it instead of
     * showing the form again.
     */
    override fun onRestart() {
        super.onRestart()
        finish()
    }
}
