/*
 * Wraps the app's private SharedPreferences file named by sp_name, with typed put and get helpers
 * keyed by the string constants declared here. Every write goes through apply(), so it is queued
 * in the background instead of committed before the call returns. A separate file, save_mobile,
 * keeps a mobile number past logout. deleteSharePreferences copies the current mobile into
 * save_mobile before wiping the main file, and getSave reads it back.
 */
package com.obtavex.share

import android.content.Context
import android.content.SharedPreferences

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.utils.Util

object UserPreference {
    val USERID = "userid"
    val PSWD = "pswd"
    val NICKNAME = "nickname"
    val REALNAME = "realname"
    val MOBILE = "mobile"
    val AVATAR = "avatar"
    val OPENID = "openid"
    val ISAUTH = "is_auth"
    val STATUS = "status"
    var sp_name = "surpriselock"

    //语言
    var LANGUAGE = "language"

    //语言id
    var LANGUAGEID = "language_id"

    //是否退出应用
    var APP_OUT = "app_out"

    //私钥
    var PRI = "pri"

    var OPEN_ID = "open_id"
    var KEY = "server_key" // 秘钥
    var DES_KEY = "des_key" // 秘钥

    var MANAGEID = "manage_id"

    //声音控制
    var VOICE = "voice"

    /**
     * The file is looked up on every call through the application context. The !! throws if MyApp
     * has no context yet, so these helpers can only run once the app is up.
     */
    private fun getSharePreferences(): SharedPreferences {
        return MyApp.getAppContext()!!.getSharedPreferences(sp_name, Context.MODE_PRIVATE)
    }

    fun putInt(key: String, value: Int) {
        getSharePreferences().edit().putInt(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        getSharePreferences().edit().putBoolean(key, value).apply()
    }

    /**
     * A key that was never written reads as true, so boolean flags such as VOICE start out on.
     */
    fun getBoolean(key: String): Boolean {
        return getSharePreferences().getBoolean(key, true)
    }

    fun getInt(key: String, value: Int): Int {
        return getSharePreferences().getInt(key, value)
    }

    fun putString(key: String, value: String?) {
        getSharePreferences().edit().putString(key, value).apply()
    }

    fun getString(key: String, def: String): String? {
        return getSharePreferences().getString(key, def)
    }

    /**
     * 读取 save_mobile 中单独保存的手机号
     */
    fun getSave(def: String): String? {
        return MyApp.instance!!.getSharedPreferences("save_mobile", Context.MODE_PRIVATE).getString(MOBILE, def)
    }

    /**
     * 清除 UserPreference 中的数据
     */
    fun deleteSharePreferences() {
        val sharedPreferences = MyApp.instance!!.getSharedPreferences(sp_name, Context.MODE_PRIVATE)
        val mSavePreference = MyApp.instance!!.getSharedPreferences("save_mobile", Context.MODE_PRIVATE)
        val mobile = UserPreference.getString(MOBILE,"")
        // The mobile is copied out only when Util.isEmpty rejects it; otherwise save_mobile keeps
        // its previous content.
        if (!Util.isEmpty(mobile)) {
            val savemps = mSavePreference.edit()
            savemps.putString(MOBILE, mobile)
            // The editor carries out clear() before any put, whatever the call order, so
            // save_mobile ends up holding only this number.
            savemps.clear()
            savemps.apply()
        }
        val share = sharedPreferences.edit()
        share.remove(USERID)
        share.remove(REALNAME)
        share.remove(NICKNAME)
        share.remove(MOBILE)
        share.remove(AVATAR)
        share.remove(OPENID)
        share.remove(ISAUTH)
        share.remove(STATUS)
        share.remove(AVATAR)
        share.remove(PSWD)
        share.remove(OPEN_ID)
        share.remove(KEY)
        share.remove(DES_KEY);
        // clear() empties the whole file, so unlisted keys such as LANGUAGE or VOICE are wiped as
        // well.
        share.clear()
        share.apply()
    }
}
