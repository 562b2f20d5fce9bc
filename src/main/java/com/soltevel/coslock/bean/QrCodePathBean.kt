/*
 * Wraps a single non-null qrcode_url string; equality compares that string alone.
 */
package com.soltevel.coslock.bean

data class QrCodePathBean(var qrcode_url:String)
