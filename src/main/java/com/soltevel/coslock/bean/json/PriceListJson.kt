/*
 * Plain class holding a uid, a manage_id, and page and pageSize integers.
 */
package com.soltevel.coslock.bean.json

class PriceListJson(var uid: Int, var manage_id: Int, var page: Int, var pageSize: Int)
