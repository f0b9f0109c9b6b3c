package com.brarelia.newsappcommon.model.structures

/**
 * A service response: its entries, in order.
 */
open class Response<T> {
    val entries: List<T> = emptyList()
}
