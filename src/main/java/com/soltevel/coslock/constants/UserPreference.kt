/*
 * Stores user session, login fields and app flags in one private SharedPreferences file named by
 * sp_name, plus a second file, save_mobile, that holds just the last mobile number. The keys below
 * are plain string names passed to the typed put/get helpers, and every helper reopens the file
 * through the context getter. deleteSharePreferences logs the user out: it first copies the mobile
 * number into save_mobile, where getSave reads it back, and then removes the identity keys from
 * the main file.
 */
package com.soltevel.coslock.constants

import android.content.Context
import android.content.SharedPreferences

import com.soltevel.coslock.MyApp
import com.soltevel.coslock.utils.Util

object UserPreference {
    var sp_name = "surpriselock"
    val USERID = "userid"
    val REALNAME = "realname"
    val NICKNAME = "nickname"
    val MOBILE = "mobile"
    val AVATAR = "avatar"
    val OPENID = "openid"
    val ISAUTH = "is_auth"
    val STATUS = "status"
    val PSWD = "pswd"
    var OPEN_ID = "open_id"
    var KEY = "server_key"
    var DES_KEY = "des_key"
    var LANGUAGE = "language"
    var LANGUAGEID = "language_id"
    var APP_OUT = "app_out"
    var MANAGEID = "manage_id"

    var VOICE = "voice"
    var PRI = "pri"
    var CASH = "cash"
    var MEMBER = "member"
    var FINGER = "finger"
    var WX = "wx"
    var PER = "per"
    var file = "save"
    var SC = "sc"
    var LOC = "loac"
    var LOC3 = "loaccc"
    var LOC2 = "loacc"
    var CAMERA = "camera"
    var REGISTRATIONID = "registrationId"
    var BIND = "bind"
    var ASK = "ask"
    var VT = "vt"
    var AD = "ad"
    var TOKEN = "token"
    var SECTION = "section"

    /**
     * Fetched again on each access rather than cached; MyApp.getAppContext() must already be
     * non-null or the !! throws.
     */
    private val sharePreferences: SharedPreferences
        get() = MyApp.getAppContext()!!.getSharedPreferences(sp_name, Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) {
        sharePreferences.edit().putInt(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        sharePreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Missing keys read as true, so a flag counts as on until it is explicitly stored as false.
     */
    fun getBoolean(key: String): Boolean {
        return sharePreferences.getBoolean(key, true)
    }

    fun getInt(key: String, value: Int): Int {
        return sharePreferences.getInt(key, value)
    }

    fun putString(key: String, value: String?) {
        sharePreferences.edit().putString(key, value).apply()
    }

    fun getString(key: String, def: String): String? {
        return sharePreferences.getString(key, def)
    }


    /**
     * Reads from save_mobile, not sp_name, so the number survives deleteSharePreferences.
     */
    fun getSave(def: String): String? {
        return MyApp.instance!!.getSharedPreferences("save_mobile", Context.MODE_PRIVATE).getString(UserPreference.MOBILE, def)
    }

    fun deleteSharePreferences() {
        val sharedPreferences = MyApp.instance!!.getSharedPreferences(sp_name, Context.MODE_PRIVATE)
        val mobileSave = MyApp.instance!!.getSharedPreferences("save_mobile", Context.MODE_PRIVATE)
        // Read before the main editor below removes MOBILE; the save is skipped when Util.isEmpty
        // reports the value as empty.
        val value = getString(MOBILE, "")
        if (!Util.isEmpty(value)) {
            // clear() is applied before the puts, so only the saved mobile number remains
            val editor = mobileSave.edit()
            editor.putString(MOBILE, value)
            editor.clear()
            editor.apply()
        }
        // Only these ten keys are removed; OPENID and OPEN_ID are distinct keys, and entries such
        // as TOKEN, LANGUAGE and KEY stay in place.
        val editor = sharedPreferences.edit()
        editor.remove(USERID)
        editor.remove(REALNAME)
        editor.remove(NICKNAME)
        editor.remove(MOBILE)
        editor.remove(OPENID)
        editor.remove(ISAUTH)
        editor.remove(STATUS)
        editor.remove(AVATAR)
        editor.remove(PSWD)
        editor.remove(UserPreference.OPEN_ID)
        editor.apply()
    }
}
