package com.soltevel.coslock.bean

/**
 * Groups a deposit string with a mutable list of SpecialPriceBean entries.
 */
data class LockPriceBean(
    var deposit: String,
    var roomPrice: MutableList<SpecialPriceBean>
)
