package com.soltevel.coslock.base

/**
 * One page of a paged list reply: the items of the page, the page number and the last page number.
 * A screen stops loading more when current_page has reached last_page.
 */
data class BaseList<T>(
    @JvmField var data: List<T> = ArrayList(),
    var current_page: Int = 0,
    var last_page: Int = 0
) {
    /**
     * Some screens read the items with a call instead of the property.
     */
    fun getData(): List<T> = data
}
