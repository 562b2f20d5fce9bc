/*
 * Pairs language and mark strings with a java.util.Locale; all three are mutable and required.
 */
package com.soltevel.coslock.bean

import java.util.Locale

data class LanguageInfo(
    var language: String,
    var mark: String,
    var locale: Locale
)
