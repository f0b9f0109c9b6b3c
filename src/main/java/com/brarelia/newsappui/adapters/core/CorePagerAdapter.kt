/*
 * Adapts a ViewPager to a PagerCollector for page data and a PagerPresenter for building and
 * removing page views.
 */
package com.brarelia.newsappui.adapters.core

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

open class CorePagerAdapter<T>(
    private val presenter: PagerPresenter<T>,
    private val collector: PagerCollector<T>
) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The object returned by instantiateItem is the page view itself, so identity with the
        // view is the match test.
        return view == obj
    }

    override fun getCount(): Int {
        return collector.getItemCount()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        return presenter.instantiate(container, collector.getItem(position))
    }

    override fun destroyItem(collection: ViewGroup, position: Int, obj: Any) {
        presenter.destroyItem(collection, obj)
    }
}
