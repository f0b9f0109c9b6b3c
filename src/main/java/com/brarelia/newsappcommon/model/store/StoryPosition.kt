/*
 * Pairs an item id with its feed and position there.
 */
package com.brarelia.newsappcommon.model.store

data class StoryPosition(private val itemId: String, val feedId: String, private val position: Int)
