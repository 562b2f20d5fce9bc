/*
 * Runs an NFC card check-out screen as a two-step state machine driven by `step`. In the read
 * step, a scanned card id makes the presenter look up the room. The occupants arrive through
 * `showInfo`, and the check-out button then sends their ids to the presenter. `write` switches to
 * the write step and writes a block to the card, after which the NFC finish callback reports the
 * card id to the presenter. `showSuccess` returns the screen and `step` to the read state.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.CheckOutAdapter
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.bean.UserInfo
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.ReadCardPresenter
import com.soltevel.coslock.mvp.view.ReadCardView

import java.io.IOException

class CheckOutCardActivity : BaseNfcActivity(), ReadCardView.View {

    override fun getLayoutId() = R.layout.activity_check_out_card
    var uid = 0
    val presenter by lazy { ReadCardPresenter() }
    var card_num: String? = null
    var adapter: CheckOutAdapter? = null
    var list: ArrayList<UserInfo> = arrayListOf()
    var mac_id: String = ""
    var beans: NfcBean? = null
    val NFC_READ_CARD: Int = 11
    val NFC_WRITE_CARD: Int = 12
    /**
     * Decides what the NFC callbacks do: `idGet` acts only in the read step, and `nfcFinish` acts
     * only in the write step.
     */
    var step: Int = NFC_READ_CARD
    override fun initIntentData(intent: Intent) {

    }

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_tittle).text =getString(R.string.read_card)
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener { finish() }
        // A missing stored user id falls back to 0.
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        setListener(object :NfcListener{
            override fun onError(code: Int) {

            }

            // `card_num` is stored in either step so that `nfcFinish` can report it later; only
            // the read step triggers a room lookup.
            override fun idGet(id: String) {
                card_num = id
                if (step == NFC_READ_CARD)
                    presenter.getRoomInfo(uid,id)
            }

            override fun nfcOn() {

            }

            override fun readNum(number: String) {

            }

            override fun onEncode(isFinish: Boolean) {

            }

            override fun nfcFinish() {
                if (step == NFC_WRITE_CARD)
                    // Relies on an earlier `idGet` having set `card_num`.
                    presenter.quitCardDecodeSyntony(uid,card_num!!)


            }

        })
    }

    override fun onResume() {
        super.onResume()
        // NFC is set up again on every resume, not only on creation.
        initNfc()
    }
    fun setNfcView(){
        findViewById<LinearLayout>(R.id.ll_1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_2).visibility = View.GONE
    }
    fun setCheckOutView() {
        findViewById<LinearLayout>(R.id.ll_2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_1).visibility = View.GONE
        // Each call replaces the previous click listener rather than adding another.
        findViewById<TextView>(R.id.check_out).setOnClickListener {
            if (list.isEmpty()) return@setOnClickListener
            // For example, occupants with `manage_id` 3 and 7 build "3,7," and are sent as "3,7".
            var buffer = StringBuffer()
            for (info in list) {
                buffer.append("${info.manage_id},")
            }
            var ids = String(buffer)
            // drop the trailing comma
            presenter.roomCheckOut(uid,mac_id,ids.substring(0,ids.length-1))
            presenter.quitCardDecode(uid)
        }
    }

    override fun showInfo(list: List<UserInfo>?) {
        if (!list!!.isEmpty()) {
            setCheckOutView()
            // The MAC id and room number are taken from the first entry only.
            mac_id = list!![0].mac_id

            findViewById<TextView>(R.id.tv_room).text =list!![0].roomNumber
            findViewById<TextView>(R.id.tv_status_people).text ="${list!!.size} ${getString(R.string.prople_in)}"
        }else{
            // An empty result keeps the NFC view but still clears the shared list below.
            Toast.makeText(this,getString(R.string.have_check_out), Toast.LENGTH_SHORT).show()
        }
        // The list is changed in place because the adapter holds this same instance.
        this.list.clear()
        this.list.addAll(list)
        if (adapter == null) {
            this.adapter = CheckOutAdapter(this, this.list)
            findViewById<RecyclerView>(R.id.recyclerView).adapter =adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager =LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }else{
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showDeleteSuccess() {
        // The card is erased and the server told: back to the read step.
        showSuccess("")
    }

    @Throws(IOException::class)
    override fun write(bean: NfcBean) {
        beans = bean
        // The write step is set before the null check, so the next `nfcFinish` reports completion.
        step = NFC_WRITE_CARD
        if (beans == null) return

        var list = arrayListOf<NfcWriteBean>()
        // Exactly one block is written, using the bean's section, sync data and key.
        list.add(NfcWriteBean(beans!!.section, beans!!.syncdata))
        writeData(beans!!.key, list)
        Toast.makeText(this,getString(R.string.nfc_hint),Toast.LENGTH_SHORT).show()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {
        // `msg` is ignored; a fixed success text is always shown, and the screen resets for the
        // next card.
        setNfcView()
        Toast.makeText(this,getString(R.string.card_check_out_success),Toast.LENGTH_SHORT).show()
        step = NFC_READ_CARD
    }
}
