/*
 * Declares a singleton object that has no members, state or behaviour.
 */
package com.soltevel.coslock.utils

object FingerPrintUtil
