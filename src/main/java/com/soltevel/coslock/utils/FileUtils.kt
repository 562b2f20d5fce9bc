package com.soltevel.coslock.utils

import com.soltevel.coslock.MyApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    /**
     * Writes content as a text file named fileName in the app's external files folder (its
     * internal files folder when there is no external one), replacing an earlier file of that name.
     * The file is kept for inspection; failures are only logged.
     */
    fun writeTxtToFile(content: String?, fileName: String) {
        val context = MyApp.instance ?: return
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        try {
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            FileOutputStream(file, false).use { it.write((content ?: "").toByteArray()) }
            LogUtil.i("file", "written " + file.absolutePath)
        } catch (e: IOException) {
            LogUtil.e("file", "write $fileName failed: ${e.message}")
        }
    }
}
