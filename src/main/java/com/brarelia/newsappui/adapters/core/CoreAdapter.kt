/*
 * Connects a RecyclerView to a Collector that supplies items and counts and a Presenter that maps
 * each item to a view type, id, view holder and bound content. View types double as layout
 * resource ids, because onCreateViewHolder inflates viewType directly. Attached views slide in
 * from the bottom only while animateInit is true.
 */
package com.brarelia.newsappui.adapters.core

import android.content.Context
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

open class CoreAdapter<T, VH : RecyclerView.ViewHolder>(
    private val presenter: Presenter<T, VH>,
    private val collector: Collector<T>,
    private var animateInit: Boolean
) : RecyclerView.Adapter<VH>() {

    private val context: Context = D.I().context
    private var stopAnimationRunnable: Runnable? = null

    init {
        // Must happen before any collector method that notifies, since the collectors hold adapter
        // as lateinit and would throw if it were unset.
        collector.adapter = this
    }

    fun getItem(index: Int): T {
        return collector.getItem(index)
    }

    final override fun getItemCount(): Int {
        return collector.getItemCount()
    }

    final override fun getItemId(position: Int): Long {
        return presenter.getItemId(getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        return presenter.getViewType(collector.getItem(position))
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return presenter.createViewHolder(
            LayoutInflater.from(parent.context).inflate(
                viewType,
                parent,
                false
            ), viewType
        )
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        presenter.present(getItem(position), viewHolder)
    }

    /**
     * Lets the presenter release what it tied to a holder before that holder is reused.
     */
    override fun onViewRecycled(holder: VH) {
        presenter.detach(holder)
    }

    override fun onViewAttachedToWindow(viewHolder: VH) {
        setAnimation(viewHolder.itemView)
    }

    override fun onViewDetachedFromWindow(viewHolder: VH) {
        viewHolder.itemView.clearAnimation()
    }

    private fun setAnimation(view: View) {
        if (animateInit) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom))
            // Only the first animated attach schedules the shutoff, so the one-second window
            // counts from then and later attaches don't extend it.
            if (stopAnimationRunnable == null) {
                stopAnimationRunnable = Runnable { animateInit = false }
                Handler().postDelayed(stopAnimationRunnable, 1000)
            }
        }
    }
}
