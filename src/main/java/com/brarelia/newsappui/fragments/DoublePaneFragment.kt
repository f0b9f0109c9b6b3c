/*
 * Hosts two NBCNavFragments in one layout and adds them as child fragments each time the view is
 * created. The title, logo, menu, back event and section id are all taken from the primary pane.
 * This fragment records no display event of its own.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.MenuRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappui.R

/**
 * A fragment combining a primary and a secondary fragment.
 */
abstract class DoublePaneFragment : NBCNavFragment() {
    protected abstract val primaryFragment: NBCNavFragment
    protected abstract val secondaryFragment: NBCNavFragment
    val layout: Int
        get() = R.layout.double_pane_fragment
    /**
     * These fixed tags identify the two panes inside childFragmentManager.
     */
    private val primaryFragmentTag = "primaryFragmentTag"
    private val secondaryFragmentTag = "secondaryFragmentTag"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layout, container, false)
        // Using replace instead of add puts each pane into its container under its tag, in one
        // committed transaction. Because primaryFragment and secondaryFragment are abstract
        // properties, the subclass decides whether a recreated view receives the same instances or
        // new ones.
        childFragmentManager.beginTransaction()
                .replace(R.id.primary_content_container, primaryFragment as Fragment, primaryFragmentTag)
                .replace(R.id.secondary_content_container, secondaryFragment as Fragment, secondaryFragmentTag).commit()

        return view
    }

    override fun getBackEvent(): AnalyticsAction? {
        return primaryFragment.getBackEvent()
    }

    override fun getTitle(): String {
        return primaryFragment.getTitle()
    }

    @DrawableRes
    override fun getTitleLogo(): Int {
        return primaryFragment.getTitleLogo()
    }

    @MenuRes
    override fun getMenuRes(): Int {
        return primaryFragment.getMenuRes()
    }

    override fun getPrimarySectionId(): String {
        return primaryFragment.getPrimarySectionId()
    }

    override fun trackDisplayEvent() {
        // no op
    }
}
