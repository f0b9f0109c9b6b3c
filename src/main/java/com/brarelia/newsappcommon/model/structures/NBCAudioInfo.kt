/*
 * Immutable holder for an audio stream's URL, title and description.
 */
package com.brarelia.newsappcommon.model.structures

class NBCAudioInfo(val streamUrl: String,
                   val title: String,
                   val description: String)
