/*
 * Registers a tapped NFC card as a master room card through a two-pass exchange with the
 * presenter. A card read stores the card id and requests encryption info. The first encrypt reply
 * saves the key and sync data and adds the card for the lock named in the intent. showNfcDatas
 * then lays the returned entries out on card blocks, encrypts them and requests decode info. The
 * second encrypt reply writes those blocks with the new key, and isEncrypt tells the two replies
 * apart.
 */
package com.soltevel.coslock.activity

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseList
import com.soltevel.coslock.base.BaseNfcActivity
import com.soltevel.coslock.base.IBaseView
import com.soltevel.coslock.bean.Category
import com.soltevel.coslock.bean.Device
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.bean.NfcWriteBean
import com.soltevel.coslock.bean.json.ManageCardBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.MvPresenter
import com.soltevel.coslock.mvp.view.MvView
import com.soltevel.coslock.utils.Util
import kotlinx.android.synthetic.main.activity_manage_card_nfcactivity.*

class ManageCardNFCActivity : BaseNfcActivity(),MvView.View {
    // Attached to this view in initView, before the NFC listener can trigger any request.
    val presenter by lazy { MvPresenter() }
    var time: String? = ""
    // Filled from the "time" and "lock" extras; addManageRoomCard unwraps both with !!, so both
    // extras must be present.
    var lock_id: String? = ""
    // Id of the most recently read card, sent when the card is added.
    var card_num = ""
    var  uid = 0
    // True means the next encrypt reply is the first pass; each card read sets it back to true, so
    // a new tap restarts the sequence.
    var isEncrypt = true
    var encryptValue = ""
    var encryptKey = ""
    // Number of groups of three entries, passed to encryptWithBlockAndKey.
    var blockCount = 0
    // Block-and-data pairs written to the card on the second encrypt reply.
    var encryptList: ArrayList<NfcWriteBean>? = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_manage_card_nfcactivity
    }

    override fun initIntentData(intent: Intent) {
        time = intent.getStringExtra("time")
        lock_id = intent.getStringExtra("lock")
        Log.i("api","time === $time id === $lock_id")
    }

    override fun initView() {

        extendView(naviView)
        presenter.attachView(this as IBaseView)
        tv_tittle.text = if (Util.isChinese(this)) "添加总卡" else getString(R.string.add)
        rl_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        setListener(object : NfcListener {
            override fun readNum(number: String) {
            }

           // Entry point of the whole sequence: every tap starts it again from the first pass.
           override fun idGet(id: String) {
                card_num = id
               isEncrypt = true
               presenter.getEncryptInfo( uid)
            }

            override fun onEncode(isFinish: Boolean) {
            }

            override fun nfcOn() {
            }

            override fun nfcFinish() {
            }

            // Known codes show their own message, and any other code falls through to a generic
            // toast.
            override fun onError(errorCode: Int) {
                if (errorCode == NFC_NOT_SUPPORT) {
                    var string = getString(R.string.nfc_not_support)
                    var toast = Toast.makeText(this@ManageCardNFCActivity,string,Toast.LENGTH_SHORT)
                    toast.show()
                } else if(errorCode == NFC_KEY_WRONG) {
                    var string = getString(R.string.nfc_card_read_fail)
                    var toast = Toast.makeText(this@ManageCardNFCActivity,string,Toast.LENGTH_SHORT)
                    toast.show()
                } else if(errorCode == NFC_CARD_WRONG) {
                    var string = getString(R.string.not_your_card)
                    var toast = Toast.makeText(this@ManageCardNFCActivity,string,Toast.LENGTH_SHORT)
                    toast.show()
                } else if(errorCode == NFC_CARD_TYPE_WRONG) {
                    var toast = Toast.makeText(this@ManageCardNFCActivity,"非m1卡",Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    var toast = Toast.makeText(this@ManageCardNFCActivity,"未知错误",Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so NFC setup repeats whenever the screen returns to the
        // foreground.
        initNfc()
    }


    override fun showSuccess(msg: String) {
    }

    override fun showCardList(list: BaseList<ManageCardBean>) {
    }

    override fun showGroupList(groupList: List<Category>) {
    }

    override fun showDeviceList(deviceList: BaseList<Device>) {
    }

    override fun showNfcDatas(list: List<NfcBean>) {
        // Ceiling of size / 3; for example, 7 entries give (7 + 2) / 3 = 3.
        blockCount = (list.size + 2) / 3
        encryptList!!.clear()
        // Data starts at block 4, and any block whose number % 4 == 3 is skipped. Six entries
        // therefore land on blocks 4, 5, 6, 8, 9 and 10, and blocks 7 and 11 are never written.
        var blockNum = 4
        for (data in list) {
            encryptList!!.add(NfcWriteBean(blockNum, data.syncdata))
            if (++blockNum % 4 == 3) {
                blockNum++
            }
        }
        // Uses the key and value saved from the first encrypt reply. getDecodeInfo then produces
        // the second encrypt reply.
        encryptWithBlockAndKey(encryptKey, blockCount, encryptValue,object :
            BaseNfcActivity.EncryptListener{
            override fun encryptFinish() {
                presenter.getDecodeInfo(uid)
            }
        })
    }

    override fun encrypt(bean: EncryptBean) {
            // 第一次：保存密钥和数据，并添加卡
            if (isEncrypt) {
                isEncrypt = false
                encryptKey = bean.key
                encryptValue = bean.syncdata
                presenter.addManageRoomCard(uid, time!!,card_num,lock_id!!)
            } else {
            // 第二次：用新密钥写入卡数据
                isEncrypt = true
                encryptKey = bean.key
                // Writes the list built in showNfcDatas, so that method must have run before this
                // second reply arrives.
                writeData(encryptKey, encryptList!!)
            }

    }

}
