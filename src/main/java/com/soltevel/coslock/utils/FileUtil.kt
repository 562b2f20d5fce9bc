/*
 * Reads files into strings or bytes, shows image files in an ImageView with optional circular
 * cropping, and writes, deletes or publishes bitmaps. Publishing to the album depends on the
 * platform level. From API 30 on, saveImageToGallery2 inserts a pending MediaStore entry, writes
 * PNG data into it and then releases it. Below that level, a JPEG is written to the root of
 * external storage and a media-scan broadcast is sent. Most failures are printed or swallowed
 * rather than thrown to the caller.
 */
package com.soltevel.coslock.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast

import com.soltevel.coslock.MyApp

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

object FileUtil {
    fun getSaveFile(context: Context): File {
        // Each call returns the same fixed path in internal storage, so later saves overwrite
        // earlier ones.
        return File(context.filesDir, "pic.jpg")
    }

    /*读取大文件，返回字符串*/
    @Throws(IOException::class)
    fun readFileAsString(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }
        // The limit is 1 GiB, or 1073741824 bytes. The length is in bytes while the builder's
        // capacity is in chars, so the capacity is only an estimate.
        if (file.length() > 1024 * 1024 * 1024) {
            throw IOException("File is too large")
        }

        val sb = StringBuilder(file.length().toInt())
        val stream = InputStreamReader(FileInputStream(filePath))
        val buf = CharArray(10240)
        var len: Int
        // Reads up to 10240 chars per pass and stops when read returns -1 at end of stream.
        do {
            len = stream.read(buf)
            if (len <= 0) {
                break
            }
            sb.append(buf, 0, len)
        } while (true)
        stream.close()
        return sb.toString()
    }

    /**
     * 返回文件的字符字节流
     *
     * @throws IOException Signals that an I/O exception of some sort has occurred.
     */
    @Throws(IOException::class)
    fun readFileByBytes(filePath: String): ByteArray {
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }

        val bos: ByteArrayOutputStream? = ByteArrayOutputStream(file
                .length().toInt())
        var bis: BufferedInputStream? = null
        try {
            bis = BufferedInputStream(FileInputStream(file))
            val buffer = ByteArray(1024)
            var length: Int
            // Copies in 1024-byte chunks until read returns -1.
            while (-1 != bis.read(buffer, 0, buffer.size).also { length = it }) {
                bos!!.write(buffer, 0, length)
            }
            return bos!!.toByteArray()
        } finally {
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            bos!!.close()
        }
    }

    fun setFileImage(urlPath: String?, imageView: ImageView, ifNeedCircle: Boolean) {
        val file = File(urlPath)
        try {
            // If the stream cannot be decoded, decodeStream gives null. The circular path then
            // throws inside circleBitmap, and that error is caught and printed below.
            FileInputStream(file).use { fis ->
                val bitmap = BitmapFactory.decodeStream(fis)
                if (ifNeedCircle) {
                    imageView.setImageBitmap(circleBitmap(bitmap))
                } else {
                    imageView.setImageBitmap(bitmap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The output is a square as wide as the input, and its height is ignored. A 200×300 bitmap
     * gives 200×200, keeping the top 200 rows. A 200×100 bitmap leaves the lower half transparent.
     */
    fun circleBitmap(bitmap: Bitmap?): Bitmap {
        val width = bitmap!!.width
        val circleBitmap = Bitmap.createBitmap(width, width,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(circleBitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f, paint)
        // The circle must be drawn before this mode is set. SRC_IN then keeps bitmap pixels only
        // where the circle's pixels already exist.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return circleBitmap
    }

    /**
     * Returns true for any existing path, file or folder. Otherwise it creates the folder chain
     * and returns whether that worked, so calling it has a side effect.
     */
    fun fileIsExist(fileName: String?): Boolean {
        val dirs = File(fileName)
        return if (dirs.exists()) {
            true
        } else /* 创建文件夹 */
            dirs.mkdirs()
    }

    fun saveBitmap(name: String?, bm: Bitmap, mContext: Context) {
        // If external cache storage is unavailable, externalCacheDir is null and the !! throws.
        val rootPath: String = mContext.applicationContext.externalCacheDir!!.absolutePath
        val path = "$rootPath/images/"
        if (fileIsExist(path)) {
            val f = File(path, name)
            try {
                val out = FileOutputStream(f)
                // The JPEG is saved at quality 80 into the app's external cache images folder.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 将图片保存到本地相册
     */
    fun saveBitmapToAlbum(bitmap: Bitmap, mContext: Context, picName: String, packageName: String) {
        // Before API 30, the direct-file path is taken. From API 30 on, the MediaStore path is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveImageToGallery2(mContext, bitmap, picName, packageName)
        } else {
            saveBitmap(bitmap, mContext, picName)
        }
    }

    private fun saveBitmap(bitmap: Bitmap, context: Context, picName: String) {
        val storePath = Environment.getExternalStorageDirectory().toString()

        val appDir = File(storePath, "$picName.JPEG")
        try {
            // This writes to the root of external storage with full JPEG quality. Any error is
            // swallowed silently and no toast appears.
            val fos = FileOutputStream(appDir)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            // 发送广播，通知刷新图库的显示
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val uri: Uri = Uri.fromFile(appDir)
            intent.data = uri
            context.sendBroadcast(intent)
            Toast.makeText(context, "图片已保存到手机相册", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    fun saveImageToGallery2(context: Context, image: Bitmap, picName: String, packageName: String) {
        // 文件名
        val now = System.currentTimeMillis()
        val dtFormat = SimpleDateFormat("yyyyMMdd-HHmmss")
        val dt = dtFormat.format(Date(now))
        // The name takes the form picName_yyyyMMdd-HHmmss.png.
        val fileName = String.format("${picName}_%s.png", dt)
        val media = ContentValues()
        val folderName: String = packageName
        // The image is placed under Pictures/ in a subfolder named after the given packageName.
        media.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName)
        media.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // MediaStore date columns hold seconds, hence the division by 1000.
        media.put(MediaStore.Images.Media.DATE_ADDED, now / 1000)
        media.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000)
        media.put(MediaStore.Images.Media.DATE_EXPIRES, now / 1000)
        // 图片有一个 IS_PENDING 状态。在状态为1的时候意味着只有你的程序才可见，在写入完毕设置IS_PENDING 为 0后，才会扫描给其他程序可见
        media.put(MediaStore.Images.Media.IS_PENDING, 1)
        val contentResolver = context.contentResolver
        // insert may return null, and the !! below would then throw an exception that is not an
        // IOException, which the catch does not handle.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media)
        try {
            contentResolver.openOutputStream(uri!!).use { os ->
                if (!image.compress(
                                Bitmap.CompressFormat.PNG,
                                100,
                                os
                        )) {
                    // A false result from compress becomes an IOException, so the catch deletes
                    // the half-made entry.
                    throw IOException("Failed to compress")
                }
            }
            // 在成功写入后，解除标记，让其他应用可访问
            media.clear()
            media.put(MediaStore.Images.Media.IS_PENDING, 0)
            // The expiry was set only while the entry was pending. It is cleared together with
            // IS_PENDING so that the finished image is kept.
            media.putNull(MediaStore.Images.Media.DATE_EXPIRES)
            contentResolver.update(uri, media, null, null)
            Toast.makeText(context, "图片已保存到手机相册", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            // Don't leave an orphan entry in the MediaStore
            contentResolver.delete(uri!!, null)
        }
    }

    fun deleteBitmap(name: String?, bm: Bitmap, mContext: Context) {
        val rootPath: String = Environment.getExternalStorageDirectory().absolutePath
        // The folder is external storage root/app label/images/. fileIsExist creates that folder
        // if it is missing, even though this method only deletes.
        val path = rootPath + "/" + MyApp.instance!!.getString(MyApp.instance!!.applicationInfo.labelRes) + "/images/"
        //自己项目的名称 SD卡存的文件夹名
        if (fileIsExist(path)) {
            val f = File(path, name)
            try {
                // Only a regular file is removed, and a missing name leaves everything as it is.
                if (f.isFile) {
                    f.delete()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
