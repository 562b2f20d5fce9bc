package com.soltevel.coslock.bean

/**
 * Data for one card block: the sector key (hex), the block number and the block data (hex).
 */
data class NfcBean(
    var key: String,
    var section: Int,
    var syncdata: String
)
