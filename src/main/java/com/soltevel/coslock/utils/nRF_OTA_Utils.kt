/*
 * Empty class with no members, state or behaviour.
 */
package com.soltevel.coslock.utils

class nRF_OTA_Utils {
}
