/*
 * Lists a manager's credentials as item_adapter_pass rows, each a PIN, fingerprint or card
 * according to PassBean.type, with a label, icon and value. onBindViewHolder picks these per type
 * and makes the whole row open UpdatePasswordNoteActivity. The bundle it passes holds data,
 * manager_id and a type key. PIN values pass through hidePassword before display.
 */
package com.soltevel.coslock.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.UpdatePasswordNoteActivity
import com.soltevel.coslock.bean.PassBean
import org.jetbrains.anko.imageResource

class PassAdapter(var context: Context, var list: ArrayList<PassBean>) :  RecyclerView.Adapter<PassAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_adapter_pass, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

            var info = list[position]
            // Types 1, 2 and 3 map to PIN, fingerprint and card; a row with any other type gets no
            // label, icon, value or click listener set here.
            when (info.type) {
                1 -> {
                    holder.tv!!.text = context.getString(R.string.manager_pass_pin)
                    holder.iv!!.imageResource = R.drawable.record_pin
                    // Only the PIN is masked; fingerprint and card numbers are shown as stored.
                    holder.pass!!.text = hidePassword(info.password)
                    holder.root!!.setOnClickListener {
                        val bundle = Bundle()
                        // The PIN row sends an empty data extra, while the fingerprint and card
                        // rows below send their number as data.
                        bundle.putString("data", "")
                        bundle.putInt("manager_id",info.manager_id)
                        // Each branch sets a distinct type extra, manager_password,
                        // manager_fingerprint or manager_card, alongside the same manager_id.
                        bundle.putString("type", "manager_password")
                        val intent = Intent(context, UpdatePasswordNoteActivity::class.java)
                        intent.putExtras(bundle)
                        context.startActivity(intent)

                    }
                }
                2 -> {
                    holder.tv!!.text = context.getString(R.string.manager_pass_fingerprint)
                    holder.iv!!.imageResource = R.drawable.record_fingerprint
                    holder.pass!!.text = info.fingerprint_num
                    holder.root!!.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putString("data", info.fingerprint_num)
                        bundle.putInt("manager_id",info.manager_id)
                        bundle.putString("type", "manager_fingerprint")
                        val intent = Intent(context, UpdatePasswordNoteActivity::class.java)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                }
                3 -> {
                    holder.tv!!.text = context.getString(R.string.manager_pass_card)
                    holder.iv!!.imageResource = R.drawable.record_card
                    holder.pass!!.text = info.card_num
                    holder.root!!.setOnClickListener {
                        val bundle = Bundle()
                        bundle.putString("data", info.card_num)
                        bundle.putInt("manager_id",info.manager_id)
                        bundle.putString("type", "manager_card")
                        val intent = Intent(context, UpdatePasswordNoteActivity::class.java)
                        intent.putExtras(bundle)
                        context.startActivity(intent)

                    }
                }
            }

    }

    override fun getItemCount(): Int = list.size

    /**
     * Views are looked up once per holder; root is the clickable frame that each bind reattaches
     * its listener to.
     */
    class MyHolder(itemView:View) : RecyclerView.ViewHolder(itemView){
        var iv: ImageView? = itemView.findViewById<ImageView>(R.id.iv_type)
        var tv: TextView? = itemView.findViewById<TextView>(R.id.tv_type)
        var pass: TextView? = itemView.findViewById<TextView>(R.id.tv_pass)
        var root: FrameLayout? = itemView.findViewById<FrameLayout>(R.id.root)
    }

    // Masks a six-character password, keeping only its first two characters visible
    private fun hidePassword(pass:String) : String{
        // Any length other than six is returned unchanged, so a four-character PIN shows in full.
        // For six, e.g. "123456", the loop keeps indexes 0 and 1 and stars indexes 2 to 5, giving
        // "12****".
        if(pass.length != 6) return pass
        else {
            var buffer = StringBuffer()
            for (i in 0 until 6){
                if (i < 2){
                    buffer.append(pass[i])
                }else{
                    buffer.append("*")
                }
            }
            return buffer.toString()
        }

    }





}
