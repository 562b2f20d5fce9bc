package com.soltevel.coslock.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * JSON through one shared Gson. fromJson takes the target type as a Type, usually
 * `object : TypeToken<X>() {}.type`, so generic beans keep their type arguments.
 */
object GsonUtils {

    private val gson = Gson()

    fun toJson(obj: Any?): String {
        return gson.toJson(obj)
    }

    fun <T> fromJson(json: String?, type: Type): T {
        return gson.fromJson(json, type)
    }
}
