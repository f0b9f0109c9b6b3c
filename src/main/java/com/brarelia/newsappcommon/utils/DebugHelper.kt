/*
 * Shows timestamped debug messages in a RecyclerView, fed through EventBus. After register(), each
 * MessageEvent is prepended to the adapter's list, and each DisplayEvent shows or hides whichever
 * view was last passed to setDebugView. The adapter keeps collecting messages even when no view is
 * attached.
 */
package com.brarelia.newsappcommon.utils

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper to register debug event bus events
 */
class DebugHelper(private val eventBus: EventBus) {
  private val debugAdapter = DebugAdapter()
  private val timeForDebug = SimpleDateFormat("HH:mm:ss", Locale.US)
  private var debugView: RecyclerView? = null

  fun register() {
    // Sticky registration also delivers, right away, any event of these types that was posted with
    // postSticky before registering.
    eventBus.registerSticky(this)
  }

  fun setDebugView(view: RecyclerView) {
    view.adapter = debugAdapter
    debugView = view
  }

  fun removeDebugView() {
    // The adapter stays set on the old view; later DisplayEvents just stop changing its
    // visibility.
    debugView = null
  }

  @Suppress("unused")
  fun onEventMainThread(event: DisplayEvent) {
    debugView?.visibility = if (event.display) View.VISIBLE else View.GONE
  }

  @Suppress("unused")
  fun onEventMainThread(event: MessageEvent) {
    // Inserting at index 0 keeps the newest line at the top, e.g. "[14:03:07] loaded" above older
    // ones.
    debugAdapter.items.add(0, "[${timeForDebug.format(Date())}] ${event.message}")
    debugAdapter.notifyDataSetChanged()
  }

  /**
   * Message event, contains message to append to debug RecyclerView
   */
  class MessageEvent(val message: String)

  /**
   * Set the debug RecyclerView visibility
   */
  class DisplayEvent(val display: Boolean)

  /**
   * Simple Adapter to display Strings in TextViews
   */
  class DebugAdapter : RecyclerView.Adapter<DebugViewHolder>() {
    val items = mutableListOf<String>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: DebugViewHolder?, position: Int) {
      holder?.textView?.text = items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DebugViewHolder {
      val view = TextView(parent?.context).apply {
        setTextColor(ContextCompat.getColor(context, android.R.color.white))
      }
      return DebugViewHolder(view)
    }
  }

  class DebugViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
