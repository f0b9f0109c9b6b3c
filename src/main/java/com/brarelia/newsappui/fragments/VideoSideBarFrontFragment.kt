/*
 * Shows a front section as a single-column sidebar with no options menu and no menu resource.
 * Display tracking is turned off here. Story clicks reach showStory through a lazily built
 * collector.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.FrontItemCollector

open class VideoSideBarFrontFragment : StandardFrontFragment {
    init {
        // Runs in every constructor, so the sidebar never contributes options-menu items.
        setHasOptionsMenu(false)
    }

    constructor(sectionId: String, itemServiceUri: String?) : super(
        sectionId, itemServiceUri, 0)

    override fun getLayout() = R.layout.menu_sidebar

    override fun getMenuRes() = 0

    override fun getViewsPerRow() = 1

    override fun trackDisplayEvent() {
        // No-op; intentionally does not call super.
    }

    /**
     * Builds the collector on first call and returns the same instance afterwards.
     */
    override fun getItemCollector(): FrontItemCollector {
            if (_itemCollector == null) {
                // The lambda passed to the collector forwards a story value to this fragment's
                // showStory.
                _itemCollector = VideoSideBarCollector({ storyClick -> this.showStory(storyClick) })
            }

            return _itemCollector!!
        }

    constructor() : super()

    private var _itemCollector: FrontItemCollector? = null
}
