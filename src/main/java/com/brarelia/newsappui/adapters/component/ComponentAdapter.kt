/*
 * A ready-made CoreAdapter for ComponentItem rows. A ComponentPresenter built from the optional
 * configurator presents each view holder.
 */
package com.brarelia.newsappui.adapters.component

import com.brarelia.newsappui.adapters.core.Collector
import com.brarelia.newsappui.adapters.core.CoreAdapter

open class ComponentAdapter(collector: Collector<ComponentItem>,
                            configurator: (ComponentViewHolder) -> Unit = {},
                            hasStableIds: Boolean = false) :
        CoreAdapter<ComponentItem, ComponentViewHolder>(ComponentPresenter(configurator), collector, hasStableIds)
