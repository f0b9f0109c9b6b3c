/*
 * A sublist for cover cards whose minimum height grows with its item count.
 */
package com.brarelia.newsappui.adapters.component

import android.support.v7.widget.RecyclerView
import com.brarelia.newsappui.R

class CardSublistComponent(adapter: RecyclerView.Adapter<*>) : SublistComponent(adapter, null, true) {
    /**
     * For example, a width of 1080 with 3 items gives 1822, and the max-height dimension caps
     * that.
     */
    override fun onBind(view: RecyclerView) {
        // 16:9 height per item, capped at the card's maximum content height
        view.minimumHeight = minOf(
                view.width * 9 * adapter.itemCount / 16,
                view.resources.getDimension(R.dimen.cover_card_content_max_height).toInt()
        )
        // The height is set before the base bind runs.
        super.onBind(view)
    }
}
