/*
 * Shows one URL in a bare `StoryView` without the usual front behavior. The URL travels through
 * the arguments and is loaded when the view is created, and each lifecycle callback forwards to
 * the view around the parent's handling.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.brarelia.newsappui.R
import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappui.views.StoryView

public class SimpleWebFragment() : NBCNavFragment() {
    constructor(url: String): this(){
        arguments.putString("url", url)
        arguments.putInt(ARGS_TITLE_LOGO, R.drawable.nav_bar_logo)
    }

    private var storyView:StoryView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): StoryView {
        val view = StoryView(context, null)
        storyView = view
        // The view holds a reference back to this fragment.
        storyView!!.webFragment = this

        // The URL is read only here, so anything passed to `setUrl` later takes effect only when
        // the view is next created.
        storyView!!.loadUrl(arguments.getString("url"))
        storyView!!.setVisibleHint(true)

        return view
    }


    override fun getMenuRes(): Int = R.menu.menu_stripped

    public override fun onResume() {
        super<NBCNavFragment>.onResume()
        storyView!!.onResume()
    }

    override fun onPause() {
        // The view is paused before the parent and resumed after it, which mirrors the order used
        // in `onResume`.
        storyView!!.onPause()
        super<NBCNavFragment>.onPause()
    }

    public override fun onStop() {
        storyView!!.onStop()
        super<NBCNavFragment>.onStop()
    }

    public override fun onDestroy() {
        // A safe call here, unlike the other callbacks, so destroying a fragment whose view was
        // never created does not throw.
        storyView?.onDestroy()
        super<NBCNavFragment>.onDestroy()
    }

    public override fun trackDisplayEvent() {

    }

    override fun getBackEvent(): AnalyticsAction? = null

    public fun setUrl(url: String) {
        arguments.putString("url", url)
    }

    override fun getPrimarySectionId(): String {
        return ""
    }
}
