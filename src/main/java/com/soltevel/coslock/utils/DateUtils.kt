package com.soltevel.coslock.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * date as text in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd" -> "2024-05-01".
     */
    fun baseFormatDateTime(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }
}
