package com.soltevel.coslock.bean.json

/**
 * Prices and deposit are Strings, so no numeric format or range is enforced here.
 */
class SetLockPriceJson(
    var uid: Int,               //用户uid
    var lock_id: Int,           //锁ID
    var usualPrice: String,     //平时价格
    var weekendPrice: String,    //周末价格
    var datePrice: String,      //日期价格
    var deposit: String         //押金
)
