/*
 * Stops the ticker's frames while the list is dragged or settling, and restarts them as soon as
 * scrolling goes idle if the ticker is still running.
 */
package com.brarelia.newsappui.views

import android.support.v7.widget.RecyclerView

class NBCTickerViewScrollListener(private val ticker: NBCTickerView) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        ticker.removeCallbacks(ticker)
        if (newState == RecyclerView.SCROLL_STATE_IDLE && ticker.isRunning) {
            ticker.restartAnimation(0)
        }
    }
}
