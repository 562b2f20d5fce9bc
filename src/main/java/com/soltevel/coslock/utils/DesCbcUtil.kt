/*
 * Encrypts text with DES in CBC mode under a caller's key and the fixed IVPrams vector, returning
 * the result of ByteTool.bytesToHex, and decrypts raw cipher bytes back to text. Each call builds
 * its own key and cipher, so no state is kept between calls.
 */
package com.soltevel.coslock.utils

import java.security.Key
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

object DesCbcUtil {

    /**
     * 向量
     */
    const val IVPrams = "Mv\$Lock&"

    fun encode(key: String, data: String): String {
        return encode(key, data.toByteArray())
    }

    /**
     * DESKeySpec uses only the first 8 bytes of the key's UTF-8 form; a shorter key fails, and
     * that failure, like every other one here, is rethrown wrapped in a plain Exception.
     */
    private fun encode(key: String, data: ByteArray): String {
        try {
            //从原始密钥数据创建DESKeySpec对象
            val dks = DESKeySpec(key.toByteArray())

            //创建一个密匙工程
            val keyFactory = SecretKeyFactory.getInstance("DES")

            //用密匙工厂生成密匙
            val secretKey: SecretKey = keyFactory.generateSecret(dks)

            // 加密
            val cipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val iv = IvParameterSpec(IVPrams.toByteArray())
            cipher.init(Cipher.ENCRYPT_MODE, secretKey as Key, iv as AlgorithmParameterSpec)
            // PKCS5 padding always adds 1 to 8 bytes, so 10 input bytes give 16 cipher bytes.
            val bytes: ByteArray = cipher.doFinal(data)
            return ByteTool.bytesToHex(bytes)
        } catch (e: Exception) {
            throw Exception(e)
        }
    }

    fun decode(key: String, data: ByteArray): String {
        try {
            //从原始密钥数据创建DESKeySpec对象
            val dks = DESKeySpec(key.toByteArray())

            //创建一个密匙工程
            val keyFactory = SecretKeyFactory.getInstance("DES")

            //用密匙工厂生成密匙
            val secretKey: SecretKey = keyFactory.generateSecret(dks)

            // 解密
            val cipher: Cipher = Cipher.getInstance("DES/CBC/NoPadding")
            val iv = IvParameterSpec(IVPrams.toByteArray())
            cipher.init(Cipher.DECRYPT_MODE, secretKey as Key, iv as AlgorithmParameterSpec)
            val bytes: ByteArray = cipher.doFinal(data)
            val result = String(bytes)
            // NoPadding leaves encode's padding bytes in place, and cutting after the last '}'
            // removes them: 16 decrypted bytes for a 10-byte text ending in '}' shrink back to 10.
            // With no '}', the result is empty.
            return result.substring(0, result.lastIndexOf("}") + 1)
        } catch (e: Exception) {
            throw Exception(e)
        }
    }
}
