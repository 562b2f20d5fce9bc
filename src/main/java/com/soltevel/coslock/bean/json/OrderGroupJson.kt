/*
 * Holds uid, manage_id and a CategoryInfo string, all as mutable properties.
 */
package com.soltevel.coslock.bean.json

class OrderGroupJson(var uid: Int, var manage_id: Int, var CategoryInfo: String)
