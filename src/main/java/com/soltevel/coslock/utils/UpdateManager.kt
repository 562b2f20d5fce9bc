package com.soltevel.coslock.utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.soltevel.coslock.R

/**
 * App update offer. downUrl is the address of the new apk, isForce 1 when the update may not be
 * refused.
 */
class UpdateManager(private val context: Context, private val downUrl: String?, private val isForce: Int) {

    interface AppListener {
        /** The user chose to update; the download has been handed to the browser. */
        fun onOK()

        /** The user chose not to update now. */
        fun onRefuse()
    }

    /**
     * Asks whether to update from localVersion to serverVersion. Updating opens downUrl in the
     * browser, which downloads the apk for the user to install; a forced update has no refuse
     * button and cannot be dismissed.
     */
    fun showNoticeDialog(serverVersion: Int, localVersion: Int, listener: AppListener) {
        val message = if (isForce == 1) {
            "发现新版本($serverVersion)，当前版本($localVersion)已停止使用，请更新后继续使用。"
        } else {
            "发现新版本($serverVersion)，当前版本($localVersion)，是否立即更新？"
        }
        val builder = AlertDialog.Builder(context)
            .setTitle("版本更新")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.sure)) { dialog, _ ->
                dialog.dismiss()
                download()
                listener.onOK()
            }
        if (isForce != 1) {
            builder.setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
                listener.onRefuse()
            }
        }
        builder.create().show()
    }

    private fun download() {
        if (downUrl.isNullOrEmpty()) {
            LogUtil.e("update", "no download address")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtil.e("update", "no app to open $downUrl")
        }
    }
}
