package com.soltevel.coslock.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soltevel.coslock.MyApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Util {

    /**
     * Told the time picked in a picker, in Unix seconds.
     */
    interface CallbackListener {
        fun onPick(time: Int)
    }

    /**
     * Text formats of the time helpers, by code:
     * 1 "yyyy-MM-dd HH:mm:ss" (time-limited PINs, face schedules),
     * 6 "yy/MM/dd HH:mm" (the validity column of the card and PIN lists),
     * 8 and 9 "yyyy/MM/dd HH:mm" (the validity rows the pickers fill).
     */
    private fun pattern(type: Int): String {
        return when (type) {
            6 -> "yy/MM/dd HH:mm"
            8, 9 -> "yyyy/MM/dd HH:mm"
            else -> "yyyy-MM-dd HH:mm:ss"
        }
    }

    fun isEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
    }

    /**
     * True when the app shows Chinese (the language chosen in the app, else the phone's).
     */
    fun isChinese(context: Context): Boolean {
        return "zh" == context.resources.configuration.locale.language
    }

    /**
     * The value of the "language" request header for a locale: "zh-CN" for Chinese, "ru-RU" for
     * Russian, else the language code ("en", "ja", ...), the same codes LanguageSelectActivity
     * stores.
     */
    fun getLocaleLanguage(locale: Locale): String {
        return when (locale.language) {
            "zh" -> "zh-CN"
            "ru" -> "ru-RU"
            "" -> "en"
            else -> locale.language
        }
    }

    fun getFormatDate(date: Date, type: Int): String {
        return SimpleDateFormat(pattern(type), Locale.getDefault()).format(date)
    }

    /**
     * time in milliseconds.
     */
    fun getFormatDate(time: Long, type: Int): String {
        return getFormatDate(Date(time), type)
    }

    /**
     * Unix seconds as text in format type.
     */
    fun Integer2String(time: Int, type: Int): String {
        return getFormatDate(time * 1000L, type)
    }

    /**
     * Text in format type to Unix seconds; 0 when the text does not match the format.
     */
    fun String2Integer(time: String?, type: Int): Int {
        if (isEmpty(time)) {
            return 0
        }
        return try {
            val date = SimpleDateFormat(pattern(type), Locale.getDefault()).parse(time!!)
            if (date == null) 0 else (date.time / 1000).toInt()
        } catch (e: ParseException) {
            LogUtil.e("time", "$time does not match ${pattern(type)}")
            0
        }
    }

    /**
     * "130" with "," and 1 -> "1,3,0": mark put between every step characters.
     */
    fun insertMark(str: String, mark: String, step: Int): String {
        if (step <= 0 || str.length <= step) {
            return str
        }
        return str.chunked(step).joinToString(mark)
    }

    /**
     * MD5 of the UTF-8 bytes of str as 32 lower-case hex digits.
     */
    fun encodeMd5(str: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(str.toByteArray(Charsets.UTF_8))
        return ByteTool.bytesToHex(digest)
    }

    /**
     * 12 hex digits read from a scan record -> the "AA:BB:CC:DD:EE:FF" form Android uses for
     * Bluetooth addresses.
     */
    fun getMacString(mac: String): String {
        return mac.uppercase(Locale.ROOT).chunked(2).joinToString(":")
    }

    /**
     * A Bluetooth address in the "AA:BB:CC:DD:EE:FF" form (either case).
     */
    fun isMac(mac: String): Boolean {
        return mac.matches(Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"))
    }

    /**
     * Only digits, at least one.
     */
    fun isOnNum(str: String): Boolean {
        return str.matches(Regex("^[0-9]+$"))
    }

    /**
     * Only hex digits, at least one.
     */
    fun isOnlyHex(str: String): Boolean {
        return str.matches(Regex("^[0-9A-Fa-f]+$"))
    }

    /**
     * Only ASCII letters and digits, at least one.
     */
    fun isOnlyLetterNum(str: String): Boolean {
        return str.matches(Regex("^[A-Za-z0-9]+$"))
    }

    /**
     * Writes bytes (an image) to a new file in the app's cache and returns it; null on failure.
     */
    fun getFileByBytes(bytes: ByteArray?): File? {
        val context = MyApp.instance ?: return null
        if (bytes == null) {
            return null
        }
        val file = File(context.cacheDir, "img_" + System.currentTimeMillis() + ".jpg")
        return try {
            FileOutputStream(file).use { it.write(bytes) }
            file
        } catch (e: IOException) {
            LogUtil.e("file", "write ${file.name} failed: ${e.message}")
            null
        }
    }

    /**
     * Image from the server (url), cropped to a circle; placeholder while loading and on failure.
     */
    fun loadServiceRoundImg(imageView: ImageView, url: String?, placeholder: Int) {
        Glide.with(imageView.context.applicationContext)
            .load(url)
            .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /**
     * Image from the server (url), filling the view as a rectangle.
     */
    fun loadServiceRectangleImg(imageView: ImageView, url: String?, placeholder: Int) {
        Glide.with(imageView.context.applicationContext)
            .load(url)
            .apply(RequestOptions.centerCropTransform().placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /**
     * Image from the server (url) as it is.
     */
    fun loadServiceImg(imageView: ImageView, url: String?, placeholder: Int) {
        Glide.with(imageView.context.applicationContext)
            .load(url)
            .apply(RequestOptions().placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /**
     * Image from the phone (a file path or content URI), cropped to a circle.
     */
    fun loadLocalRoundImg(imageView: ImageView, path: String?, placeholder: Int) {
        Glide.with(imageView.context.applicationContext)
            .load(path)
            .apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder))
            .into(imageView)
    }

    /**
     * Picks date, hour and minute, starting from time (a time in one of the formats above); days
     * before today cannot be picked. tv shows the pick in format 8.
     */
    fun onHourMimuteTimePicker(context: Context, tv: TextView, time: String?) {
        pickTime(context, time, true, true) { calendar ->
            tv.text = getFormatDate(calendar.time, 8)
        }
    }

    /**
     * Like onHourMimuteTimePicker, for whole hours: tv shows "yyyy-MM-dd HH:00:00" (format 1).
     */
    fun onHourTimePicker(context: Context, tv: TextView, time: String?) {
        pickTime(context, time, true, false) { calendar ->
            tv.text = getFormatDate(calendar.time, 1)
        }
    }

    /**
     * Like onHourMimuteTimePicker, with the seconds dropped: tv shows "yyyy-MM-dd HH:mm:00"
     * (format 1).
     */
    fun onHourMimuteTimePickerAndSubMinute(context: Context, tv: TextView, time: String?) {
        pickTime(context, time, true, true) { calendar ->
            tv.text = getFormatDate(calendar.time, 1)
        }
    }

    /**
     * onHourMimuteTimePicker that also tells listener the picked time in Unix seconds.
     */
    fun onHourMimuteTimePickerWithListener(
        context: Context,
        tv: TextView,
        time: String?,
        listener: CallbackListener
    ) {
        pickTime(context, time, true, true) { calendar ->
            tv.text = getFormatDate(calendar.time, 8)
            listener.onPick((calendar.timeInMillis / 1000).toInt())
        }
    }

    /**
     * onHourMimuteTimePickerWithListener where past days can be picked too.
     */
    fun onHourMimuteTimePickerWithListenerAndNoLimitStart(
        context: Context,
        tv: TextView,
        time: String?,
        listener: CallbackListener
    ) {
        pickTime(context, time, false, true) { calendar ->
            tv.text = getFormatDate(calendar.time, 8)
            listener.onPick((calendar.timeInMillis / 1000).toInt())
        }
    }

    /**
     * A date dialog, then a 24-hour time dialog; onPicked gets the result with seconds at 0 (and
     * minutes at 0 when withMinute is false). Cancelling either dialog picks nothing.
     */
    private fun pickTime(
        context: Context,
        time: String?,
        limitStart: Boolean,
        withMinute: Boolean,
        onPicked: (Calendar) -> Unit
    ) {
        val calendar = Calendar.getInstance()
        calendar.time = parseAny(time) ?: Date()
        val dateDialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                TimePickerDialog(
                    context,
                    { _, hourOfDay, minute ->
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calendar.set(Calendar.MINUTE, if (withMinute) minute else 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        onPicked(calendar)
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    if (withMinute) calendar.get(Calendar.MINUTE) else 0,
                    true
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        if (limitStart) {
            dateDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        }
        dateDialog.show()
    }

    /**
     * time in any of the formats above, or as Unix seconds; null when it is none of them.
     */
    private fun parseAny(time: String?): Date? {
        if (isEmpty(time)) {
            return null
        }
        val text = time!!.trim()
        if (isOnNum(text) && text.length <= 10) {
            return Date(text.toLong() * 1000)
        }
        for (type in intArrayOf(1, 6, 8)) {
            try {
                val date = SimpleDateFormat(pattern(type), Locale.getDefault()).parse(text)
                if (date != null) {
                    return date
                }
            } catch (e: ParseException) {
                // try the next format
            }
        }
        return null
    }
}
