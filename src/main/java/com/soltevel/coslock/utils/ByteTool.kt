/*
 * Converts between hex text, byte arrays and ASCII or GBK text. Every conversion to hex goes
 * through bytesToHex, so its output is always lower case. Every parse from hex goes through
 * hexStringToBytes.
 */
package com.soltevel.coslock.utils

import java.nio.charset.Charset
import java.util.Locale

object ByteTool {

    /**
     * Serves as the digit table both ways: a digit's index is its nibble value, which is why
     * parsing lower-cases the input first.
     */
    private const val HEX = "0123456789abcdef"

    /**
     * 十六进制字符串转字节数组，"0A1B" -> [0x0A, 0x1B]；空串或 null 返回空数组
     */
    fun hexStringToBytes(hexString: String?): ByteArray {
        if (hexString == null || hexString.isEmpty()) {
            return ByteArray(0)
        }
        val hex = hexString.lowercase(Locale.ROOT)
        // Digits are taken in pairs, so an odd last digit is ignored.
        val length = hex.length / 2
        val d = ByteArray(length)
        for (i in 0 until length) {
            val pos = i * 2
            // The first digit's index, shifted four bits, is the high nibble. For example, "1b"
            // gives 1 shl 4 or 11 = 0x1B.
            d[i] = (HEX.indexOf(hex[pos]) shl 4 or HEX.indexOf(hex[pos + 1])).toByte()
        }
        return d
    }

    /**
     * 字节数组转小写十六进制字符串（门锁回包与代码里的 "4c000b020a0103020067a9" 等按小写比较）
     */
    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns a negative byte such as -1 into 255, so both shifts index HEX within
            // 0..15.
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 广播包等字节数组转十六进制字符串，null 返回 null
     */
    fun parseByte2HexStr(buf: ByteArray?): String? {
        return if (buf == null) null else bytesToHex(buf)
    }

    /**
     * ASCII 字符串转十六进制字符串，"AT" -> "4154"
     */
    fun asciiToHexString(str: String): String {
        return bytesToHex(str.toByteArray(Charsets.US_ASCII))
    }

    /**
     * 十六进制字符串转 ASCII 字符串（去掉补位的 00），"56312E30" -> "V1.0"
     */
    fun asciiHexToAsciiStr(hex: String): String {
        val bytes = hexStringToBytes(hex)
        return String(bytes.filter { it.toInt() != 0 }.toByteArray(), Charsets.US_ASCII)
    }

    /**
     * 字符串按 GBK 编码后的十六进制字符串，"张" -> "d5c5"
     */
    fun strToGbk_str(str: String): String {
        return bytesToHex(str.toByteArray(Charset.forName("GBK")))
    }
}
