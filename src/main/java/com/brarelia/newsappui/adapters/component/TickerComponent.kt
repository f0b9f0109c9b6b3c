package com.brarelia.newsappui.adapters.component

import android.os.Parcelable
import android.support.v7.widget.RecyclerView
import com.brarelia.newsappui.views.NBCTickerView

class TickerComponent protected constructor() : Component<NBCTickerView>(0, NBCTickerView::class.java) {
    private var adapter: RecyclerView.Adapter<*>? = null
    private var view: NBCTickerView? = null
    private var state: Parcelable? = null

    override fun onBind(view: NBCTickerView) {
        this.view = view
        adapter?.let { setAdapter(it) }
        view.isRunning = true
        // Restored after the adapter is attached so the saved position has items to apply to.
        state?.let { view.layoutManager.onRestoreInstanceState(it) }
    }

    override fun onUnbind(view: NBCTickerView) {
        // Saved before the adapter is dropped, so a rebind resumes where the ticker left off.
        state = view.layoutManager.onSaveInstanceState()
        view.isRunning = false
        view.swapAdapter(null, true)
        // The recycled view may be bound to another item next.
        this.view = null
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        // Kept for the next bind; reaches a view only while one is bound.
        this.adapter = adapter
        view?.swapAdapter(adapter, false)
    }
}
