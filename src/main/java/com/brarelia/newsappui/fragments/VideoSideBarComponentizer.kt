/*
 * Reuses the standard front componentizer and its item-click handling, changing only the tile
 * layout to the video sidebar tile.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.StandardFrontComponentizer

class VideoSideBarComponentizer(
    private val storyClick: (String) -> Unit,
    itemClick: (String) -> Unit
) : StandardFrontComponentizer(itemClick) {

    override val itemLayout = R.layout.video_sidebar_tile
}
