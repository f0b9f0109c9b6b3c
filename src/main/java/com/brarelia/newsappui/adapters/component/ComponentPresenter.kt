/*
 * Maps ComponentItems onto recycled ComponentViewHolders. The item's viewType picks the holder
 * layout, present binds the item's components through the holder's binder, and detach unbinds
 * them.
 */
package com.brarelia.newsappui.adapters.component

import android.view.View

import com.brarelia.newsappui.adapters.core.Presenter

open class ComponentPresenter(private val configurator: (ComponentViewHolder) -> Unit) : Presenter<ComponentItem, ComponentViewHolder> {
    override fun getItemId(item: ComponentItem): Long {
        return item.id
    }

    override fun present(item: ComponentItem, holder: ComponentViewHolder) {
        holder.binder.bindComponents(item.components)
    }

    override fun detach(holder: ComponentViewHolder) {
        holder.binder.unbind()
    }

    override fun getViewType(item: ComponentItem): Int = item.viewType

    override fun createViewHolder(parent: View, viewType: Int): ComponentViewHolder {
        val holder = ComponentViewHolder(parent, viewType)

        // Runs once for each new holder, before any item is presented to it.
        configurator.invoke(holder)

        return holder
    }
}
