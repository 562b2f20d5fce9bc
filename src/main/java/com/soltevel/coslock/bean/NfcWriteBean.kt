package com.soltevel.coslock.bean

/**
 * One block to write to a card: the block number and its data (hex).
 */
data class NfcWriteBean(
    var section: Int,
    var syncdata: String
)
