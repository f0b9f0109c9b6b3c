/*
 * Factory functions that build card list items as a ComponentItem holding a list of components.
 * Each builder turns the string id into a Long through hashCode and takes the card type from the
 * caller. Image, video and YouTube cards finish with a click action; the tweet card holds only a
 * tweet component.
 */
package com.brarelia.newsappui.adapters.component

import android.support.annotation.DrawableRes
import android.view.View
import com.brarelia.newsappui.R

/**
 * slideshowSize defaults to an empty string, so non-slideshow images still get a text component
 * for the slideshow-size view.
 */
fun cardImageItem(id: String, key: Int, imageCaption: CharSequence, imageUrl: String?, @DrawableRes placeholder: Int, type: Int, slideshowSize: CharSequence = "", clicked: (View) -> Unit): ComponentItem = ComponentItem(
        id.hashCode().toLong(),
        key.toLong(),
        type,
        listOf(
                TextComponent(imageCaption),
                ImageComponent(imageUrl, placeholder),
                TextComponent(slideshowSize, true, R.id.itemview_slideshowsize),
                ClickActionComponent(0, clicked)
        )
)



fun cardVideoItem(id: String, key: Int, title: String?, videoDuration: String, imageUrl: String?, @DrawableRes placeholder: Int, type: Int, clicked: (View) -> Unit): ComponentItem = ComponentItem(
        id.hashCode().toLong(),
        key.toLong(),
        type,
        listOf(
                TextComponent(title),
                TextComponent(videoDuration, true, R.id.itemview_videoduration),
                ImageComponent(imageUrl, placeholder),
                ClickActionComponent(0, clicked)
        )
)

/**
 * The key is fixed at 0, and the single TweetComponent is passed instead of a list.
 */
fun cardTweetItem(id: String, tweetId: Long, type: Int): ComponentItem = ComponentItem(
        id.hashCode().toLong(),
        0,
        type,
        TweetComponent(tweetId = tweetId)
)

/**
 * The overlay drawable is placed over the YouTube view, and the click action handles taps.
 */
fun cardYoutubeItem(id: String, youtubeVideoId: String, type: Int, clicked: (View) -> Unit): ComponentItem = ComponentItem(
        id.hashCode().toLong(),
        0,
        type,
        listOf(
                YouTubeComponent(youtubeVideoId = youtubeVideoId),
                DrawableComponent(R.drawable.cover_video_button_overlay, R.id.itemview_icon_overlay),
                ClickActionComponent(0, clicked)
        )
)
