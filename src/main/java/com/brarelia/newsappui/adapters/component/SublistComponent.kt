/*
 * Binds a RecyclerView inside a recycled parent item to a fixed adapter, with an optional snap
 * helper and an optional caller-supplied layout manager tweak. The adapter is detached again on
 * unbind.
 */
package com.brarelia.newsappui.adapters.component

import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import com.brarelia.newsappui.R

open class SublistComponent(
        protected val adapter: RecyclerView.Adapter<*>,
        private val layoutManagerConfig: ((RecyclerView.LayoutManager) -> Unit)? = null,
        private val hideIfEmpty: Boolean = false,
        private val useSnapHelper: Boolean = false,
        id: Int = R.id.subitems) : Component<RecyclerView>(id, RecyclerView::class.java) {
    private var view: RecyclerView? = null
    override fun onBind(view: RecyclerView) {
        this.view = view

        if (useSnapHelper) {
            // LinearSnapHelper refuses a view that already has a fling listener, so a recycled
            // view that got one on an earlier bind is cleared first.
            view.onFlingListener = null
            LinearSnapHelper().attachToRecyclerView(view)
        }
        ViewCompat.setNestedScrollingEnabled(view, false)
        if (layoutManagerConfig != null) {
            layoutManagerConfig!!.invoke(view.layoutManager)
        }
        // Emptiness is judged from the adapter's count at bind time only.
        view.maybeHide(hideIfEmpty && adapter.itemCount == 0)
        view.swapAdapter(adapter, false)
    }

    override fun onUnbind(view: RecyclerView) {
        view.swapAdapter(null, true)
    }
}
