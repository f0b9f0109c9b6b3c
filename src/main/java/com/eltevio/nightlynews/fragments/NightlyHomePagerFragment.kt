/*
 * Builds the home pager's three tabs in this order: the cover front, the broadcasts playlist and
 * the sections playlist. Each tab gets a title string and an analytics tab name.
 */
package com.eltevio.nightlynews.fragments

import com.eltevio.nightlynews.R
import com.brarelia.newsappcommon.analyticssupport.TabName
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappui.fragments.HomePagerFragment
import com.brarelia.newsappui.fragments.PlaylistFeedFragment

class NightlyHomePagerFragment : HomePagerFragment() {
    override fun createTabs() {
        // The "cover" section ID is the one NightlyFrontCollector.showLede checks for.
        addPage(NightlyFrontFragment("cover", R.drawable.nav_bar_logo), R.string.tab_latest, TabName.HOME)
        addPage(PlaylistFeedFragment(Feed.PlaylistType.Broadcasts), R.string.tab_broadcasts, TabName.EPISODES)
        addPage(PlaylistFeedFragment(Feed.PlaylistType.Sections), R.string.tab_topics, TabName.SECTIONS)
    }
}
