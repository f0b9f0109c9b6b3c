/*
 * Extends SublistComponent so that a nested RecyclerView keeps its scroll position across rebinds.
 * The layout manager state is saved before the parent unbinds and is restored after the parent
 * binds. This lets a component reused in another row put the list back where it was.
 */
package com.brarelia.newsappui.adapters.component

import android.os.Parcelable
import android.support.v7.widget.RecyclerView
import com.brarelia.newsappui.R

class StatefulSublistComponent(adapter: RecyclerView.Adapter<*>,
        layoutManagerConfig: ((RecyclerView.LayoutManager) -> Unit)? = null,
        hideIfEmpty: Boolean = false,
        useSnapHelper: Boolean = false,
        id: Int = R.id.subitems) : SublistComponent(adapter, layoutManagerConfig, hideIfEmpty, useSnapHelper, id) {

    /**
     * Null until the first unbind, so the first bind restores nothing.
     */
    private var state: Parcelable? = null

    override fun onBind(view: RecyclerView) {
        super.onBind(view)
        state?.let { view.layoutManager.onRestoreInstanceState(it) }
    }

    override fun onUnbind(view: RecyclerView) {
        state = view.layoutManager.onSaveInstanceState()
        super.onUnbind(view)
    }
}
