package com.soltevel.coslock.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Signature check of the installed app, used by BaseActivity.checkRunOnSys.
 */
object ApplySigningUtils {

    /**
     * MD5 of the signing certificate of the installed package packageName as 32 lower-case hex
     * digits, or null when the package or its certificate cannot be read. With signing-key
     * rotation the current (last) signer is taken.
     */
    fun getRawSignatureStr(context: Context, packageName: String): String? {
        val signature = getSignature(context, packageName) ?: return null
        return try {
            val digest = MessageDigest.getInstance("MD5").digest(signature.toByteArray())
            ByteTool.bytesToHex(digest).lowercase()
        } catch (e: Exception) {
            LogUtil.e("sign", "digest failed: ${e.message}")
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun getSignature(context: Context, packageName: String): Signature? {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo ?: return null
                val signers = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
                signers?.lastOrNull()
            } else {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                info.signatures?.firstOrNull()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.e("sign", "package $packageName not found")
            null
        }
    }
}
