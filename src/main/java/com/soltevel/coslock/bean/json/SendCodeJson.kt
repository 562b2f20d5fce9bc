/*
 * Holds one mutable mobile-number string, with no validation or formatting applied.
 */
package com.soltevel.coslock.bean.json

class SendCodeJson (
    var mobile: String    //手机号
)
