/*
 * Extension helpers for model collections: finding an index by id, and flattening media entries
 * nested to any depth.
 */
package com.brarelia.newsappcommon.model.utils

import com.brarelia.newsappcommon.model.store.SqlModelStore
import com.brarelia.newsappcommon.model.structures.NewsItemResponse

/**
 * Returns -1 when no element has a matching id.
 */
fun <T: SqlModelStore.StorableModel> Collection<T>.findById(id: String): Int = indexOfFirst { it.id == id }

/**
 * Returns this list followed by the media of each level in turn, stopping at an empty level; e.g.
 * [A] where A has mediaList [B] gives [A, B].
 */
fun List<NewsItemResponse.Entry>.deepFindMediaItems(): List<NewsItemResponse.Entry> = if (size == 0) emptyList() else plus(map(NewsItemResponse.Entry::mediaList).flatMap { mediaList -> mediaList ?: emptyList() }.deepFindMediaItems())
