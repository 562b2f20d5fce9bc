/*
 * Runs the card encrypt or cancel-encrypt screen for NFC cards, with the mode taken from the
 * intent's "type" extra. initView loads three saved sector numbers, shows a sector grid in encrypt
 * mode and registers the callbacks passed to setListener, which react to the detected card kind.
 * For M1 cards those callbacks send requests through the presenter. The view methods encrypt,
 * clearAllSection and handleData receive EncryptBean or NfcBean results and write the card through
 * helpers such as writeAndEncryptThreeSection, while showSuccess refreshes the count. The sector
 * fields, card_num, old_card_num and encryptReady are shared by the grid listener, the NFC
 * callbacks and those view methods.
 */
package com.soltevel.coslock.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.EncryptAreaAdapter
import com.soltevel.coslock.base.BaseMixActivity
import com.soltevel.coslock.bean.EncryptBean
import com.soltevel.coslock.bean.NfcBean
import com.soltevel.coslock.constants.UserPreference
import com.soltevel.coslock.mvp.presenter.EncryptPresenter
import com.soltevel.coslock.mvp.view.EncryptView
import com.soltevel.coslock.utils.LogUtil
import com.soltevel.coslock.utils.Util
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_encrypt.*

class EncryptActivity : BaseMixActivity(), EncryptView.View {

    override fun getLayoutId(): Int {
        return R.layout.activity_encrypt
    }

    // Created on first use in initView, where the view is attached before any request is made.
    val presenter: EncryptPresenter by lazy { EncryptPresenter() }
    // Filled from the stored user id in initView; every presenter call unwraps it with !!.
    var uid: Int? = 0
    // Set by idGet on each scan and cleared after a successful request.
    var card_num: String? = ""
    // Holds the last card that succeeded; an M1 encrypt scan whose id matches it is refused as a
    // repeat.
    var old_card_num: String? = ""

    var type: Int = 0// 1 表示加密，2表示取消加密
    // When false, an M1 card in encrypt mode only gets a toast and no request.
    var encryptReady = true

    // A value of 0 marks the slot as unused, both in the count and in the saved string.
    var section1 = 13
    var section2 = 14
    var section3 = 15

