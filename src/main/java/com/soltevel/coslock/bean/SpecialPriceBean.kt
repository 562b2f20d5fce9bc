/*
 * Stores a price, type and date; as a non-data class, instances compare by identity.
 */
package com.soltevel.coslock.bean

class SpecialPriceBean(price: String, type: Int, date: String) {
    var price: String
    var type: Int = 0
    var date: String
    init {
        this.price = price
        this.type = type
        this.date = date
    }
}
