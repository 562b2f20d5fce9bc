/*
 * Generic holder for errno, errmsg and statusCode beside a data payload of type T.
 */
package com.soltevel.coslock.base

data class BaseBean<T>(var errno: Int, var errmsg: String, var statusCode: Int, var data: T) {

}