    override fun initIntentData(intent: Intent) {
        type = intent.getIntExtra("type", 0)
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        presenter.attachView(this)
        extendView(naviView)
        rl_back.setOnClickListener {
            finish()
        }

        // A stored value is kept only when it is non-empty and splits into exactly three parts;
        // otherwise the default 13,14,15 is used.
        val sectionStr = UserPreference.getString(UserPreference.SECTION, "13,14,15").let {
            if (!Util.isEmpty(it) && it!!.contains(",") && it.split(",").size==3){
                it
            } else {
                "13,14,15"
            }
        }

        section1 = sectionStr.split(",")[0].toInt()
        section2 = sectionStr.split(",")[1].toInt()
        section3 = sectionStr.split(",")[2].toInt()

        // Counts the non-zero sectors, so a saved 5,0,0 shows a count of 1.
        var count = 0
        if (section1 != 0) count++
        if (section2 != 0) count++
        if (section3 != 0) count++

        tv_count.text = if (Util.isChinese(this@EncryptActivity)) "指定扇区($count)个" else "${getString(R.string.designated_sector)} ($count)"

        encryptReady = count > 0

        if (type == 1) {
            tv_tittle.text = getString(R.string.card_encrpty)

            val list = mutableListOf<String>()
            // Offers sectors 1 through 15, since the upper bound 16 is exclusive.
            for (i in 1 until 16) {
                list.add(i.toString())
            }

            ll_count.visibility = View.VISIBLE
            val adapter = EncryptAreaAdapter(this, list)
            adapter.setChooseArea(section1, section2, section3)
            adapter.listener = (object : EncryptAreaAdapter.AreaClickListener {
                override fun onClick(chooseCount: Int, chooseAreas: Array<Int>) {
                    tv_count.text = if (Util.isChinese(this@EncryptActivity)) "指定扇区($chooseCount)个" else "${getString(R.string.designated_sector)} ($chooseCount)"
                    // Sorting puts the lowest entries first, and adding 1 turns each grid index
                    // into a sector number.
                    chooseAreas.sort()
                    encryptReady = chooseCount > 0
                    section1 = chooseAreas[0] + 1
                    section2 = chooseAreas[1] + 1
                    section3 = chooseAreas[2] + 1
                    // These two checks pull a later sector forward when section1 came out 0. For
                    // example, sorted areas -1,-1,4 give 0,0,5; the first check copies the 0 in
                    // section2, leaving 0,0,5, and the second moves 5 up, giving 5,0,0.
                    if (section1 == 0) {
                        section1 = section2
                        section2 = 0
                    }
                    if (section1 == 0) {
                        section1 = section3
                        section3 = 0
                    }
                }
            })
            recycler.adapter = adapter
            // Five columns, so the 15 sectors fill three rows.
            recycler.layoutManager = GridLayoutManager(this, 5)

        } else if (type == 2) {
            tv_tittle.text = getString(R.string.card_cancel_encrypt)
            ll_count.visibility = View.INVISIBLE
        }

        Glide.with(this)
            .asGif()
            .load(R.mipmap.gif_card2)
            .into(iv_card)

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        // Requests the encrypted card count for this user.
        presenter.getEncryptCardNum(uid!!)

        setListener(object : NfcListener {
            override fun idGet(id: String) {
                card_num = id
            }

            // Any mode other than 1 goes to the decode confirmation.
            override fun onEncode(isFinish: Boolean) {
                if (isFinish) {
                    if (type == 1) {
                        presenter.sendCardEncryptionSyntony(uid!!, card_num!!)
                    } else {
                        presenter.sendCardDecodeSyntony(uid!!, card_num!!)
                    }
                }
            }

            override fun onError(code: Int) {
                // Codes other than these three show nothing.
                if (code == NFC_NOT_SUPPORT) {
                    Toast.makeText(this@EncryptActivity, "设备不支持nfc", Toast.LENGTH_SHORT).show()
                } else if (code == NFC_KEY_WRONG) {
                    if (type == 1) {
                        Toast.makeText(this@EncryptActivity, "卡片加密前就已加密", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@EncryptActivity, "卡片取消加密前就已取消加密", Toast.LENGTH_SHORT).show()
                    }
                } else if (code == NFC_CARD_WRONG) {
                    Toast.makeText(this@EncryptActivity, "外部卡", Toast.LENGTH_SHORT).show()
                }
            }

            override fun readNum(number: String) {
            }

            // The parameter type is the card kind and shadows the mode field, so the mode is read
            // through this@EncryptActivity.
            override fun onReadCardType(type: Int) {
                // CPU cards are handled by helpers called directly here, without a presenter
                // request.
                if (type == CPU_CARD) {
                    if (this@EncryptActivity.type == 1) {
                        encryptAndCreateFileToCupCard()
                    } else {
                        clearCpuCard()
                    }
                } else if (type == M1_CARD) {
                    if (this@EncryptActivity.type == 1) {
                        if (encryptReady) {
                            // Compares the scanned id with the last card that succeeded.
                            if (card_num == old_card_num) {
                                Toast.makeText(this@EncryptActivity, "重复卡", Toast.LENGTH_SHORT).show()
                            } else {
                                val phone = UserPreference.getString(UserPreference.MOBILE, "")
                                presenter.sendCardEncryption(uid!!, card_num!!, phone!!)
                            }
                        } else {
                            Toast.makeText(this@EncryptActivity, "需要选择至少一块扇区来加密", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // 取消加密只发送card,key为空
                        presenter.sendCardDecode(uid!!, card_id!!, "")
                    }
                }
            }

            override fun encryptFinish() {
                presenter.sendCardEncryptionSyntony(uid!!, card_num!!)
            }

            override fun decodeFinish() {
                presenter.sendCardDecodeSyntony(uid!!, card_num!!)
            }

            override fun onCardDecoded() {
                Toast.makeText(this@EncryptActivity, "取消加密成功", Toast.LENGTH_SHORT).show()
            }

            override fun nfcFinish() {
            }

            override fun nfcOn() {

            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-initialises NFC each time the screen resumes.
        initNfc()
    }

    override fun encrypt(bean: EncryptBean) {
        // Saves the chosen sectors before writing, so the next visit preselects them in the grid.
        UserPreference.putString(UserPreference.SECTION, "$section1,$section2,$section3")
        writeAndEncryptThreeSection(bean, section1, section2, section3)
    }

    override fun clearAllSection(bean: EncryptBean) {
        clearAllM1Section(bean.key, bean.syncdata)
    }

    override fun handleData(bean: NfcBean) {
        LogUtil.i("api", "section = ${bean.section}")
        readData(bean.key, bean.section)
    }

    override fun showCardNum(num: Int) {
        tv_num.text = num.toString()
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {

        // Refreshes the count after every successful operation, in either mode.
        presenter.getEncryptCardNum(uid!!)

        if (type == 1) {
            Toast.makeText(this, "加密成功", Toast.LENGTH_SHORT).show()
            // Both branches remember the card and clear card_num, which is what the repeat check
            // in onReadCardType compares against.
            old_card_num = card_num
            card_num = ""
        } else {
            Toast.makeText(this, "取消加密成功", Toast.LENGTH_SHORT).show()
            old_card_num = card_num
            card_num = ""
        }
    }

}
