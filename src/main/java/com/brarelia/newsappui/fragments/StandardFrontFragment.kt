/*
 * Shows a section front as a grid. Its column count comes from the browser width, and items are
 * built by a lazily created `StandardFrontCollector` whose clicks open a story.
 */
package com.brarelia.newsappui.fragments

import android.support.v7.widget.RecyclerView
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.FrontItemCollector

public open class StandardFrontFragment : FrontFragment {
    constructor(sectionId: String, title: String?, index: Int)
            : super(sectionId, title, index)

    constructor() : super() {}

    override fun getLayout(): Int = R.layout.cover_fragment

    // Fits as many items of the target width into a row as the story browser's width allows
    override fun getViewsPerRow(): Int {
        // Resources and the browser width are read only while attached; otherwise the grid gets
        // one column.
        if (isAdded) {
            val targetWidth = resources.getDimensionPixelSize(R.dimen.target_front_item_width)
            NBCLog.d("StandardFront", "Get views per row of $targetWidth for ${storyBrowser.width}")
            // For example, a width of 1000 px with a 300 px target gives 3; a width below the
            // target gives 0, which is raised to 1.
            return Math.max(1, storyBrowser.width / targetWidth)
        }
        return 1
    }

    private var _itemCollector: FrontItemCollector? = null

    override fun getItemCollector(): FrontItemCollector {
        // Created once on first use and reused afterwards, so every call returns the same
        // collector and listener.
        if (_itemCollector == null) {
            this._itemCollector = StandardFrontCollector({
                showStory(it)
            })
        }

        return _itemCollector!!
    }
}
