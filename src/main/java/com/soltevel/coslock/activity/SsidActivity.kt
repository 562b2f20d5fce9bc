/*
 * Lists the Wi-Fi networks from the latest WifiManager scan, drops those with an empty SSID, and
 * returns the chosen name to the caller. Tapping a 5 GHz entry only shows a toast. Tapping any
 * other entry puts the SSID into the launching intent and finishes with result code 11.
 */
package com.soltevel.coslock.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltevel.coslock.R
import com.soltevel.coslock.adapter.SsidAdapter
import com.soltevel.coslock.base.BaseActivity
import com.soltevel.coslock.utils.Util

import kotlinx.android.synthetic.main.activity_ssid.*

class SsidActivity : BaseActivity(){
    var adapter : SsidAdapter?=null
    var wManager: WifiManager?=null
    override fun showSuccess(msg: String) {
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun getLayoutId(): Int = R.layout.activity_ssid

    override fun initView() {
        val naviView = findViewById<View>(R.id.naviView)
        extendView(naviView)
        tv_title.text = "WIFI"
        iv_back.setOnClickListener { finish() }
        wManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ssid = wManager?.scanResults
        // 去掉没有ssid的wifi
        var i = 0
        // size keeps the original count, so size-ssid.size is how many entries have been removed
        // so far, and subtracting it from i maps the loop counter onto the shrinking list.
        // Example: for [empty, B, C], i=0 removes index 0, then i=1 reads index 1-1=0 (B) and i=2
        // reads index 1 (C).
        val size : Int = ssid!!.size
        while (i < size) {
            if (Util.isEmpty(ssid[i-(size-ssid.size)].SSID)) {
                ssid.removeAt(i-(size-ssid.size))
            }
            i++
        }
        if(adapter==null){
            adapter = SsidAdapter(this,ssid)
            adapter!!.listener = object :SsidAdapter.SsidListener{
                override fun onTouch(ssid:String,is5GHz:Boolean) {
                    if(is5GHz){
                        val toast = Toast.makeText(this@SsidActivity,getString(R.string._2_4gwifi),Toast.LENGTH_SHORT)
                        toast.show()
                    }else{
                        returnString(ssid)
                    }
                }
            }
            recycler.adapter = adapter
            recycler.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        }else{
            adapter!!.notifyDataSetChanged()
        }
    }
    fun returnString(ssid: String){
        // The launching intent is reused as the result and carries the SSID under the "name"
        // extra.
        intent.putExtra("name",ssid)
        setResult(11,intent)
        finish()
    }
}
