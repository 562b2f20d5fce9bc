/*
 * Turns a picked image's Uri into a filesystem path. getImageAbsolutePath checks cases in this
 * order: a bare path or file URI, then document URIs by provider authority, then other content
 * URIs. Providers are asked through getDataColumn for the _data column. When that yields nothing,
 * copyToCache writes the bytes into the cache folder and returns the copy's path. A URI with any
 * other scheme gives "".
 */
package com.soltevel.coslock.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

object ImageLoaderUtils {

    /**
     * The file path of a picked image, for upload as a File. imageUri may be a plain path, a
     * file:// URI, a documents-provider URI or a content:// URI. When the provider gives no path
     * (scoped storage), the image is copied into the app's cache and that copy's path is returned.
     * "" when the image cannot be reached.
     */
    fun getImageAbsolutePath(context: Context, imageUri: Uri?): String {
        if (imageUri == null) {
            return ""
        }
        val scheme = imageUri.scheme
        // A Uri with no scheme is a bare path, so "/sdcard/a.jpg" comes back unchanged.
        if (scheme == null || "file".equals(scheme, ignoreCase = true)) {
            return imageUri.path ?: ""
        }
        if (DocumentsContract.isDocumentUri(context, imageUri)) {
            val docId = DocumentsContract.getDocumentId(imageUri)
            when (imageUri.authority) {
                "com.android.externalstorage.documents" -> {
                    // External-storage ids look like "primary:DCIM/a.jpg". Only the primary volume
                    // is mapped, to a file under the external storage directory; other volumes
                    // fall through to the copy.
                    val split = docId.split(":")
                    if ("primary".equals(split[0], ignoreCase = true) && split.size > 1) {
                        return File(Environment.getExternalStorageDirectory(), split[1]).absolutePath
                    }
                }
                "com.android.providers.downloads.documents" -> {
                    // A "raw:" id holds the file path itself after its four-character prefix.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4)
                    }
                    // A numeric id is looked up as a row of the public downloads provider. A
                    // non-numeric id goes straight to the copy.
                    val id = docId.toLongOrNull()
                    if (id != null) {
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), id
                        )
                        val path = getDataColumn(context, contentUri, null, null)
                        if (!path.isNullOrEmpty()) {
                            return path
                        }
                    }
                }
                "com.android.providers.media.documents" -> {
                    val split = docId.split(":")
                    // Media ids are "type:rowId". The type picks the MediaStore table, and the row
                    // id is bound to the _ID selection. Unknown types go to the copy.
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    if (contentUri != null && split.size > 1) {
                        val path = getDataColumn(
                            context, contentUri, MediaStore.MediaColumns._ID + "=?", arrayOf(split[1])
                        )
                        if (!path.isNullOrEmpty()) {
                            return path
                        }
                    }
                }
            }
            // Reached whenever no branch above returned a path, including when a query found no
            // row or an empty value.
            return copyToCache(context, imageUri)
        }
        if ("content".equals(scheme, ignoreCase = true)) {
            if ("com.google.android.apps.photos.content" == imageUri.authority) {
                return imageUri.lastPathSegment ?: ""
            }
            val path = getDataColumn(context, imageUri, null, null)
            // A reported path is used only when a file exists there; otherwise the content is
            // copied.
            if (!path.isNullOrEmpty() && File(path).exists()) {
                return path
            }
            return copyToCache(context, imageUri)
        }
        return ""
    }

    /**
     * The _data column of the row uri (and selection) points at, or null.
     */
    private fun getDataColumn(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        val column = MediaStore.MediaColumns.DATA
        try {
            // use closes the cursor on every exit, including the early return from inside the
            // block.
            context.contentResolver.query(uri, arrayOf(column), selection, selectionArgs, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(column)
                        if (index >= 0) {
                            return cursor.getString(index)
                        }
                    }
                }
        } catch (e: Exception) {
            // Any exception from the provider is logged and ends in null, so callers fall back to
            // copying.
            LogUtil.e("image", "query $uri failed: ${e.message}")
        }
        return null
    }

    private fun copyToCache(context: Context, uri: Uri): String {
        try {
            // A provider that opens no stream gives "".
            val input = context.contentResolver.openInputStream(uri) ?: return ""
            // The name uses the current time in milliseconds, so each copy gets its own file. The
            // .jpg suffix is fixed whatever the image's real type.
            val file = File(context.cacheDir, "picked_" + System.currentTimeMillis() + ".jpg")
            // Both streams are closed by use, the output inside the input, even when copying
            // throws.
            input.use { ins -> FileOutputStream(file).use { ins.copyTo(it) } }
            return file.absolutePath
        } catch (e: Exception) {
            LogUtil.e("image", "copy $uri failed: ${e.message}")
        }
        return ""
    }
}
