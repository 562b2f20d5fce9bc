package com.soltevel.coslock.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.soltevel.coslock.R
import com.soltevel.coslock.base.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Reads a QR code from a photo taken with the camera or picked from the gallery (decoded by
 * zxing) and hands its text back to the caller, with RESULT_OK, under the "SCAN_RESULT" extra.
 * Leaving the screen without a code returns RESULT_CANCELED.
 */
class QrScanActivity : BaseActivity() {
    private val REQUEST_CAMERA = 1
    private val REQUEST_ALBUM = 2

    /**
     * Where the camera app writes the full-size photo; null when no such entry could be made, and
     * the camera's small preview bitmap is used instead.
     */
    private var photoUri: Uri? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_qr_scan
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(findViewById<View>(R.id.naviView))
        findViewById<TextView>(R.id.tv_title).text = "扫描二维码"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_camera).setOnClickListener { takePhoto() }
        findViewById<TextView>(R.id.tv_album).setOnClickListener { pickImage() }
    }

    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoUri = try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } catch (e: Exception) {
            null
        }
        if (photoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }
        try {
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: ActivityNotFoundException) {
            deletePhoto()
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            // the camera permission was refused
            deletePhoto()
            Toast.makeText(this, "缺少相机权限，无法拍照", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        try {
            startActivityForResult(intent, REQUEST_ALBUM)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
            return
        }
        var bitmap: Bitmap? = null
        if (resultCode == Activity.RESULT_OK) {
            bitmap = if (requestCode == REQUEST_CAMERA) {
                if (photoUri != null) loadBitmap(photoUri!!) else data?.extras?.get("data") as? Bitmap
            } else {
                if (data?.data != null) loadBitmap(data.data!!) else null
            }
        }
        if (requestCode == REQUEST_CAMERA) {
            deletePhoto()
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val text = if (bitmap == null) null else decode(bitmap)
        if (text == null) {
            Toast.makeText(this, "未识别到二维码，请重新拍摄或选择图片", Toast.LENGTH_SHORT).show()
            return
        }
        val result = Intent()
        result.putExtra("SCAN_RESULT", text)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Decodes the image at uri scaled down so that its longer side stays within 1600 px; null when
     * it cannot be read.
     */
    private fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) {
                sample *= 2
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sample
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The text of the QR code in the bitmap, or null when zxing finds none.
     */
    private fun decode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true
        )
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            null
        }
    }

    /**
     * Removes the gallery entry made for the camera photo, which is only needed until it is read.
     */
    private fun deletePhoto() {
        if (photoUri != null) {
            try {
                contentResolver.delete(photoUri!!, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            photoUri = null
        }
    }
}
