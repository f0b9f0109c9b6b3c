package com.brarelia.newsappui.adapters.component

/**
 * The YouTube API could not start; the message is its result's name.
 */
class YouTubeInitializationException(message: String) : RuntimeException(message)
