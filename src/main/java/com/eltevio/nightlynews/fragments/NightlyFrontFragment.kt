/*
 * Creates its item collector on the first request and returns the same instance on every later
 * call. The collector's listener forwards the clicked string to showStory.
 */
package com.eltevio.nightlynews.fragments

import com.brarelia.newsappui.adapters.component.FrontItemCollector
import com.brarelia.newsappui.fragments.StandardFrontFragment

/**
 * Front fragment that collects its items with the Nightly front collector
 */
class NightlyFrontFragment : StandardFrontFragment {

    constructor() : super()

    constructor(sectionId: String, sectionName: String?, index: Int) : super(sectionId, sectionName, index)

    /**
     * Delegates to the three-argument constructor with no section name.
     */
    constructor(sectionId: String, index: Int) : this(sectionId, null, index)

    private var _itemCollector: FrontItemCollector? = null

    override fun getItemCollector(): FrontItemCollector {
        if (_itemCollector == null) {
            // Built lazily here rather than at construction, so nothing is created until the
            // parent first asks for a collector.
            _itemCollector = NightlyFrontCollector { showStory(it) }
        }
        return _itemCollector!!
    }
}
