/*
 * Pairs an encryptData string with a note in one mutable value holder.
 */
package com.soltevel.coslock.bean

data class Paramer (var encryptData: String,
                    var note: String
)
