package com.brarelia.newsappui.adapters.component

import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.brarelia.newsappui.R

/**
 * A [Component] that can bind and unbind a [ViewPager] for Gallery items.
 * This [ViewPager]'s adapter will be managed elsewhere - bind() will
 * set the adapter and unbind() will set the adapter to null.
 *
 * @param pagerAdapter the [PagerAdapter]
 * @param pagerAdapterListener an [ViewPager.OnPageChangeListener] for listening for paging in the adapter
 * @param viewId the id of the [ViewPager]
 */
class GalleryPagerComponent (
        private val pagerAdapter: PagerAdapter,
        private val pagerAdapterListener: ViewPager.OnPageChangeListener,
        private val hideIfEmpty: Boolean = false,
        private val tabLayoutId: Int? = null,
        viewId: Int = R.id.itemview_gallery_pager)

    : Component<ViewPager>(viewId, ViewPager::class.java) {

    override fun onBind(view: ViewPager) {
        view.pageMargin = view.context.resources.getDimensionPixelSize(R.dimen.gallery_margin)

        // The view is hidden only when hideIfEmpty is set and the adapter has no pages.
        view.maybeHide(hideIfEmpty && pagerAdapter.count == 0)

        view.adapter = pagerAdapter
        // onUnbind clears these listeners, so a recycled ViewPager does not accumulate them.
        view.addOnPageChangeListener(pagerAdapterListener)

        tabLayoutId?.let {
            // The TabLayout must be a sibling under the same parent. If it is not found, the cast
            // throws. Auto-refresh keeps the tabs in step with adapter changes.
            val parent = view.parent as View
            val tabLayout = parent.findViewById(it) as TabLayout
            tabLayout.setupWithViewPager(view, true)
        }
    }

    override fun onUnbind(view: ViewPager) {
        view.adapter = null
        // This removes every page change listener, not only pagerAdapterListener.
        view.clearOnPageChangeListeners()
    }
}
