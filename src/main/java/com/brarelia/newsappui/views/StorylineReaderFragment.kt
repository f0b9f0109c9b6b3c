/*
 * Extends the section reader so its pages come from a StorylinePagerAdapter bound to the section
 * id. It shows a one-time hint toast the first time the fragment resumes.
 */
package com.brarelia.newsappui.views

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter
import com.brarelia.newsappui.adapters.StorylinePagerAdapter

class StorylineReaderFragment : SectionReaderFragment {

    /**
     * Set on the first onResume. As a plain field, it starts false again in every new fragment
     * instance, so the hint shows again then.
     */
    private var hintShown: Boolean = false

    constructor(sectionId: String, storyId: String, source: String?)
            : super(sectionId, storyId, source)

    @Suppress("unused")
    constructor()

    override fun getAdapter(items: List<NewsItem>): LifecyclePagerAdapter<NewsItem, *> {
        return StorylinePagerAdapter(sectionId, items)
    }

    override fun onResume() {
        super.onResume()

        if (!hintShown) {
            hintShown = true

            // The toast uses a custom TextView with the lighterGray background and large padding,
            // shown briefly at the bottom centre.
            val toast = Toast(activity)

            val tv = TextView(activity)
            tv.setBackgroundColor(ContextCompat.getColor(tv.context, R.color.lighterGray))
            tv.text = getString(R.string.continuing_coverage_hint)
            val p = tv.resources.getDimensionPixelSize(R.dimen.spacing_large)
            tv.setPadding(p, p, p, p)

            toast.view = tv
            toast.duration = Toast.LENGTH_SHORT

            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)

            toast.show()
        }
    }
}
