package com.brarelia.newsappui.adapters.component

import android.support.annotation.IdRes
import android.view.View
import com.brarelia.newsappcommon.instrumentation.NBCLog

/**
 * viewClass gives the runtime type check that the erased V cannot.
 */
abstract class Component<V : View>(@IdRes val viewId: Int, private val viewClass: Class<V>) {
    // bind unknown view to the current component
    internal fun bind(view: View) {
        @Suppress("UNCHECKED_CAST")
        val checked = if (viewClass.isInstance(view)) view as V else null
        // On a type mismatch, onBind is skipped and a warning is logged.
        checked?.let {
            onBind(it)
        } ?: NBCLog.w("Component", "Trying bind wrong type view from ${view} in ${this} for ${viewId}")
    }

    // unbind unknown view from the current component
    internal fun unbind(view: View) {
        @Suppress("UNCHECKED_CAST")
        val checked = if (viewClass.isInstance(view)) view as V else null
        // On a type mismatch, unbind does nothing and logs nothing.
        checked?.run {
            onUnbind(this)
        }
    }

    // bind to the view
    abstract fun onBind(view: V)

    // unbind from the view
    open fun onUnbind(view: V) {}

    override fun toString(): String {
        return "{${javaClass.simpleName}@${Integer.toHexString(hashCode())} viewId:0x${Integer.toHexString(viewId)}}"
    }
}
