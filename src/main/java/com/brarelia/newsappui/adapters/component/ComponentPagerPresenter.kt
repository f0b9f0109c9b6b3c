/*
 * Builds and tears down pager pages from ComponentItems. instantiate inflates the item's layout,
 * binds its components and stores the binder as a view tag. destroyItem reads that tag back to
 * unbind the page before removing it.
 */
package com.brarelia.newsappui.adapters.component

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.core.PagerPresenter

open class ComponentPagerPresenter : PagerPresenter<ComponentItem> {
    override fun instantiate(container: ViewGroup, item: ComponentItem): View {
        // The layout is inflated unattached and then added explicitly, so binding runs on a view
        // already in the container.
        val root = LayoutInflater.from(container.context).inflate(item.viewType, container, false)
        val binder = ComponentBinder(root, item.viewType)
        container.addView(root)
        binder.bindComponents(item.components)
        root.setTag(R.id.pagerBinderTag, binder)
        return root
    }

    override fun destroyItem(collection: ViewGroup, `object`: Any) {
        (`object` as ViewGroup).getTag(R.id.pagerBinderTag).run {
            if (this is ComponentBinder) this.unbind()
        }

        collection.removeView(`object` as View)
    }
}
