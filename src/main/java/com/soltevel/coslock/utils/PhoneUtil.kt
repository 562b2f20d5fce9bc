/*
 * Holds simple input checks: a loose phone test based on length and the absence of "@", a regex
 * mail test and a price test.
 */
package com.soltevel.coslock.utils

import java.util.regex.Pattern

object PhoneUtil {
    fun isPhone(phone: String): Boolean {
        return phone.length >= 11 && !phone.contains("@")
    }

    fun isMail(mail: String): Boolean {
        var regEx1 = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"
        var p = Pattern.compile(regEx1)
        var m = p.matcher(mail)
        return m.matches()
    }

    /**
     * 判断数据是否含有小数点。有则判断精度是否是2位
     */
    fun isPrice(price: String): Boolean {
        var str = price
        // Whole numbers get ".00" added, so "12" passes, while "12.345" fails the two-decimal
        // limit.
        if (!price.contains("."))
            str = price + ".00"

        var regEx1 = "\\d{1,10}(\\.\\d{1,2})?$"
        var p = Pattern.compile(regEx1)
        var m = p.matcher(str)
        return m.matches()
    }
}
