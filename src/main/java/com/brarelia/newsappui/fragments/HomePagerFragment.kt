/*
 * Shows a home page as a tab bar over a ViewPager of NBCNavFragments. Subclasses supply the pages
 * by calling addPage from createTabs. createTabs runs on every onViewCreated, after both lists are
 * cleared, and the pager adapter and TabLayout are then built from those lists. A page change
 * posts a collapsed tab-tracking event and rebuilds the options menu. The primary section id
 * follows whichever tab is current.
 */
package com.brarelia.newsappui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappcommon.analyticssupport.TabName
import com.brarelia.newsappcommon.views.TypefaceCache
import com.brarelia.newsappui.R
import com.brarelia.newsappui.views.NBCViewPager

/**
 * This fragment handles displaying a Home Page as a pager of tabs.
 */
abstract class HomePagerFragment : NBCNavFragment(), ViewPager.OnPageChangeListener {
    private var coverPager: ViewPager? = null
    private val coverTabs = ArrayList<NBCNavFragment>()
    private val tabTitleRes = ArrayList<Int>()

    /**
     * The runnable reads the current page when it runs, not when it is posted, so the event names
     * the page that is showing once the change has settled.
     */
    private val tabTrackingRunnable = Runnable {
        coverPager?.let { coverPager ->
            eventTracker.trackEventTabFeature(coverTabs[coverPager.currentItem].tabTrackingName)
        }
    }

    override fun getPrimarySectionId(): String {
        return getCurrentTab()?.getPrimarySectionId() ?: ""
    }

    private fun getCurrentTab(): NBCNavFragment? {
        // Before the pager exists, index 0 is used. getOrNull gives null when no tabs were added,
        // so getPrimarySectionId falls back to an empty string.
        val curIndex = coverPager?.currentItem ?: 0
        return coverTabs.getOrNull(curIndex)
    }

    protected open fun getTitleForRes(titleRes: Int): String {
        return getString(titleRes)
    }

    override fun getBackEvent(): AnalyticsAction? {
        return null
    }

    init {
        // arguments is dereferenced here without a null check, so a superclass initializer must
        // already have set it.
        arguments.putInt(ARGS_TITLE_LOGO, R.drawable.nav_bar_logo)
    }

    /**
     * Adapter.getPageTitle reads tabTitleRes at the same position as coverTabs, so each call
     * appends to both lists together to keep their indexes aligned.
     */
    fun addPage(f: NBCNavFragment, titleRes: Int, tabTrackingName: TabName) {
        f.tabTrackingName = tabTrackingName
        coverTabs.add(f)
        tabTitleRes.add(titleRes)
    }

    /**
     * These get called for tab fragment changes
     */
    override fun onPageSelected(position: Int) {
        view?.let {
            // Any pending runnable is removed before posting, so quick page flips produce one
            // tracking event, for the page reached when the queue runs.
            it.removeCallbacks(tabTrackingRunnable)
            it.post(tabTrackingRunnable)
        }
        // The options menu is rebuilt on every page change so that it can reflect the newly
        // selected tab.
        activity.invalidateOptionsMenu()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun trackDisplayEvent() {
        /* tab tracking is handled in onPageSelected */
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first stops a recreated view from appending a second copy of every tab when
        // createTabs runs again.
        coverTabs.clear()
        tabTitleRes.clear()
        this.createTabs()

        coverPager = (view.findViewById(R.id.cover_pager) as NBCViewPager).apply {
            // Setting the offscreen limit to the tab count keeps every page alive. For example,
            // with 4 tabs all 4 fragments stay attached while the user swipes.
            offscreenPageLimit = coverTabs.size
            adapter = Adapter(coverTabs, childFragmentManager)
            addOnPageChangeListener(this@HomePagerFragment)
        }

        val tabLayout = view.findViewById(R.id.tabBar) as TabLayout
        tabLayout.setupWithViewPager(coverPager)
        setupTabs(tabLayout, view)

        //Choosing which tab to be selected from the tab bar
        if(tabLayout.tabCount > 1) {
            // Tab 0 is already selected after setupWithViewPager. Selecting tab 1 and then tab 0
            // forces a real selection change, so the listener from setupTabs bolds the first tab,
            // where selecting 0 alone would only count as a reselection.
            tabLayout.getTabAt(1)?.select()
            tabLayout.getTabAt(0)?.select()
        }
    }

    protected open fun setupTabs(tabLayout: TabLayout, view: View) {
        // Custom views are set on every tab so that the listener below can cast customView to
        // TextView. If the tabview layout's root is not a TextView, the casts yield null and the
        // typeface never changes.
        for (i in 0..tabLayout.tabCount - 1) {
            tabLayout.getTabAt(i)?.setCustomView(R.layout.tabview)
        }

        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.customView as? TextView)?.setTypeface(TypefaceCache.getDefaultTypeface(view.context), Typeface.NORMAL)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.customView as? TextView)?.setTypeface(TypefaceCache.getDefaultTypeface(view.context), Typeface.BOLD)
            }

        })
    }

    protected abstract fun createTabs()

    override fun onDestroyView() {
        super.onDestroyView()
        coverPager?.removeOnPageChangeListener(this)
    }

    fun setCurrentItem(index: Int) {
        coverPager?.currentItem = index
    }

    /**
     * A FragmentStatePagerAdapter over the shared coverTabs list. It hands back the existing
     * fragment instances instead of creating new ones.
     */
    inner class Adapter(private val coverTabs: ArrayList<NBCNavFragment>, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            return coverTabs.size
        }

        override fun getItem(position: Int): NBCNavFragment {
            return coverTabs[position]
        }

        override fun getPageTitle(position: Int): String {
            return getTitleForRes(tabTitleRes[position])
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged treat every page as changed and rebuild it.
         */
        override fun getItemPosition(item: Any?): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
}
