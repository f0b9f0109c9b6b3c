/*
 * Creates each page view for CorePagerAdapter and disposes of the pages it destroys.
 */
package com.brarelia.newsappui.adapters.core

import android.view.View
import android.view.ViewGroup

interface PagerPresenter<T> {
    fun instantiate(container: ViewGroup, item: T): View
    fun destroyItem(container: ViewGroup, obj: Any)
}
