package com.soltevel.coslock.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR code images made with zxing.
 */
class QRcode {

    /**
     * content as a black-on-white QR code of SIZE x SIZE pixels (UTF-8, error correction M, a
     * one-module margin); a blank white image if content cannot be encoded.
     */
    fun qrcode(content: String): Bitmap {
        val pixels = IntArray(SIZE * SIZE) { Color.WHITE }
        try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints)
            for (y in 0 until SIZE) {
                for (x in 0 until SIZE) {
                    if (matrix.get(x, y)) {
                        pixels[y * SIZE + x] = Color.BLACK
                    }
                }
            }
        } catch (e: WriterException) {
            LogUtil.e("qr", "encode failed: ${e.message}")
        } catch (e: IllegalArgumentException) {
            LogUtil.e("qr", "encode failed: ${e.message}")
        }
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE)
        return bitmap
    }

    companion object {
        private const val SIZE = 500
    }
}
