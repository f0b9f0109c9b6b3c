/*
 * A list item that holds an id, a sort key, a layout id used as the view type, and the components
 * to bind into that layout.
 */
package com.brarelia.newsappui.adapters.component

open class ComponentItem(
    val id: Long,
    private val order: Long,
    val viewType: Int,
    val components: List<Component<*>> = listOf()
) : Comparable<ComponentItem> {
    /**
     * A zero view type is rejected because presenters inflate viewType as a layout resource.
     */
    init {
        if (viewType == 0) throw RuntimeException("You must pass an inflatable layout id as viewType")
    }

    constructor(id: Long, order: Long, viewType: Int, component: Component<*>) : this(id, order, viewType, listOf(component))

    /**
     * Compares by the sign of the order difference: order 5 against 3 gives 2, so this item sorts
     * after the other.
     */
    override fun compareTo(other: ComponentItem) = (order - other.order).toInt()
}
