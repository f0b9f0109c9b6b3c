package com.brarelia.newsappcommon.utils

import android.view.View
import android.view.ViewGroup

/**
 * Wraps [action] so that it runs on the first call only, however many threads call it.
 */
fun once(action: () -> Unit): () -> Unit {
    var done = false
    val lock = Any()
    return {
        synchronized(lock) {
            if (!done) {
                action()
                done = true
            }
        }
    }
}

/**
 * Takes this view out of its parent, if it has one.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
