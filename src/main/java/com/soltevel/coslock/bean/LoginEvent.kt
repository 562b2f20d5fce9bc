package com.soltevel.coslock.bean

/**
 * Declares an empty class with no fields, so its instances carry no data.
 */
class LoginEvent
