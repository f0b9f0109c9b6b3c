package com.brarelia.newsappui.fragments

/**
 * Front collector for the video side bar: its items use the side bar tile layout.
 */
class VideoSideBarCollector(storyClick: (String) -> Unit) : StandardFrontCollector(storyClick) {
    override val componentizer = VideoSideBarComponentizer(storyClick, storyClick)
}
