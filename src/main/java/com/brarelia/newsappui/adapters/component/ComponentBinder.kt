/*
 * Binds a list of components to subviews of one parent view, and later unbinds that same list.
 * Each component names a subview id. getView resolves that id, with 0 meaning the parent itself,
 * and caches the result for reuse. bindComponents must run before unbind, because unbind walks the
 * list that the last bind recorded.
 */
package com.brarelia.newsappui.adapters.component

import android.util.SparseArray
import android.view.View

import com.brarelia.newsappcommon.instrumentation.NBCLog

class ComponentBinder(val parentView: View, private val viewType: Int) {
    private val cachedViews = SparseArray<View>(4)
    private var boundComponents: List<Component<*>>? = null

    private fun getView(viewId: Int, quiet: Boolean = false): View? {
        if (viewId == 0) {
            return parentView
        }

        // Null lookups are cached too, so a missing id is searched and logged only once per
        // binder.
        if (cachedViews.indexOfKey(viewId) >= 0) {
            return cachedViews[viewId]
        }

        val result = parentView.findViewById<View>(viewId)
        if (result == null && !quiet) {
            NBCLog.w("ComponentAdapter", "ComponentViewHolder for $viewType ${Integer.toHexString(hashCode())} no subview found in $parentView for id $viewId")
        }
        cachedViews.put(viewId, result)
        return result
    }

    fun bindComponents(components: List<Component<*>>) {
        components.forEach { component ->
            getView(component.viewId)?.let { component.bind(it) }
        }

        // This list is stored after binding, so unbind reaches exactly the components bound last.
        boundComponents = components
    }

    fun unbind() {
        boundComponents?.forEach { component ->
            getView(component.viewId)?.let { component.unbind(it) }
        }
    }
}
